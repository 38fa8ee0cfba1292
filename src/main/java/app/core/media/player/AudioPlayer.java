/*
 * Plays audio files as Java Sound clips on a named mixer or the default one, and keeps each
 * playing clip in activeClips with a numeric id and an asset id tag. Later calls find clips by
 * that tag to stop them, fade them out or change their volume. play opens the clip and sets its
 * starting gain. It then starts the clip, runs a timer fade-in if one was asked for, and adds the
 * entry. A STOP listener removes the entry, closes the line and posts a StopAudioEvent.
 * createCurve turns a curve id into a level function that play uses for fade-ins and fadeClipsById
 * hands to ClipEntry for fade-outs.
 */
package app.core.media.player;

import app.actions.events.audio.StopAudioEvent;
import app.core.logging.Log;
import app.core.model.CurveOption;
import app.frames.Messages;
import app.util.EventBus;
import app.util.SystemCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Singleton player; activeClips is guarded by its own monitor in play, stop2, stopClipsById,
 * fadeClipsById, setVolumeById and the STOP listener.
 */
public class AudioPlayer {
    /**
     * Volatile, so the unlocked first check in getInstance sees either null or a fully built
     * player.
     */
    private static volatile AudioPlayer instance;
    /**
     * Stays null when audio is disabled, and may be null or unopened if openLine failed, because
     * openLine only prints its exceptions.
     */
    private SourceDataLine line = null;

    /**
     * Holds an entry for each clip started by play that has not yet been stopped or handed to a
     * fade-out. It is also the lock object for all of them.
     */
    private ArrayList<ClipEntry> activeClips = new ArrayList<ClipEntry>();

    /**
     * Incremented only inside play while activeClips is locked, so each clip of this player gets a
     * distinct id, which the STOP listener matches on.
     */
    private long nextClipId = 0;

    private AudioPlayer() {
    }

