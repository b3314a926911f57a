/*
 * Plays a media file by decoding its video track onto a Surface and, when an audio track exists
 * and volume is above zero, its audio track into an AudioTrack, each on its own thread. Callers
 * set the source path, surface and listeners, then call prepareVideo, which opens one extractor
 * per track and configures and starts the decoders, then startVideo, which launches the decode
 * loops. The loops share the playing, audioPlaying and released flags with the calling thread, and
 * release tears the codecs down while they run. Video frames are paced against a wall-clock anchor
 * taken from the first frame shown; failures reach the error listener as numeric codes.
 */
package yyc.xk.core;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoAudioPlayer {
    /**
     * These three defaults are overwritten by prepareVideo from the track format; frameRate also
     * sets the input wait time in the video loop.
     */
    int videoHeight=1920;
    int videoWidth=1080;
    int frameRate=22;
    /**
     * Volume on a 0 to 100 scale, divided by 100 for the AudioTrack; at 0 prepareAudio creates no
     * audio decoder and startVideo starts no audio thread.
     */
    int volume=0;

    /**
     * Cleared by pause, stop and the end of the video stream; the video loop ends on its next
     * check once it is false.
     */
    boolean playing=false;
    /**
     * Read by both decode loops between codec calls so they leave while release is stopping and
     * nulling the codecs.
     */
    boolean released = false;

    boolean audioPlaying=false;

    /**
     * Wall-clock milliseconds that stand for presentation time 0, so a frame stamped P
     * microseconds is due at videoStartTime + P/1000.
     */
    long videoStartTime=0;


    String sourcePath;
    MediaExtractor videoExtractor;
    MediaExtractor audioExtractor;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    MediaCodec.BufferInfo videoBufferInfo;
    MediaCodec.BufferInfo audioBufferInfo;
    Surface outputSurface;

    PlayerErrorListener errorListener;
    PlayerCompletionListener completionListener;

    /**
     * Track duration converted from microseconds to milliseconds in prepareVideo.
     */
    long durationMs;

    /**
     * True until a frame has been rendered after a start or a flush; while true the frame is not
     * delayed and it sets videoStartTime.
     */
    boolean firstFrame = true;
    boolean videoInputEnded = false;
    boolean audioInputEnded = false;

    boolean stopped = false;



    AudioTrack audioTrack;
    /**
     * Set by rewind and cleared by the video loop after it renders a frame, which is what rewind
     * polls for.
     */
    boolean seekPending=false;
    // Set by seekTo: each decode thread flushes its decoder before feeding it again.
    boolean videoFlushPending=false;
    boolean audioFlushPending=false;

    /**
     * Handles to the running decode loops, kept so startVideo can wait for them to end before
     * starting new ones.
     */
    Thread demuxVideo;
    Thread demuxAudio;

    boolean videoFinished;

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, so "video/avc"
     * matches "video/"; -1 when no track matches.
     */
    private int findTrack(MediaExtractor extractor, String type) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(type)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Only clears the flags: the loops end at their next check, and decoders and extractor
     * positions stay as they are, so a later startVideo continues from there.
     */
    public void pause() {
        audioPlaying=false;
        playing=false;
    }
    /**
     * Counts failures in the video loop; each rendered frame takes one off, and once it passes 10
     * the loop reports code 555 and most paths end the loop.
     */
    int errorCount=0;

    /**
     * Waits for a decode thread that pause, stop or release told to end: it may still be sleeping
     * (the interrupt cuts that short) or waiting on its decoder. A start from a listener running on
     * that thread itself does not wait. MediaPlaybackEngine waits the same way.
     */
    static void awaitEnd(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void startVideo(){
        Log.d("xkxk","start");
        // Each accepted call starts a new decode thread, once the previous ones have ended. Calls
        // while already playing or before prepareVideo succeeds are ignored.
        if(!playing && prepared){
            // Both earlier loops must have ended first, or two threads would drive the same codec.
            awaitEnd(demuxVideo);
            awaitEnd(demuxAudio);
            playing=true;
            released = false;
            errorCount=0;
            // A fresh BufferInfo per start; the audio loop also reads its flags to learn that the
            // video stream has ended.
            videoBufferInfo = new MediaCodec.BufferInfo();
            // hasAudio is true whenever the file has an audio track, but a decoder exists only if
            // volume was above zero at prepare time.
            if(hasAudio && volume>0){
                audioPlaying=true;
                startAudio();
            }
            demuxVideo = new Thread(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    // Resetting firstFrame makes the first frame after a resume re-anchor the
                    // clock, so time spent paused does not count as lateness.
                    firstFrame = true;
                    videoInputEnded = false;
                    // Thread.interrupted also clears the interrupt flag that awaitEnd sets.
                    while (!Thread.interrupted() && playing) {
                        try {
                            if (!videoInputEnded) {
                                int inputIndex = -1;
                                if (released) {
                                    break;
                                }
                                try {
                                    // Waits about 1.1 frame intervals in microseconds: at the
                                    // fallback 22 fps that is 1100000 / 22 = 50000 µs.
                                    inputIndex = videoCodec.dequeueInputBuffer(1100000 / frameRate);
                                } catch (IllegalStateException e) {
                                    errorCount++;
                                    if (!released) {
                                        errorListener.onError(2, "数据填充错误");
                                        if (errorCount > 10) {
                                            errorListener.onError(555, "累计错误过多");
                                            break;
                                        }
                                    }
                                }
                                // A negative index means no input buffer freed up within the wait;
                                // it counts as an error reported with code 3.
                                if(inputIndex<0){
                                    errorCount++;
                                    if (!released) {
                                        errorListener.onError(3, "数据填充失败-1");
                                        if (errorCount > 10) {
                                            errorListener.onError(555, "累计错误过多");
                                            break;
                                        }
                                    }
                                }else if (inputIndex >= 0) {
                                    // These checks sit between codec and extractor calls because
                                    // release can stop and null them from another thread at any
                                    // point.
                                    if (released) return;
                                    // After a seek the decoder still holds samples of the old
                                    // position: drop them, and let the next frame shown anchor
                                    // the clock again.
                                    if (videoFlushPending) {
                                        videoFlushPending = false;
                                        videoCodec.flush();
                                        firstFrame = true;
                                        continue;
                                    }
                                    ByteBuffer inputBuffer = videoCodec.getInputBuffer(inputIndex);
                                    if (released) return;

                                    // readSampleData returns a negative size once the extractor
                                    // has no more samples of the selected track.
                                    int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
                                    int flags=videoExtractor.getSampleFlags();
                                    if (released) return;

                                    if (sampleSize < 0) {
                                        videoInputEnded = true;
                                        // audioInputEnded is shared with the audio loop, so this also
                                        // stops that loop from feeding its own decoder.
                                        audioInputEnded = true;
                                        // An empty buffer flagged END_OF_STREAM lets the decoder
                                        // drain what it holds and then mark its last output with
                                        // the same flag.
                                        videoCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        Log.d("xkxk","end");
                                    } else {
                                        // The sample time, in microseconds, becomes the frame's
                                        // presentation time, which the pacing below relies on.
                                        videoCodec.queueInputBuffer(inputIndex, 0, sampleSize, videoExtractor.getSampleTime(), flags);
                                        videoExtractor.advance();
                                    }
                                }
                            }
                            int outputIndex = -10;
                            if (released) return;
                            try {
                                // A zero timeout returns at once, so a pass never blocks on output
                                // and the loop goes back to feeding input.
                                outputIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
                            } catch (IllegalStateException e) {
                                errorCount++;
                                if (!released) {
                                    errorListener.onError(4, "数据解码错误");
                                    if (errorCount > 10) {
                                        errorListener.onError(555, "累计错误过多");
                                        break;
                                    }
                                }
                            }
                            // status codes carry no frame to render
                            if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                                    && outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                                    && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER
                                    && !released) {
                                long nowTime = System.currentTimeMillis();
                                long presentTime = videoBufferInfo.presentationTimeUs;
                                // Example: with videoStartTime 10000 ms and a frame stamped
                                // 2000000 µs the frame is due at 2000 ms elapsed; at now 11500 ms,
                                // 1500 ms have passed, so the thread sleeps 500 ms. Late frames
                                // are shown at once.
                                if (nowTime - videoStartTime <= presentTime / 1000 && !firstFrame) {
                                    try {
                                        // An interrupt here is caught and clears the interrupt
                                        // status, so the loop then ends only once playing is false
                                        // or released is set.
                                        Thread.sleep(presentTime / 1000 - (nowTime - videoStartTime));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!released) {
                                    try {
                                        // Passing true sends the frame to the configured Surface.
                                        videoCodec.releaseOutputBuffer(outputIndex, true);
                                        if (errorCount > 0) {
                                            errorCount--;
                                        }
                                        // After a rewind the first rendered frame stops playback,
                                        // which leaves the picture on the start of the file, and
                                        // clearing the flag ends rewind's wait.
                                        if(seekPending){
                                            stop();
                                            seekPending=false;
                                        }
                                        // Anchors the clock so this frame counts as on time: a
                                        // first frame stamped 5000000 µs shown at 20000 ms gives
                                        // videoStartTime 15000, and later frames are paced from
                                        // there.
                                        if (firstFrame) {
                                            if (videoBufferInfo.presentationTimeUs > 0) {
                                                videoStartTime = System.currentTimeMillis() - videoBufferInfo.presentationTimeUs / 1000;
                                            } else {
                                                videoStartTime = System.currentTimeMillis();
                                            }
                                            firstFrame = false;
                                        }
                                    } catch (IllegalStateException e) {
                                        errorCount++;
                                        if (!released) {
                                            errorListener.onError(5, "数据显示错误");
                                            if (errorCount > 10) {
                                                errorListener.onError(555, "累计错误过多");
                                            }
                                        }
                                    }
                                }
                            }
                            // Compares the whole flags value against END_OF_STREAM; after
                            // notifying the completion listener the decoder is flushed and the
                            // loop ends.
                            if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                //当前视频播放完成
                                audioPlaying=false;
                                playing=false;
                                videoCodec.flush();
                                if (completionListener != null) {
                                    completionListener.onCompletion();
                                }
                                break;
                            }
                        }catch (IllegalStateException e){
                            errorCount++;
                            if (!released) {
                                errorListener.onError(10086, "未知错误");
                                if (errorCount > 10) {
                                    errorListener.onError(555, "累计错误过多");
                                    break;
                                }
                            }
                        }catch (NullPointerException e){
                            Log.d("xkxk","videonullpoint");
                        }
                    }
                }
            });
            demuxVideo.start();
        }
    }

    /**
     * Synchronized on the player so concurrent volume changes cannot interleave their teardown and
     * rebuild.
     */
    public void setVolume(int newVolume){
        synchronized (this) {
            volume = newVolume;
            if (hasAudio) {
                if (newVolume > 0) {
                    // With no audio decoder (prepared at volume 0) sound needs a full rebuild: new
                    // extractors start at the beginning of the file, so playback restarts from
                    // there.
                    if (audioCodec == null) {
                        stop();
                        release();
                        prepareVideo();
                        startVideo();
                        SystemClock.sleep(100);
                    } else if (audioTrack != null) {
                        // Maps 0 to 100 onto the 0.0 to 1.0 gain range, e.g. 50 gives 0.5 on both
                        // channels.
                        audioTrack.setStereoVolume(newVolume * 1.0f / 100, newVolume * 1.0f / 100);
                    }
                } else if (audioCodec != null) {
                    // Muting ends the audio loop, gives it 100 ms to see the flag, then frees the
                    // audio objects; hasAudio stays true so raising the volume later rebuilds
                    // them.
                    audioPlaying = false;
                    SystemClock.sleep(100);
                    releaseAudio();
                }
            }
        }
    }

    /**
     * Used when prepareVideo configures the decoder, so it must be set before that call.
     */
    public void setSurface(Surface surface){
        outputSurface = surface;
    }

    public void setErrorListener(PlayerErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCompletionListener(PlayerCompletionListener completionListener) {
        this.completionListener = completionListener;
    }


    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;

    }


    public void setSpeed(int speed){
    }



    /**
     * SEEK_TO_CLOSEST_SYNC lands on the sync sample nearest the target, so the new position can
     * differ from ms.
     */
    public void seekTo(int ms){
        Log.d("xkxk","seekTo:"+ms);
        // The extractors take microseconds.
        videoExtractor.seekTo(ms * 1000L,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        videoFlushPending = true;
        if(audioExtractor!=null){
            audioExtractor.seekTo(ms * 1000L,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioFlushPending = true;
        }
    }
    /**
     * After reset a codec needs configure and start again before the decode loops can use it.
     */
    public void resetCodecs(){
        if(videoCodec!=null){
            videoCodec.reset();
        }
        if(audioCodec!=null){
            audioCodec.reset();
        }
    }

    /**
     * Seeks to 0 and polls every 10 ms, up to about 50 times (roughly half a second), for the
     * video loop to render a frame and clear seekPending; that render also stops playback.
     */
    public void rewind(){
        int i=0;
        seekTo(0);
        seekPending=true;
        while(seekPending){
            if(++i>50){
                break;
            }
            SystemClock.sleep(10);
        }
        return;
    }

    /**
     * released is set first so the decode threads check it and leave while the codecs are being
     * stopped. A released player starts again only after prepareVideo succeeds.
     */
    public void release() {
        released = true;
        prepared = false;
        if(videoExtractor != null){
            videoExtractor.release();
            videoExtractor = null;
        }
        if (videoCodec != null) {
            // Each codec is stopped before release frees its resources.
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
        if(audioExtractor != null){
            audioExtractor.release();
            audioExtractor = null;
        }
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
        if (audioTrack != null) {
            // Any exception from stop is ignored so the track is still released.
            try {
                audioTrack.stop();
            }catch (Exception ignored){

            }
            audioTrack.release();
            audioTrack = null;
        }

        return;
    }

    /**
     * True only from a successful prepareVideo until release; startVideo does nothing while it is
     * false.
     */
    boolean prepared=false;
    public boolean prepareVideo() {
        // A prepare always leaves the player not playing; startVideo must follow.
        playing=false;
        videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(sourcePath);
        } catch (IOException e) {
            errorListener.onError(0, "本软件仅支持视频:0");
            return false;
        }
        int trackIndex = findTrack(videoExtractor, "video/");
        if (trackIndex >= 0) {
            MediaFormat mediaFormat = videoExtractor.getTrackFormat(trackIndex);
            try {
                // When the track carries a rotation of 90 or 270 degrees width and height are
                // swapped, so a 1920x1080 stream rotated by 90 reports width 1080 and height 1920.
                // A missing key throws and the catch takes the values unrotated.
                if (mediaFormat
                        .getInteger("rotation-degrees") == 90 || mediaFormat
                        .getInteger("rotation-degrees") == 270){
                    videoHeight = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoWidth = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }else{
                    videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }
            }catch (Exception e){
                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
            try {
                // Frame rate is optional in a track format; without it the 22 fps fallback is
                // used.
                frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            }catch (Exception e){
                frameRate=22;
            }
            durationMs = mediaFormat.getLong(MediaFormat.KEY_DURATION)/1000;
            videoExtractor.selectTrack(trackIndex);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            try {
                videoCodec = MediaCodec.createDecoderByType(mime);
                // The decoder renders straight to outputSurface, so setSurface must have been
                // called before this.
                videoCodec.configure(mediaFormat, outputSurface, null, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalArgumentException e){
                errorListener.onError(-1, "本设备不支持该视频:-1");
                return false;
            }
        }
        // Still null here when the file has no video track, since no decoder was created.
        if(videoCodec == null){
            errorListener.onError(1, "本设备不支持该视频:1");
            return false;
        }
        videoFinished = false;
        videoCodec.start();
        // prepareAudio returns true whenever an audio track exists, even at volume 0 when no
        // decoder is made.
        hasAudio=prepareAudio();
        prepared=true;
        return true;
    }


    /**
     * Same effect as pause: both flags cleared, codecs left in place.
     */
    public void stop() {
        audioPlaying=false;
        playing=false;
    }

    public boolean isPlaying(){
        return playing;
    }


    public int getVideoHeight(){
        return videoHeight;
    }
    public int getVideoWidth(){
        return videoWidth;
    }




    public long getDuration(){
        return durationMs;
    }


    /**
     * Returns the extractor's next sample time in microseconds, which runs ahead of the frame on
     * screen, while getDuration is in milliseconds.
     */
    public long getCurrentPosition(){
        if(videoExtractor!=null){
            return videoExtractor.getSampleTime();
        }
        return 0;
    }




    /**
     * Codes sent: 0, -1 and 1 from prepareVideo; 2, 3, 4, 5, 10086 and 555 from the video loop.
     */
    public static interface PlayerErrorListener {
        public void onError(int code, String what);
    }

    public static interface PlayerCompletionListener {
        public void onCompletion();
    }



    /**
     * Set by prepareVideo from prepareAudio; guides startVideo and setVolume.
     */
    boolean hasAudio=false;


    public void startAudio() {
        demuxAudio = new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                // Reset on each start; the video loop sets it when its own input ends, which also
                // stops this loop feeding its decoder.
                audioInputEnded = false;
                audioBufferInfo = new MediaCodec.BufferInfo();
                while (!Thread.interrupted()&&audioPlaying) {
                    try {
                        // Set by seekTo so samples from before the seek are dropped before feeding
                        // resumes.
                        if (audioFlushPending) {
                            audioFlushPending = false;
                            audioCodec.flush();
                        }
                        if (!audioInputEnded) {
                            int inputIndex;
                            try {
                                // Waits up to 100 ms; an IllegalStateException, as when the codec
                                // has been stopped, ends the thread.
                                inputIndex = audioCodec.dequeueInputBuffer(100000);
                            } catch (IllegalStateException e) {
                                return;
                            }
                            // No free input buffer yet; the pass starts over without draining
                            // output.
                            if (inputIndex < 0) {
                                continue;
                            }
                            ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputIndex);
                            int sampleSize = audioExtractor.readSampleData(inputBuffer, 0);
                            int flags = audioExtractor.getSampleFlags();
                            if (sampleSize < 0) {
                                audioInputEnded = true;
                                audioCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                audioCodec.queueInputBuffer(inputIndex, 0, sampleSize, audioExtractor.getSampleTime(), flags);
                                audioExtractor.advance();
                            }
                        }
                        int outputIndex;
                        try {
                            outputIndex = audioCodec.dequeueOutputBuffer(audioBufferInfo, 0);
                        } catch (IllegalStateException e) {
                            return;
                        }

                        switch (outputIndex) {
                            // The AudioTrack is built only once the decoder reports its output
                            // format. It uses 16-bit PCM, mono for a channel count of 1, 5.1 for 6,
                            // 7.1 for 8 and stereo otherwise, with the minimum buffer size. At volume
                            // 0 no track is created.
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                // Subsequent data will conform to new format
                                if (volume > 0) {
                                    int channel = AudioFormat.CHANNEL_OUT_STEREO;
                                    try {
                                        int channelCount = audioCodec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                        if (channelCount == 1) {
                                            channel = AudioFormat.CHANNEL_OUT_MONO;
                                        } else if (channelCount == 6) {
                                            channel = AudioFormat.CHANNEL_OUT_5POINT1;
                                        } else if (channelCount == 8) {
                                            channel = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                                        }
                                    } catch (Exception e) {

                                    }
                                    // Uses the sample rate the decoder reports and the channel
                                    // mask chosen above.
                                    int minBufferSize = AudioTrack.getMinBufferSize(audioCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                            channel, AudioFormat.ENCODING_PCM_16BIT);
                                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                            channel, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                                    audioTrack.setStereoVolume(volume * 1.0f / 100, volume * 1.0f / 100);
                                    audioTrack.play();
                                    Log.d("xkxk", "fffff:" + audioCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE) + " " + audioCodec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                                }
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:

                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:

                                break;
                            // Copies audioBufferInfo.size bytes of PCM into a new array and writes
                            // it; in stream mode write blocks until the data is taken, which paces
                            // this loop to playback speed.
                            default:
                                try {
                                    ByteBuffer outputBuffer = audioCodec.getOutputBuffer(outputIndex);
                                    byte[] outData = new byte[audioBufferInfo.size];
                                    outputBuffer.get(outData);
                                    outputBuffer.clear();
                                    audioTrack.write(outData, 0, audioBufferInfo.size);
                                    audioCodec.releaseOutputBuffer(outputIndex, false);
                                } catch (IllegalStateException ignored) {
                                }
                                break;
                        }
                        // audio stops together with the end of the video stream
                        if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            audioPlaying=false;
                            audioInputEnded=true;
                            return;
                        }
                    } catch (NullPointerException e) {
                        Log.d("xkxk", "audionullpoint");
                        break;
                    } catch (IllegalStateException e) {
                        Log.d("xkxk", "audioIll");
                        break;
                    }
                }
            }
        });
        demuxAudio.start();
    }
    /**
     * Frees only the audio side; the video decoder keeps running.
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
            try {
                audioTrack.stop();
            }catch (Exception ignored){

            }
            audioTrack.release();
            audioTrack = null;
        }

        return;
    }
    /**
     * Opens a separate extractor on the same path so audio reads at its own position, independent
     * of the video extractor.
     */
    public boolean prepareAudio(){
        try {
            audioExtractor = new MediaExtractor();
            try {
                audioExtractor.setDataSource(sourcePath);
            } catch (IOException e) {
                return false;
            }
            int trackIndex = findTrack(audioExtractor, "audio/");
            if (trackIndex >= 0) {
                // At volume 0 the track is found but left without a decoder, and the method still
                // returns true.
                if(volume>0) {
                    MediaFormat mediaFormat = audioExtractor.getTrackFormat(trackIndex);
                    audioExtractor.selectTrack(trackIndex);
                    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                    try {
                        audioCodec = MediaCodec.createDecoderByType(mime);
                        audioCodec.configure(mediaFormat, null, null, 0);
                    } catch (IOException | IllegalArgumentException e) {
                        return false;
                    }
                    if (audioCodec == null) {
                        return false;
                    }
                    audioCodec.start();
                }
                return true;
            }
            //没有声音
            return false;
        }catch (Exception e){
            Log.d("xkxk",e.toString());
            return false;
        }
    }


}
