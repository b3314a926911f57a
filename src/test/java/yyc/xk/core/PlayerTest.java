/*
 * Runs VideoAudioPlayer and MediaPlaybackEngine against Robolectric's fake media stack:
 * ShadowMediaExtractor holds the tracks, ShadowMediaCodec decoders copy input to output, and
 * ShadowAudioTrack reports what is written. Each test sets up a player as the wallpaper does
 * (surface, error listener, source, volume), calls prepareVideo before startVideo, and watches
 * listeners, public fields and decode threads until playback completes or stops. Error codes
 * collect in errors and completion callbacks bump completions; both are written from playback
 * threads and read by the test thread, hence the thread-safe list and the volatile field.
 */
package yyc.xk.core;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Filled by the error listener on whichever thread reports; CopyOnWriteArrayList lets the test
     * thread read it while playback threads add to it.
     */
    final List<Integer> errors = new CopyOnWriteArrayList<>();
    /**
     * Bumped by completion listeners; volatile so await on the test thread sees the new count.
     */
    volatile int completions;

    /** The player as the wallpaper sets it up: the renderer's surface, listeners, volume, path. */
    VideoAudioPlayer player(String path, int volume) {
        VideoAudioPlayer player = new VideoAudioPlayer();
        player.setSurface(new Surface(new SurfaceTexture(1)));
        player.setErrorListener((code, what) -> errors.add(code));
        player.setSourcePath(path);
        // Volume goes last; at 0 the player prepares without an audio decoder, as
        // audioIsDecodedOnlyAboveVolumeZero checks.
        player.setVolume(volume);
        return player;
    }

    /**
     * Same setup for MediaPlaybackEngine, whose source setter is setDataSource instead of
     * setSourcePath.
     */
    MediaPlaybackEngine engine(String path, int volume) {
        MediaPlaybackEngine engine = new MediaPlaybackEngine();
        engine.setSurface(new Surface(new SurfaceTexture(1)));
        engine.setErrorListener((code, what) -> errors.add(code));
        engine.setDataSource(path);
        engine.setVolume(volume);
        return engine;
    }

    /**
     * Polls every 5 ms for up to 2 s and asserts once more, so a stuck player fails the test
     * instead of hanging it.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(5_000_000);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsToTheEndAndLoopsFromCompletion() {
        // A 2000 ms file; the final true gives it a sound track as well, as hasAudio shows in
        // audioIsDecodedOnlyAboveVolumeZero.
        AndroidHost.registerVideo("/sdcard/a.mp4", 1280, 720, true);
        VideoAudioPlayer player = player("/sdcard/a.mp4", 0);
        // The first completion seeks to 0 and restarts from inside the callback; the second only
        // counts, so playback must stop after exactly two passes.
        player.setCompletionListener(() -> {
            if (++completions == 1) {
                player.seekTo(0);
                player.startVideo();
            }
        });
        assertTrue(player.prepareVideo());
        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
        // Duration is reported in milliseconds.
        assertEquals(2000, player.getDuration());
        player.startVideo();
        await(() -> completions == 2 && !player.isPlaying());
        assertEquals(List.of(), errors);
    }

    @Test
    public void reportsSourcesWithoutVideo() {
        // No track was registered for this path: prepare fails, and start must not begin playing.
        VideoAudioPlayer unknown = player("/sdcard/none.mp4", 0);
        assertFalse(unknown.prepareVideo());
        unknown.startVideo();
        assertFalse(unknown.isPlaying());

        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/song.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{1, 2});
        // A sound-only file fails prepare just like the unknown path.
        assertFalse(player("/sdcard/song.m4a", 50).prepareVideo());
        // Each failed prepare reports code 1 once through the error listener.
        assertEquals(List.of(1, 1), errors);

        // A released player or engine that is given a source without video reports it too.
        AndroidHost.registerVideo("/sdcard/a.mp4", 1080, 1920, false);
        VideoAudioPlayer player = player("/sdcard/a.mp4", 0);
        assertTrue(player.prepareVideo());
        // After release the same object takes a new source; preparing it must still report code 1
        // rather than fail silently.
        player.release();
        player.setSourcePath("/sdcard/song.m4a");
        assertFalse(player.prepareVideo());
        MediaPlaybackEngine engine = engine("/sdcard/a.mp4", 0);
        assertTrue(engine.prepareVideo());
        engine.release();
        // Released twice on purpose: a second release must not throw.
        engine.release();
        engine.setDataSource("/sdcard/song.m4a");
        assertFalse(engine.prepareVideo());
        assertEquals(List.of(1, 1, 1, 1), errors);
    }

    @Test
    public void startAfterPauseLeavesNoOldDecodeThread() {
        List<Thread> decoding = new CopyOnWriteArrayList<>();
        // The first frame keeps the decoder busy for 200 ms, the others 2 ms each.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1, 1, (in, out) -> {
            // Records the thread of every decode call; the first call parks 200 ms so the restart
            // below happens while it is still inside the codec.
            decoding.add(Thread.currentThread());
            LockSupport.parkNanos(decoding.size() == 1 ? 200_000_000 : 2_000_000);
            out.put(in);
        }));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1080, 1920);
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // 10 s of video, so playback cannot reach its end within the test.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/long.mp4"), video, new byte[2000]);
        VideoAudioPlayer player = player("/sdcard/long.mp4", 0);
        MediaPlaybackEngine engine = engine("/sdcard/long.mp4", 0);
        assertTrue(player.prepareVideo());
        assertTrue(engine.prepareVideo());
        // Start/pause pairs for both classes, so one sequence checks each.
        Runnable[][] players = {{player::startVideo, player::pause}, {engine::startVideo, engine::pause}};
        for (Runnable[] p : players) {
            decoding.clear();
            p[0].run();
            // The first decode is now parked inside the codec.
            await(() -> decoding.size() == 1);
            p[1].run();
            // Pause then start within that 200 ms window; restart marks how many decodes came
            // before the new start.
            p[0].run();
            int restart = decoding.size();
            LockSupport.parkNanos(300_000_000);
            p[1].run();
            List<Thread> seen = List.copyOf(decoding);
            // Decoding went on after the restart.
            assertTrue(seen.size() > restart);
            // No decode after the restart ran on the first thread, so the thread parked before the
            // pause did not carry on decoding.
            assertFalse(seen.subList(restart, seen.size()).contains(seen.get(0)));
        }
    }

    @Test
    public void audioIsDecodedOnlyAboveVolumeZero() {
        AndroidHost.registerVideo("/sdcard/a.mp4", 1080, 1920, true);
        AndroidHost.registerVideo("/sdcard/mute.mp4", 1080, 1920, false);
        List<AudioTrack> written = new CopyOnWriteArrayList<>();
        // Collects every AudioTrack that receives data, so an empty list means no sound was
        // written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(track));
        // A long video on a device decoder that takes 5 ms a frame.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1, 1, (in, out) -> {
            // 5 ms per frame keeps the 10 s video playing for the whole test.
            LockSupport.parkNanos(5_000_000);
            out.put(in);
        }));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1080, 1920);
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/long.mp4"), video, new byte[2000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/long.mp4"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{5, 6, 7, 8});
        // A first play above volume 0: the audio thread watches the video's buffer info from its
        // start, and writes the sound.
        VideoAudioPlayer loud = player("/sdcard/long.mp4", 60);
        assertTrue(loud.prepareVideo());
        loud.startVideo();
        // Checked straight after startVideo returns, with no await, so the buffer info exists
        // before any frame is decoded.
        assertNotNull(loud.videoBufferInfo);
        await(() -> !written.isEmpty());
        // Paused so its playback does not run alongside the next player.
        loud.pause();

        VideoAudioPlayer player = player("/sdcard/a.mp4", 0);
        player.setCompletionListener(() -> completions++);
        assertTrue(player.prepareVideo());
        assertTrue(player.hasAudio);
        // The file has sound, but at volume 0 no audio decoder is built.
        assertNull(player.audioCodec);

        // Raising the volume from 0 rebuilds the pipeline with an audio decoder, and it plays on.
        player.startVideo();
        player.setVolume(60);
        // Checked right after setVolume returns, so the rebuild finishes within that call.
        assertNotNull(player.audioCodec);
        await(() -> completions > 0);
        // Back to 0 drops both the decoder and the track.
        player.setVolume(0);
        assertNull(player.audioCodec);
        assertNull(player.audioTrack);

        VideoAudioPlayer mute = player("/sdcard/mute.mp4", 60);
        assertTrue(mute.prepareVideo());
        assertFalse(mute.hasAudio);
        // No sound track, so even volume 60 builds no audio decoder.
        assertNull(mute.audioCodec);
        assertEquals(List.of(), errors);
    }

    @Test
    public void rewindStopsOnTheFirstFrameShown() {
        AndroidHost.registerVideo("/sdcard/a.mp4", 1080, 1920, false);
        VideoAudioPlayer player = player("/sdcard/a.mp4", 0);
        player.setCompletionListener(() -> completions++);
        assertTrue(player.prepareVideo());
        // Not playing: rewind gives up waiting, and the next start stops on its first frame.
        player.rewind();
        player.startVideo();
        // seekPending clears once the first frame after the seek is shown, and playback stops
        // there without counting a completion.
        await(() -> !player.seekPending && !player.isPlaying());
        assertEquals(0, completions);

        player.startVideo();
        // A pause straight after start leaves the player stopped.
        player.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void engineDecodesVideoAndAudioToTheEnd() {
        DataSource ds = DataSource.toDataSource("/sdcard/b.mp4");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 480);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Rotation 90 swaps the reported size: the 640 by 480 track gives width 480 and height
        // 640.
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        // The format holds microseconds; getDuration returns 3000 ms.
        video.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(ds, video, new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(ds, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{4, 5});

        MediaPlaybackEngine engine = new MediaPlaybackEngine();
        engine.setSurface(new Surface(new SurfaceTexture(1)));
        engine.setErrorListener((code, what) -> errors.add(code));
        engine.setCompletionListener(() -> completions++);
        engine.setDataSource("/sdcard/b.mp4");
        engine.setVolume(50);
        assertTrue(engine.prepareVideo());
        assertEquals(480, engine.getWidth());
        assertEquals(640, engine.getHeight());
        assertEquals(3000, engine.getDuration());
        // At volume 50 the track already exists after prepare, before any start.
        assertNotNull(engine.audioTrack);
        engine.startVideo();
        assertNotNull(engine.videoBufferInfo);
        await(() -> completions == 1 && !engine.isPlaying());
        // Volume 0 releases the track.
        engine.setVolume(0);
        assertNull(engine.audioTrack);

        // No frame rate and mono sound: the engine prepares, plays mono, and shows a frame before
        // it starts.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1, 1, (in, out) -> out.put(in)));
        AndroidHost.registerVideo("/sdcard/c.mp4", 1080, 1920, false);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/c.mp4"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{3});
        MediaPlaybackEngine mono = engine("/sdcard/c.mp4", 50);
        assertTrue(mono.prepareVideo());
        // One channel in the format gives a one-channel track.
        assertEquals(1, mono.audioTrack.getChannelCount());
        assertFalse(mono.renderNextFrame());
        assertTrue(mono.renderNextFrame());

        // Sound it cannot make a track for: raising the volume from 0 rebuilds, and the video plays.
        AndroidHost.registerVideo("/sdcard/d.mp4", 1080, 1920, false);
        // A format with only a MIME type, no sample rate or channel count, so no track can be
        // built from it.
        MediaFormat sound = new MediaFormat();
        sound.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/d.mp4"), sound, new byte[]{3});
        MediaPlaybackEngine quiet = engine("/sdcard/d.mp4", 0);
        quiet.setCompletionListener(() -> completions++);
        assertTrue(quiet.prepareVideo());
        // Raising the volume must rebuild and still play to the end; completions reaches 2 because
        // the first engine above counted 1.
        quiet.setVolume(50);
        await(() -> completions == 2);

        // No surface and no registered track: prepare fails with a single code 1.
        MediaPlaybackEngine unknown = new MediaPlaybackEngine();
        unknown.setErrorListener((code, what) -> errors.add(code));
        unknown.setDataSource("/sdcard/none.mp4");
        assertFalse(unknown.prepareVideo());
        assertEquals(List.of(1), errors);
    }
}