    /**
     * openLine runs once, under the lock, on the call that creates the instance, and is skipped
     * when SystemCheck reports audio disabled.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    // The player is built in a local and published only after openLine, so no
                    // other thread sees it before its line is set up.
                    AudioPlayer created = new AudioPlayer();

                    if (!(SystemCheck.isAudioDisabled())) {
                        created.openLine();
                    }
                    instance = created;
                }
            }
        }
        return instance;
    }

    private void openLine() {
        // Failures are printed and swallowed, so getInstance still returns a player even when no
        // line could be opened.
        try {
            // Audio format: 44.1 kHz, 8-bit, mono
            AudioFormat format = new AudioFormat(44100.0f, 8, 1, true, true);
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open();
            line.start();
        } catch (LineUnavailableException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Use GetInstance to return an AudioPlayer!
    //assetId is used for tag props.
    public void play(String filename, String deviceName, double masterVolume, String assetId, long fadeInMillis, int preferredCurve) {
        // The whole method holds the lock. If the clip stops early, its STOP listener waits here
        // until the entry below has been added, so the listener can still find and remove it.
        synchronized (activeClips) {
            // Try-with-resources closes the file stream when play leaves; clip.open has read the
            // audio data by then.
            try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(new File(filename))) {
                Clip clip = null;

                // The first mixer whose name matches deviceName, ignoring case, supplies the clip.
                // If no name matches, clip stays null.
                if (deviceName != null && (!deviceName.isBlank() || !deviceName.equalsIgnoreCase("Default"))) {
                    for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                        if (info.getName().equalsIgnoreCase(deviceName)) {
                            clip = AudioSystem.getClip(info);
                            break;
                        }
                    }
                }

                // Falls back to the system default clip when deviceName is null or matches no
                // mixer.
                if (clip == null) clip = AudioSystem.getClip();

                // MP3 input is converted to 16-bit signed PCM with the source rate and channel
                // count. The frame size is 2 bytes per channel, so stereo gives 4.
                if (filename.toLowerCase().endsWith(".mp3")) {
                    AudioFormat baseFormat = audioStream.getFormat();
                    AudioFormat targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, baseFormat.getSampleRate(),
                            16, baseFormat.getChannels(), baseFormat.getChannels() * 2, baseFormat.getSampleRate(),
                            baseFormat.isBigEndian());

                    AudioInputStream pcmStream = AudioSystem.getAudioInputStream(targetFormat, audioStream);
                    clip.open(pcmStream);
                } else
                    clip.open(audioStream);

                // Set volume if gain control available
                FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

                // If the clip has no MASTER_GAIN control, getControl throws
                // IllegalArgumentException, which reaches the last catch and adds no entry. With a
                // fade-in, the gain starts at the minimum and the first timer tick takes over.
                if (fadeInMillis > 0) {
                    gainControl.setValue(gainControl.getMinimum()); //Start silent
                } else {
                    // masterVolume is a percent: 100 gives 0 dB, 50 about -6 dB, 10 gives -20 dB; the
                    // gain is kept within the control's range, so 0 gives its minimum.
                    gainControl.setValue((float) Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), 20.0 * Math.log10(masterVolume * 0.01)))); //Start at specified master volume
                }

                // The id is fixed before the listener is created, so the lambda captures this
                // clip's own id.
                final long thisClipId = nextClipId++;

                // STOP comes both from stop() and from playback reaching the end; the entry is
                // removed under the lock, the clip is closed, and the event is posted after the lock
                // is released, only for a non-blank assetId.
                clip.addLineListener(event -> {
                    // Other event types, including the CLOSE caused by the close call below, are
                    // ignored.
                    if (event.getType() == LineEvent.Type.STOP) {
                        synchronized (activeClips) {
                            for (Iterator<ClipEntry> it = activeClips.iterator(); it.hasNext(); ) {
                                ClipEntry entry = it.next();

                                if (entry.getId() == thisClipId) {
                                    // Ids are unique, so at most one entry can match, and the loop
                                    // stops there.
                                    it.remove();
                                    break;
                                }
                            }
                        }
                        event.getLine().close();

                        if(assetId != null) if(!assetId.isBlank()) EventBus.getInstance().post(new StopAudioEvent(assetId));
                    }
                });

                clip.start();

                if (fadeInMillis > 0) {
                    // Example: masterVolume 80 gives 0.8; the fade is complete once fadeInMillis has
                    // passed, and the curve's level is scaled to 0.8.
                    final double desiredTargetVolume = masterVolume * 0.01;
                    
                    // Unknown curve ids fall back to linear.
                    Function<Double, Double> fadeCurveFunction = createCurve(preferredCurve, true);
                    final long fadeStartTime = System.currentTimeMillis();
                    
                    double maxGainDb = gainControl.getMaximum();
                    
                    // A daemon timer does not keep the JVM alive. Each fading clip gets its own
                    // timer, which cancels itself on its last tick.
                    Timer fadeTimer = new Timer(true);
                    // Runs at once and then every 20 ms, so a 1000 ms fade takes about 50 ticks.
                    fadeTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            double timeElapsed = currentTime - fadeStartTime;
                            // Example: 500 ms into a 2000 ms fade gives 0.25. With curve 2 that
                            // becomes 0.0625, times 0.8 gives 0.05, which is about -26 dB.
                            double progressRatio = timeElapsed / fadeInMillis;
                            boolean isFadeComplete = progressRatio >= 1.0;
                            
                            if (isFadeComplete) {
                                // Clamping makes the last tick use the curve at exactly 1, so the
                                // target level is reached even if the tick comes late.
                                progressRatio = 1.0;
                            }
                            
                            double curveOutputLevel = fadeCurveFunction.apply(progressRatio) * desiredTargetVolume;
                            
                            // Convert the curve output level to decibels
                            double safeOutputLevel = curveOutputLevel == 0.0 ? 0.0001 : curveOutputLevel;
                            // A level of 0.5 gives about -6 dB; with volume 80 the final level 0.8
                            // gives about -1.94 dB, as a play without a fade.
                            double outputLevelDecibels = Math.log(safeOutputLevel) / Math.log(10.0) * 20.0;
                            
                            // Clamp the decibel value to at least -80 dB and to the control's maximum
                            // Levels below 0.0001 hit this floor, since 20*log10(0.0001) is -80.
                            double clampedDecibelOutput = Math.min(Math.max(outputLevelDecibels, -80.0), maxGainDb);
                            gainControl.setValue((float) clampedDecibelOutput);
                            
                            if (isFadeComplete) { fadeTimer.cancel(); }
                        }
                    }, 0, 20);
                }
                // The entry is added after start, but the lock is still held, so the STOP listener
                // cannot run its removal before the entry exists.
                activeClips.add(new ClipEntry(thisClipId, filename, clip, masterVolume, assetId));
            } catch (UnsupportedAudioFileException | IOException e) {
                // On any failure no entry is added and play returns normally, so the caller sees
                // the error only through the log and the printed stack trace.
                Log.getInstance().error("Media Playback", "Could not play audio file, info:\nFile: " +
                        filename + "\nSource: " + deviceName + "\nException type: (UnsupportedAudioFileException, IOException)" + "Error: " + e.getMessage());
                e.printStackTrace();
            } catch (LineUnavailableException e) {
                Log.getInstance().error("Media Playback", "Could not play audio file, info:\nFile: " +
                        filename + "\nSource: " + deviceName + "\nException type: (LineUnavailableException)" + "Error: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.getInstance().error("Media Playback", "Could not play audio file, info:\nFile: " +
                        filename + "\nSource: " + deviceName + "\nException type: (Exception)" + "Error: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the names of mixers that support a SourceDataLine, leaving out any whose description
     * is "Port Mixer". These names are what play matches deviceName against.
     */
    public static ArrayList<String> listMixerNames() {
        var display = new ArrayList<String>();

        Mixer.Info[] mixers = AudioSystem.getMixerInfo();

        for (Mixer.Info mixerInfo : mixers) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);

