package app.core.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.actions.events.audio.StopAudioEvent;
import app.util.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays on the sound-device stand-in, which writes every sample that it gets to ALSA_OUTPUT_FILE:
 * here a pipe that is read at the pace of a sound card, so that clips take their time.
 */
class AudioPlayerTest {
    static final int AMPLITUDE = 16000;
    /** A sample played after the device took the clip's first seconds. */
    static final int LATER = 44100 * 3;
    static String wav;
    static String longWav;
    static final Set<String> stopped = ConcurrentHashMap.newKeySet();
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @BeforeAll
    static void startDevice() throws Exception {
        File output = new File(System.getenv("ALSA_OUTPUT_FILE"));
        output.delete();
        new ProcessBuilder("mkfifo", output.getPath()).start().waitFor();
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[4410];
            while (true) {
                try (FileInputStream in = new FileInputStream(output)) {
                    for (int read; (read = in.read(chunk)) > 0; Thread.sleep(read * 1000L / 88200)) {
                        synchronized (written) {
                            written.write(chunk, 0, read);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();

        wav = tone(6);
        longWav = tone(40);
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void onStop(StopAudioEvent event) {
                stopped.add(event.getAssetId());
            }
        });
    }

    static void awaitStop(String tag, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!stopped.contains(tag)) {
            assertTrue(System.currentTimeMillis() < end, "no StopAudioEvent for " + tag + " within " + millis + " ms");
            Thread.sleep(10);
        }
    }

    static String tone(int seconds) throws Exception {
        int frames = 44100 * seconds;
        ByteBuffer samples = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            samples.putShort((short) (AMPLITUDE * Math.sin(2 * Math.PI * 441 * i / 44100.0)));
        }
        AudioFormat format = new AudioFormat(44100f, 16, 1, true, false);
        File file = File.createTempFile("tone", ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples.array()), format, frames), AudioFileFormat.Type.WAVE, file);
        return file.getPath();
    }

    @BeforeEach
    void waitForTheDevice() throws Exception {
        idle();
    }

    /** Waits until the device has played all that it was given. */
    static void idle() throws Exception {
        for (int size = -1; size != size(); Thread.sleep(300)) {
            size = size();
        }
    }

    /**
     * Waits for the StopAudioEvent of that tag, then for the device to play what it was given,
     * and gives the samples played since the mark. The device gets about two seconds of a clip at
     * once, so a change of gain shows from there on.
     */
    static ByteBuffer played(String tag, int mark) throws Exception {
        awaitStop(tag, 10000);
        idle();
        synchronized (written) {
            return ByteBuffer.wrap(written.toByteArray(), mark, size() - mark).slice().order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    static int size() {
        synchronized (written) {
            return written.size();
        }
    }

    /** The highest level among the samples, from..to (negative: from the end). */
    static int peak(ByteBuffer bytes, int from, int to) {
        int count = bytes.limit() / 2;
        int start = from < 0 ? count + from : from;
        int stop = to <= 0 ? count + to : to;
        int peak = 0;
        for (int i = start; i < stop; i++) {
            peak = Math.max(peak, Math.abs(bytes.getShort(i * 2)));
        }
        return peak;
    }

    @Test
    void playsAtTheVolumeOnTheDefaultAndOnANamedDevice() throws Exception {
        int mark = size();
        AudioPlayer.getInstance().play(wav, null, 50, "default", 0, 1);
        assertEquals(AMPLITUDE / 2, peak(played("default", mark), 0, 0), AMPLITUDE / 20);

        assertFalse(AudioPlayer.listMixerNames().isEmpty());
        mark = size();
        AudioPlayer.getInstance().play(wav, AudioPlayer.listMixerNames().get(0), 25, "named", 0, 1);
        assertEquals(AMPLITUDE / 4, peak(played("named", mark), 0, 0), AMPLITUDE / 20);
    }

    /** The cosine curve rises to the volume, at the same level as a play without a fade. */
    @Test
    void fadesInFromSilence() throws Exception {
        int mark = size();
        AudioPlayer.getInstance().play(wav, null, 80, "in", 200, 5);
        ByteBuffer samples = played("in", mark);
        assertTrue(peak(samples, 0, 441) < AMPLITUDE / 20, "starts silent");
        assertEquals(AMPLITUDE * 4 / 5, peak(samples, LATER, LATER + 4410), AMPLITUDE / 20);
    }

    static int openLines() {
        int open = 0;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            open += AudioSystem.getMixer(info).getSourceLines().length;
        }
        return open;
    }

    /** Stopping a clip lets the device play what it was given first: some seconds here. */
    @Test
    void stopsClipsByTagThenAllAndClosesThem() throws Exception {
        AudioPlayer player = AudioPlayer.getInstance();
        int open = openLines();
        player.play(longWav, null, 100, "first", 0, 1);
        AudioPlayer.getInstance().play(longWav, null, 100, "second", 0, 1);
        AudioPlayer.getInstance().stop2("first");
        awaitStop("first", 12000);
        assertFalse(stopped.contains("second"));
        AudioPlayer.getInstance().stop2(null);
        awaitStop("second", 12000);
        assertEquals(open, openLines());
    }

    @Test
    void fadesOutByTagThenStops() throws Exception {
        AudioPlayer.getInstance().play(longWav, null, 100, "out", 0, 1);
        AudioPlayer.getInstance().fadeClipsById("out", 200, 1);
        Thread.sleep(100);
        assertFalse(stopped.contains("out"));
        awaitStop("out", 12000);
    }

    @Test
    void setsTheVolumeByTag() throws Exception {
        int mark = size();
        AudioPlayer.getInstance().play(wav, null, 100, "volume", 0, 1);
        AudioPlayer.getInstance().setVolumeById("volume", 25);
        assertEquals(AMPLITUDE / 4, peak(played("volume", mark), LATER, LATER + 4410), AMPLITUDE / 20);

        mark = size();
        AudioPlayer.getInstance().play(wav, null, 100, "muted", 0, 1);
        AudioPlayer.getInstance().setVolumeById("muted", 0);
        assertTrue(peak(played("muted", mark), LATER, LATER + 4410) < AMPLITUDE / 100, "muted");
    }
}
