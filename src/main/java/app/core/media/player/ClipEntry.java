package app.core.media.player;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Tracks one playing Clip by id and tag, so AudioPlayer can stop, fade or set the volume of all
 * clips sharing a tag.
 */
public final class ClipEntry {
    private long id = 0;
    private String tag = "";

    public ClipEntry(long id, String filename, Clip clip, double masterVol, String tag) {
        this.id = id;
        this.clip = clip;
        this.tag = tag;
    }

    Clip clip = null;

    public String getTag() {
        return tag;
    }
    
    public Clip getClip() {
        return clip;
    }
    
    public long getId() {
        return id;
    }
    
    /**
     * Sets MASTER_GAIN every 20 ms on a daemon timer; once progress reaches 1 the clip is stopped
     * and the timer cancelled.
     */
    public void fadeWithCurve(long durationMs, Function<Double, Double> curve) {
        final long startTime = System.currentTimeMillis();
        final FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

        Timer fadeTimer = new Timer(true);
        fadeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                double progress = (double) (now - startTime) / durationMs;
                boolean fadeDone = progress >= 1.0;

                if (fadeDone) {
                    progress = 1.0;
                }

                double curvedProgress = curve.apply(progress);
                // Zero becomes 0.0001 because log of 0 is negative infinity; a level of 0.5 gives
                // about -6 dB, floored at -80.
                double gainDb = Math.log(curvedProgress == 0.0 ? 0.0001 : curvedProgress) / Math.log(10.0) * 20.0;
                gainDb = Math.max(gainDb, -80.0);
                gain.setValue((float) gainDb);

                if (fadeDone) {
                    clip.stop();
                    fadeTimer.cancel();
                }
            }
        }, 0, 20); // update every 20ms
    }

    /**
     * Sets the master gain of the clip to 20 * log10(percent) - 40 dB, kept within the control's
     * range. A value of 0 is treated as 0.0001, which gives the minimum.
     *
     * @param percent Volume value
     */
    public void setVolume(long percent) {
        final FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Example: 50 gives 20*log10(50) - 40, about -6 dB; 100 gives 0 dB.
        double percentage = percent == 0.0 ? 0.0001 : percent;

        double gainDB = Math.log(percentage) / Math.log(10.0) * 20.0;
        gainDB -= 40.0f;
        gainControl.setValue((float) Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), gainDB)));
    }

}
