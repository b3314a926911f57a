/*
 * Plays a media file by decoding its video track onto a Surface and, when the volume is above
 * zero, its audio track into an AudioTrack, each on its own thread. Callers set the surface, path
 * and listeners, then call prepareVideo, which reads the video format, starts the video decoder
 * and calls prepareAudio; startVideo and renderNextFrame return at once until that has succeeded.
 * The video thread paces frames against a wall-clock anchor and, on end of stream, clears the
 * playing flags, flushes and reports completion, while the audio thread watches the same
 * videoBufferInfo flags to stop with it. Both threads and the public controls share plain boolean
 * fields.
 */
package yyc.xk.core;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
* 本类为自定义视频处理类
* */
@SuppressLint("WrongConstant")
public class MediaPlaybackEngine {
    /**
     * Video and audio each get their own extractor over the same path, so the two threads advance
     * through samples independently.
     */
    MediaExtractor videoExtractor;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    MediaCodec.BufferInfo videoBufferInfo;
    MediaCodec.BufferInfo audioBufferInfo;
    MediaExtractor audioExtractor;
    AudioTrack audioTrack;

    /**
     * Defaults hold until prepareVideo reads the track, which swaps width and height for tracks
     * rotated by 90 or 270 degrees.
     */
    int videoHeight = 1920;
    int videoWidth = 1080;
    int frameRate = 30;
    /**
     * Divided by 100 for setStereoVolume, so 50 gives 0.5 on each channel; at zero or below,
     * prepareAudio builds no decoder or track.
     */
    int volume = 0;
    /**
     * playing and audioPlaying keep the two decode loops running, while stopRequested, set only by
     * release and cleared by startVideo, makes the threads return between codec calls.
     */
    boolean playing = false;
    boolean stopRequested = false;
    boolean audioPlaying = false;
    boolean hasAudio = false;
    /**
     * Wall-clock milliseconds that correspond to presentation time zero, fixed from the first
     * frame rendered after each start.
     */
    long videoStartTime = 0;
    long durationMs;
    boolean firstFrame = true;
    boolean started;
    /**
     * Once set, a thread stops feeding its decoder and only drains output.
     */
    boolean inputEnded = false;
    boolean audioInputEnded = false;
    /**
     * Set during setVolume's rebuild so that a nested or concurrent setVolume does not start a
     * second rebuild.
     */
    boolean reinitializing = false;
    boolean prepared=false;
    String sourcePath;
    Surface surface;
    Thread videoThread;
    Thread audioThread;

    /**
     * Failures counted since the last startVideo; once past 10, most video error paths report code
     * 555 and end the thread.
     */
    int errorCount=0;

    public void onStatus(int code){}

