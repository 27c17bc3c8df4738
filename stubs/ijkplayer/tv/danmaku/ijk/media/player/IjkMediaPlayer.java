/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), the native FFmpeg-based
 * player of the ijkplayer library, which no package registry serves. It does the network side for
 * real: prepareAsync() opens the URL over HTTP on a background thread and reads the stream, and the
 * play clock follows the bytes read. It decodes nothing (decoding and rendering are the device's
 * native part), so it never learns a video size and the OnVideoSizeChangedListener is never called.
 *
 * Play time is taken from bytes at a nominal 2 Mbit/s: the duration is Content-Length at that rate,
 * or 0 for a live stream that sends no length. Events reach the listeners on the main Looper.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {

    static final long BYTES_PER_SECOND = 250000; // 2 Mbit/s
    static final long READ_AHEAD_MS = 30000;     // the reader stops this far ahead of the play clock
    private static final int TICK_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private Reader reader;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    // play clock, main thread only
    private boolean prepared;
    private boolean playing;
    private boolean buffering;
    private long basePosition; // ms, at clockStart
    private long clockStart;
    private long duration;     // ms, 0 for live
    private int bufferedPercent = -1;

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        reader = new Reader(path);
        reader.start();
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        long end = endPosition();
        if (end > 0 && basePosition >= end) {
            basePosition = 0; // start after completion plays again from the start
        }
        playing = true;
        clockStart = SystemClock.elapsedRealtime();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        basePosition = getCurrentPosition();
        playing = false;
        buffering = false;
        handler.removeCallbacks(tick);
    }

    @Override
    public void seekTo(long msec) {
        basePosition = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        clockStart = SystemClock.elapsedRealtime();
        if (reader != null) {
            reader.allowedBytes = toBytes(basePosition + READ_AHEAD_MS);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing || buffering) {
            return basePosition;
        }
        return basePosition + SystemClock.elapsedRealtime() - clockStart;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void release() {
        if (reader != null) {
            reader.cancelled = true;
            reader.interrupt();
            reader = null;
        }
        handler.removeCallbacks(tick);
        prepared = false;
        playing = false;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    private static long toBytes(long ms) {
        return ms * BYTES_PER_SECOND / 1000;
    }

    /**
     * Where the stream ends: the duration, or for live the time of all bytes once the server closed.
     */
    private long endPosition() {
        if (duration > 0) {
            return duration;
        }
        return reader != null && reader.ended ? reader.bytesRead * 1000 / BYTES_PER_SECOND : 0;
    }

    /**
     * Runs while playing: completion at the end, buffering while the clock is past the bytes read,
     * the read-ahead limit and the buffered percentage.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Reader r = reader;
            if (r == null) {
                return;
            }
            long position = getCurrentPosition();
            long end = endPosition();
            if (end > 0 && position >= end) {
                basePosition = end;
                playing = false;
                buffering = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
                return;
            }
            boolean starved = !r.ended && toBytes(position) > r.bytesRead;
            if (starved != buffering) {
                basePosition = position;
                clockStart = SystemClock.elapsedRealtime();
                buffering = starved;
                if (onInfoListener != null) {
                    onInfoListener.onInfo(IjkMediaPlayer.this,
                            starved ? MEDIA_INFO_BUFFERING_START : MEDIA_INFO_BUFFERING_END, 0);
                }
            }
            r.allowedBytes = toBytes(position + READ_AHEAD_MS);
            if (r.length > 0) {
                int percent = (int) Math.min(100, r.bytesRead * 100 / r.length);
                if (percent != bufferedPercent && onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                }
                bufferedPercent = percent;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Reads the stream on its own thread; what it learns reaches the player on the main Looper.
     */
    private class Reader extends Thread {
        private final String address;
        volatile boolean cancelled;
        volatile boolean ended;
        volatile long bytesRead;
        volatile long length = -1;
        volatile long allowedBytes = toBytes(READ_AHEAD_MS);

        Reader(String address) {
            super("IjkMediaPlayer reader");
            this.address = address;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    postError(status);
                    return;
                }
                length = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[16384];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    boolean first = bytesRead == 0 && n > 0;
                    bytesRead += n;
                    if (first) {
                        postPrepared();
                    }
                    while (!cancelled && bytesRead >= allowedBytes) {
                        Thread.sleep(100);
                    }
                }
                if (bytesRead == 0) {
                    postError(0); // an empty stream
                }
                ended = true;
            } catch (IOException e) {
                postError(0);
            } catch (InterruptedException e) {
                // released
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void postPrepared() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (reader != Reader.this || cancelled) {
                        return;
                    }
                    prepared = true;
                    duration = length > 0 ? length * 1000 / BYTES_PER_SECOND : 0;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                }
            });
        }

        private void postError(final int extra) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (reader != Reader.this || cancelled) {
                        return;
                    }
                    handler.removeCallbacks(tick);
                    playing = false;
                    if (onErrorListener != null) {
                        onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, extra);
                    }
                }
            });
        }
    }
}