            Line.Info lineInfo = new Line.Info(SourceDataLine.class);

            if (mixer.isLineSupported(lineInfo)) {
                if(!mixerInfo.getDescription().trim().equalsIgnoreCase("Port Mixer")) {
                    display.add(mixerInfo.getName());
                }
            }
        }

        return display;
    }

    /**
     * Pairs each curve id that createCurve accepts with a label from Messages. The list is filled
     * once, when the class loads, and its order is not id order: id 12 comes second.
     */
    public static ArrayList<CurveOption> fadeCurves = new ArrayList<>();

    static {
        fadeCurves.add(new CurveOption(1, Messages.getString("StopAndFadeAudioByUserIdAction.curve_linear")));
        fadeCurves.add(new CurveOption(12, Messages.getString("StopAndFadeAudioByUserIdAction.curve_perceptual_linear")));
        fadeCurves.add(new CurveOption(2, Messages.getString("StopAndFadeAudioByUserIdAction.curve_exponential")));
        fadeCurves.add(new CurveOption(3, Messages.getString("StopAndFadeAudioByUserIdAction.curve_logarithmic")));
        fadeCurves.add(new CurveOption(4, Messages.getString("StopAndFadeAudioByUserIdAction.curve_sine")));
        fadeCurves.add(new CurveOption(5, Messages.getString("StopAndFadeAudioByUserIdAction.curve_cosine")));
        fadeCurves.add(new CurveOption(6, Messages.getString("StopAndFadeAudioByUserIdAction.curve_scurve")));
        fadeCurves.add(new CurveOption(7, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easein_easeout")));
        fadeCurves.add(new CurveOption(8, Messages.getString("StopAndFadeAudioByUserIdAction.curve_power")));
        fadeCurves.add(new CurveOption(9, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easein")));
        fadeCurves.add(new CurveOption(10, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easeout")));
        fadeCurves.add(new CurveOption(11, Messages.getString("StopAndFadeAudioByUserIdAction.curve_quadratic_bezier")));
    }

    /**
     * A null assetId stops every clip and empties the list. A non-null one stops only clips with a
     * matching tag. Entries are removed here first, so when the stopped clip's STOP listener later
     * gets the lock, it finds nothing left to remove, though it still closes the line and posts
     * the event.
     */
    public void stop2(String assetId) {
        if(assetId == null) {
            synchronized (activeClips) {
                for (Iterator<ClipEntry> it = activeClips.iterator(); it.hasNext(); ) {
                    try {
                        ClipEntry clip = it.next();
                        if (clip.getClip() != null) {
                            clip.getClip().stop();
                            it.remove();  // Safe removal
                        }
                    } catch (Exception e) {
                        System.err.println("Error: " + e.getMessage());
                    }
                }
                // Also drops entries with a null clip, which the loop above skipped.
                activeClips.clear();
            }
        }

        // This also runs for a null assetId, but by then the list is empty, so it does nothing.
        stopClipsById(assetId);
    }

    /**
     * Tags are compared ignoring case. Clip.stop fires the clip's STOP listener, which closes the
     * line and posts the event. Any exception from an entry, such as one with a null tag, is
     * swallowed and that entry is kept.
     */
    private void stopClipsById(String assetId) {
        synchronized (activeClips) {
            for (Iterator<ClipEntry> it = activeClips.iterator(); it.hasNext(); ) {
                ClipEntry select = it.next();
                try {
                    if (select.getClip() != null && select.getTag().equalsIgnoreCase(assetId)) {
                        select.getClip().stop();
                        it.remove();
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * One fade-out curve is built and shared by every matching clip, but each clip gets its own
     * timer, with fadeInMs as the fade's length. The entry is removed right away, so stopClipsById
     * and setVolumeById no longer reach a fading clip. ClipEntry stops the clip when the fade
     * ends, and that fires the STOP listener.
     */
    public void fadeClipsById(String assetId, long fadeInMs, int curveId) {
        Function<Double, Double> fadeOutFunc = createCurve(curveId, false);
        synchronized (activeClips) {
            for (Iterator<ClipEntry> it = activeClips.iterator(); it.hasNext(); ) {
                ClipEntry select = it.next();
                try {
                    if (select.getClip() != null && select.getTag().equalsIgnoreCase(assetId)) {
                        select.fadeWithCurve(fadeInMs, fadeOutFunc);
                        it.remove();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Maps a curve id to a level function of progress t from 0 to 1; fade-in curves rise from 0 to
     * 1. At t 0.5, linear gives 0.5, id 2 gives 0.25, sine about 0.707 and id 12 about 0.585. Ids
     * 2 and 9 give the same values, and so do ids 6 and 7.
     */
    private static Function<Double, Double> createCurve(int type, boolean fadeIn) {
        if (fadeIn) {
            switch (type) {
                case 1:
                    return t -> t;  // Linear
                case 2:
                    return t -> Math.pow(t, 2);  // Exponential
                case 3:
                    return t -> Math.log10(1 + 9 * t) / Math.log10(10);  // Logarithmic
                case 4:
                    return t -> Math.sin((t * Math.PI) / 2);  // Sine
                case 5:
                    return t -> 1 - Math.cos((t * Math.PI) / 2);  // Cosine
                case 6:
                    return t -> 3 * Math.pow(t, 2) - 2 * Math.pow(t, 3);  // S-Curve
                case 7:
                    return t -> t * t * (3 - 2 * t);  // Ease-In-Ease-Out
                case 8:
                    return t -> Math.pow(t, 3);  // Power
                case 9:
                    return t -> t * t;  // Ease-In
                case 10:
                    return t -> 1 - Math.pow(1 - t, 2);  // Ease-Out
                case 11:
                    return t -> t * (2 - t);  // Quadratic Bezier
                case 12:
                    return t -> Math.log(1 + t) / Math.log(2);  // Perceptual Linear
                default:
                    return t -> t;  // Fallback linear
            }
        } else {
            // Fade-out curves fall from 1 at t 0 to 0 at t 1.
            switch (type) {
                case 1:
                    return t -> 1 - t;  // Linear Out
                case 2:
                    return t -> 1 - Math.pow(t, 2);  // Exponential Out
                case 3:
                    return t -> 1 - (Math.log10(1 + 9 * t) / Math.log10(10));  // Logarithmic Out
                case 4:
                    return t -> 1 - Math.sin((t * Math.PI) / 2);  // Sine Out
                case 5:
                    return t -> Math.cos((t * Math.PI) / 2);  // Cosine Out
                case 6:
                    return t -> 1 - (3 * Math.pow(t, 2) - 2 * Math.pow(t, 3));  // S-Curve Out
                case 7:
                    return t -> 1 - (t * t * (3 - 2 * t));  // Ease-In-Ease-Out Out
                case 8:
                    return t -> 1 - Math.pow(t, 3);  // Power Out
                case 9:
                    return t -> 1 - (t * t);  // Ease-In Out
                case 10:
                    return t -> Math.pow(1 - t, 2);  // Ease-Out Out
                case 11:
                    return t -> 1 - (t * (2 - t));  // Quadratic Bezier Out
                case 12:
                    return t -> 1 - (Math.log(1 + t) / Math.log(2));  // Perceptual Linear Out
                default:
                    return t -> 1 - t;  // Fallback linear out
            }
        }
    }

    /**
     * Passes percent to ClipEntry.setVolume for each clip whose tag matches, ignoring case. Clips
     * already handed to a fade-out are no longer in the list, so they are not changed.
     */
    public void setVolumeById(String assetId, long percent) {
        synchronized (activeClips) {
            for (Iterator<ClipEntry> it = activeClips.iterator(); it.hasNext(); ) {
                ClipEntry select = it.next();
                try {
                    if (select.getClip() != null && select.getTag().equalsIgnoreCase(assetId)) {
                        select.setVolume(percent);
                    }
                } catch (Exception e) {}
            }
        }
    }
}