    /**
     * Called without a null check from prepareVideo and the video thread, so it must be set before
     * either runs.
     */
    ErrorListener errorListener;
    public interface ErrorListener{
        void onError(int code,String what);
    }
    /**
     * Called without a null check when the video stream ends, so it must be set before startVideo.
     */
    CompletionListener completionListener;
    public interface CompletionListener{
        void onComplete();
    }
    public MediaPlaybackEngine() {
        prepared = false;
    }
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDataSource(String path) {
        this.sourcePath = path;
    }
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener=errorListener;
    }
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener=completionListener;
    }
    /**
     * Returns false, after reporting through errorListener for most failures, when the file cannot
     * be opened, has no video track or cannot be decoded here.
     */
    public boolean prepareVideo() {
        playing = false;
        videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(sourcePath);
        } catch (IOException e) {
            errorListener.onError(0,"本软件仅支持视频:0");
            return false;
        }
        int trackIndex = findTrack(videoExtractor,"video/");
        if (trackIndex >= 0) {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(trackIndex);
            try {
                // getInteger throws when the track has no rotation key, and the catch then falls
                // back to the unrotated size; for example a 1920x1080 track with rotation 90 gives
                // width 1080 and height 1920.
                if(videoFormat.getInteger(MediaFormat.KEY_ROTATION)==90||videoFormat.getInteger(MediaFormat.KEY_ROTATION)==270) {
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }else{
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }
            }catch (Exception e){
                videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
            try {
                frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                // A track without a frame rate gets the default, which only sets the input wait.
                frameRate = 30;
            }
            // KEY_DURATION is in microseconds, so 12,345,678 gives durationMs 12345.
            durationMs = videoFormat.getLong(MediaFormat.KEY_DURATION)/1000;
            videoExtractor.selectTrack(trackIndex);
            try {
                videoCodec = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
                // Configuring with the surface makes releaseOutputBuffer(index, true) draw frames
                // straight onto it, so setSurface has to come first.
                videoCodec.configure(videoFormat, surface, null, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }catch(IllegalArgumentException e){
                errorListener.onError(-1,"本设备不支持该视频:-1");
                return false;
            }
        }
        if(videoCodec == null) {
            errorListener.onError(1,"本设备不支持该视频:1");
            return false;
        }
        started = false;
        videoCodec.start();

        // prepareAudio returns true whenever an audio track exists, even at volume zero when
        // nothing is built, so hasAudio tells setVolume a later rebuild can add sound.
        hasAudio=prepareAudio();
        prepared=true;
        return true;
    }
    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 when none
     * does.
     */
    private int findTrack(MediaExtractor extractor,String type) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(type)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Only clears the flags; the loops exit at their next check, and the codecs and extractor
     * position are kept, so startVideo continues from where decoding stopped.
     */
    public void pause() {
        audioPlaying = false;
        playing = false;
    }

    public void stop() {
        audioPlaying = false;
        playing = false;
    }

    public void startVideo() {
        // The playing check keeps a second decode thread from starting on the same codec, and the
        // new threads start once the previous ones have ended.
        if (playing||!prepared) return;
        VideoAudioPlayer.awaitEnd(videoThread);
        VideoAudioPlayer.awaitEnd(audioThread);
        playing = true;
        stopRequested = false;
        errorCount=0;
        // A fresh BufferInfo keeps a stale end-of-stream flag from a finished run from ending the
        // new loop at once, since the flags are checked even when no buffer was dequeued.
        videoBufferInfo = new MediaCodec.BufferInfo();
        // Audio runs only when a track exists and the volume is positive, because prepareAudio
        // builds the decoder and track only in that case.
        if(hasAudio&&volume>0) {
            audioPlaying=true;
            startAudio();
        }
        Log.d("xkxk", "start");
        videoThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("WrongConstant")
            public void run() {
                firstFrame = true;
                inputEnded = false;
                while (!Thread.interrupted()&&playing) {
                    try {
                        if (!inputEnded) {
                            if (stopRequested) return;
                            int decInputIndex = -1;
                            try {
                                // The wait is in microseconds and slightly longer than one frame:
                                // at 30 fps it is 1100000 / 30 = 36666 us, about 36.7 ms.
                                decInputIndex = videoCodec.dequeueInputBuffer(1100000 / frameRate);
                            } catch (IllegalStateException e) {
                                errorCount++;
                                if (!stopRequested) {
                                    errorListener.onError(2, "数据填充错误");
                                    if (errorCount > 10) {
                                        errorListener.onError(555, "累计错误过多");
                                        return;
                                    }
                                }
                            }
                            if (decInputIndex >= 0) {
                                if (stopRequested) return;
                                ByteBuffer decInputBuffer = videoCodec.getInputBuffer(decInputIndex);
                                if (stopRequested) return;
                                int sampleSize = videoExtractor.readSampleData(decInputBuffer, 0);
                                int flags = videoExtractor.getSampleFlags();
                                if (stopRequested) return;
                                // A negative size means the extractor has no more samples; the
                                // empty end-of-stream buffer lets the decoder flush its last
                                // frames, and audioInputEnded also stops the audio thread from
                                // feeding its decoder.
                                if (sampleSize < 0) {
                                    inputEnded = true;
                                    audioInputEnded = true;
                                    videoCodec.queueInputBuffer(decInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    Log.d("xkxk", "end");
                                } else {
                                    videoCodec.queueInputBuffer(decInputIndex, 0, sampleSize, videoExtractor.getSampleTime(), flags);
                                    videoExtractor.advance();
                                }
                            } else {
                                errorCount++;
                                if (stopRequested) return;
                                errorListener.onError(3, "数据填充失败-1");
                                if (errorCount > 10) {
                                    errorListener.onError(555, "累计错误过多");
                                    return;
                                }
                            }
                        }
                        if (stopRequested) return;
                        int decOutputIndex = -10;
                        try {
                            // A zero timeout keeps the loop from blocking, so input feeding and
                            // output draining alternate on each pass.
                            decOutputIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
                        } catch (IllegalStateException e) {
                            errorCount++;
                            if (!stopRequested) {
                                errorListener.onError(4, "数据解码错误");
                                if (errorCount > 10) {
                                    errorListener.onError(555, "累计错误过多");
                                    return;
                                }
                            }
                        }
                        switch (decOutputIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                if (stopRequested) break;
                                long currentTime = System.currentTimeMillis();
                                // wait until the frame's presentation time is reached
                                if (currentTime - videoStartTime <= videoBufferInfo.presentationTimeUs / 1000 && !firstFrame) {
                                    try {
                                        Thread.sleep(videoBufferInfo.presentationTimeUs / 1000 - (currentTime - videoStartTime));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (stopRequested) break;
                                try {
                                    videoCodec.releaseOutputBuffer(decOutputIndex, true);
                                    if (firstFrame) {
                                        // The anchor is set so the first frame's own time maps to
                                        // now: after a seek to 10 s, a first frame at 10,000,000
                                        // us drawn at 50,000 ms gives 40,000, and the next frame
                                        // at 10,033 ms is due at 50,033.
                                        if (videoBufferInfo.presentationTimeUs > 0) {
                                            videoStartTime = System.currentTimeMillis() - videoBufferInfo.presentationTimeUs / 1000;
                                        } else {
                                            videoStartTime = System.currentTimeMillis();
                                        }
                                        firstFrame = false;
                                    }
                                } catch (IllegalStateException e) {
                                    errorCount++;
                                    if (!stopRequested) {
                                        errorListener.onError(5, "数据显示错误");
                                        if (errorCount > 10) {
                                            errorListener.onError(555, "累计错误过多");
                                        }
                                    }
                                }
                                break;
                        }
                        // The equality test only matches when the end-of-stream bit is the sole
                        // flag on the last dequeued buffer.
                        if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            audioPlaying = false;
                            playing = false;
                            videoCodec.flush();
                            completionListener.onComplete();
                            return;
                        }
                    } catch (NullPointerException e) {
                        Log.d("xkxk", "videonullpoint");
                        return;
                    } catch (IllegalStateException e) {
                        // When a stop was requested the loop continues, and the stopRequested
                        // check on its next pass then returns.
                        errorCount++;
                        if (stopRequested) continue;
                        errorListener.onError(10086, "未知错误");
                        if (errorCount > 10) {
                            errorListener.onError(555, "累计错误过多");
                            return;
                        }
                    }
                }
            }
        });
        videoThread.start();
    }
    /**
     * Feeds audioExtractor samples into audioCodec and writes the decoded PCM to audioTrack; it
     * relies on prepareAudio having built all three, which happens only when the volume was above
     * zero.
     */
    public void startAudio() {
        audioThread = new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                audioInputEnded = false;
                audioBufferInfo = new MediaCodec.BufferInfo();
                // Flushing drops data queued by an earlier run or before a seek, so playback
                // resumes from the extractor's current position.
                audioTrack.flush();
                audioCodec.flush();
                while (!Thread.interrupted()&&audioPlaying) {
                    try {
                        if (!audioInputEnded) {
                            int decInputIndex = -1;
                            try {
                                // Waits up to 100000 us, that is 100 ms, for a free input buffer.
                                decInputIndex = audioCodec.dequeueInputBuffer(100000);
                            } catch (IllegalStateException e) {
                                return;
                            }
                            // Without an input buffer the pass restarts before draining any
                            // output.
                            if (decInputIndex < 0) continue;
                            ByteBuffer decInputBuffer = audioCodec.getInputBuffer(decInputIndex);
                            int sampleSize = audioExtractor.readSampleData(decInputBuffer, 0);
                            int flags = audioExtractor.getSampleFlags();
                            if (sampleSize < 0) {
                                audioInputEnded = true;
                                audioCodec.queueInputBuffer(decInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                audioCodec.queueInputBuffer(decInputIndex, 0, sampleSize, audioExtractor.getSampleTime(), flags);
                                audioExtractor.advance();
                            }
                        }
                        int decOutputIndex = -10;
                        try {
                            decOutputIndex = audioCodec.dequeueOutputBuffer(audioBufferInfo, 0);
                        } catch (IllegalStateException e) {
                            return;
                        }
                        switch (decOutputIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                try {
                                    ByteBuffer audioOutputBuffer = audioCodec.getOutputBuffer(decOutputIndex);
                                    // The byte count comes from the decoder's reported size and is
                                    // written as-is, matching the 16-bit PCM encoding the track
                                    // was built with.
                                    byte[] audioData = new byte[audioBufferInfo.size];
                                    audioOutputBuffer.get(audioData);
                                    audioOutputBuffer.clear();
                                    // In stream mode this blocking write waits for room in the
                                    // track, which is what paces the audio loop to real time.
                                    audioTrack.write(audioData, 0, audioBufferInfo.size);
                                    audioCodec.releaseOutputBuffer(decOutputIndex, false);
                                } catch (IllegalStateException e) {
                                }
                                break;
                        }
                        // audio stops together with the end of the video stream
                        if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            audioPlaying = false;
                            audioInputEnded = true;
                            return;
                        }
                    } catch (NullPointerException e) {
                        Log.d("xkxk", "audionullpoint");
                        return;
                    } catch (IllegalStateException e) {
                        Log.d("xkxk", "audioIll");
                        return;
                    }
                }
            }
        });
        audioThread.start();
    }

    /**
     * Stops playback, waits for the video thread, rewinds both extractors to 0 and decodes one
     * sample; because the output wait is zero, it returns false unless the decoder has a frame
     * ready at once, and true after drawing it on the surface.
     */
    public boolean renderNextFrame() {
    if (!prepared) return false;
        if(playing)playing=false;
        VideoAudioPlayer.awaitEnd(videoThread);
        if (videoBufferInfo == null) videoBufferInfo = new MediaCodec.BufferInfo();
        // Rewinding to 0 makes the frame shown the first sync sample of the file.
        seekTo(0);
        int decInputIndex = -1;
        try {
            decInputIndex = videoCodec.dequeueInputBuffer(100000);
            if (decInputIndex < 0) return false;
        } catch (IllegalStateException e) {
            return false;
        }
        ByteBuffer decInputBuffer = videoCodec.getInputBuffer(decInputIndex);
        int sampleSize = videoExtractor.readSampleData(decInputBuffer, 0);
        int flags = videoExtractor.getSampleFlags();
        if (sampleSize < 0) return false;
        videoCodec.queueInputBuffer(decInputIndex, 0, sampleSize, videoExtractor.getSampleTime(), flags);
        videoExtractor.advance();
        int decOutputIndex = -10;
        try {
            decOutputIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
            switch (decOutputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return false;
            }
            videoCodec.releaseOutputBuffer(decOutputIndex, true);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void release() {
        // Setting stopRequested first lets running threads return at their next check before the
        // objects below are freed.
        stopRequested=true;
        // A released engine starts again only after prepareVideo succeeds.
        prepared = false;
        // Each object is released and then nulled, so repeated calls skip what is already gone.
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * timeUs is in microseconds, so an int reaches at most about 2147 s, roughly 35.8 minutes.
     * SEEK_TO_CLOSEST_SYNC lands on a sync sample, which may differ from the requested time.
     */
    public void seekTo(int timeUs){
        Log.d("xkxk", "seekTo:"+timeUs);
        videoExtractor.seekTo(timeUs,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The audio extractor is moved to the same time, so both threads resume from the matching
        // sync sample.
        if (audioExtractor != null) audioExtractor.seekTo(timeUs,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getWidth() {
        return videoWidth;
    }

    public long getCurrentPosition() {
        // getSampleTime is in microseconds and is -1 once the extractor has no sample left, unlike
        // getDuration, which is in milliseconds.
        return videoExtractor != null ? videoExtractor.getSampleTime() : 0;
    }

    /**
     * Frees only the audio objects and leaves hasAudio set, so a later positive volume in
     * setVolume rebuilds the audio path.
     */
    public void releaseAudio() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * A positive volume either adjusts an existing track or, when none exists because audio was
     * built at volume zero or freed, rebuilds the whole pipeline; zero or below stops and frees
     * audio.
     */
    public void setVolume(int newVolume) {
        volume = newVolume;
        if (hasAudio) {
            if (volume > 0) {
                if (audioTrack == null) {
                    if (!reinitializing) {
                        reinitializing = true;
                        pause();
                        // Audio objects are made only in prepareAudio, so the rebuild goes through
                        // a full release and prepare; the new extractor starts at the beginning of
                        // the file, and startVideo begins playback even if it was paused.
                        release();
                        prepareVideo();
                        startVideo();
                        reinitializing = false;
                        // The rebuild may fail to make the audio decoder or track; the video plays on.
                        if (audioTrack != null) audioTrack.setStereoVolume(volume * 1.0f / 100, volume * 1.0f / 100);
                    }
                } else {
                    audioTrack.setStereoVolume(volume * 1.0f / 100, volume * 1.0f / 100);
                }
            } else {
                // Clearing audioPlaying ends the audio loop, and releaseAudio frees its decoder,
                // extractor and track.
                audioPlaying = false;
                releaseAudio();
            }
        }
    }

    /**
     * Returns true when an audio track exists, and at volume zero does so without building a
     * decoder or AudioTrack; returns false when there is no track or any step fails.
     */
    public boolean prepareAudio() {
        try {
            audioExtractor = new MediaExtractor();
            try {
                audioExtractor.setDataSource(sourcePath);
            } catch (IOException e) {
                return false;
            }
            int audioTrackIndex = findTrack(audioExtractor,"audio/");
            if (audioTrackIndex >= 0) {
                if (volume > 0) {
                    MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
                    audioExtractor.selectTrack(audioTrackIndex);
                    try {
                        audioCodec = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
                        audioCodec.configure(audioFormat, null, null, 0);
                    } catch (IOException | IllegalArgumentException e) {
                        return false;
                    }
                    if(audioCodec == null){
                        return false;
                    }
                    audioCodec.start();
                    // The output layout follows the track's channel count.
                    int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Two channels and any count other than 1, 6 or 8 map to stereo; for example 6
                    // gives 5.1 and 4 gives stereo.
                    int channel = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                            : channelCount == 6 ? AudioFormat.CHANNEL_OUT_5POINT1
                            : channelCount == 8 ? AudioFormat.CHANNEL_OUT_7POINT1_SURROUND : AudioFormat.CHANNEL_OUT_STEREO;
                    // The smallest buffer the platform accepts for this rate, channel layout and
                    // 16-bit encoding, also used as the track's own buffer size.
                    int minBufferSize = AudioTrack.getMinBufferSize(
                            audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            channel,
                            AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            channel,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSize,
                            AudioTrack.MODE_STREAM);
                    audioTrack.setStereoVolume(volume * 1.0f / 100, volume * 1.0f / 100);
                    audioTrack.play();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int getHeight() {
        return videoHeight;
    }

    public long getDuration() {
        return durationMs;
    }

    /**
     * Returns both codecs to the uninitialized state while prepared stays as it was, so they need
     * configuring again before decoding.
     */
    public void reset(){
        if (videoCodec != null) videoCodec.reset();
        if (audioCodec != null) audioCodec.reset();
    }
}
