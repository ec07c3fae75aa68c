/*
 * Reads an audio stream from a local file path or an HTTP URL, buffers an initial chunk, finds a
 * frame start for MP3 or AAC (WMA bytes go straight to the decoder), decodes through Native, then
 * creates an AudioTrack from the reported format and keeps decoding PCM into the Streamer's
 * circular buffer. State is shared only through Streamer fields: reading stops a second run from
 * starting, runout marks end of input, cbbOut receives PCM, and audioTrackWriteDone is polled
 * after each slow step so that the end of playback stops this thread. Failure paths in run call
 * Native.free and clear reading, and the finally block closes and nulls the stream. Subclasses
 * supply the input through prepareStream.
 */
package com.sollavo.core.player.streamer;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.bralevio.rc.lib.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class IncrementalHttpInputStreamThread implements Runnable {
    protected Streamer _streamer;
    protected String _streamURL;
    private StreamingConsts.StreamType _streamType;

    protected IncrementalHttpInputStreamThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType) {
        _streamer = streamer;
        _streamURL = streamURL;
        _streamType = streamType;
    }

    /**
     * Any string starting with "/" is opened as a local file; anything else goes over HTTP.
     */
    protected InputStream openStream(String inputStreamURL) throws IOException {
        return inputStreamURL.startsWith("/") ? openLocalStream(inputStreamURL) : openRemoteStream(inputStreamURL);
    }

    private InputStream openLocalStream(String inputStreamURL) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(new File(inputStreamURL)));
    }

    /**
     * Returns a buffered body stream on success. For 403, 404, 429, any other status of 400 or
     * more, or an unknown host, it reports the problem and returns null, which run treats as
     * "already reported" and exits. Other IOExceptions propagate to run's catch.
     */
    protected InputStream openRemoteStream(String inputStreamURL) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        try {
            // A new client is built for each call, with a 10 s connect timeout and a 60 s read
            // timeout.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(inputStreamURL)
                    .header("User-Agent", "SollavoRadio/DR/" + Utils.getVersionName())
                    .build();
            Response response = httpClient.newCall(request).execute();
            int httpStatus = response.code();

            if (httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                // The playback service is stopped only when its shouldStop flag is set; the error
                // below is reported either way.
                if (PlaybackService.getInstance().getShouldStopFlag()){
                    Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_FORBIDDEN. Now should stop the service");
                    PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
                }
                // The response is closed here because its body is never handed out on this path.
                response.close();
                openRemoteStreamError(httpStatus);
            } else if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND) {
                if (PlaybackService.getInstance().getShouldStopFlag()){
                    Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_NOT_FOUND. Now should stop the service");
                    PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
                }
                response.close();
                openRemoteStreamError(httpStatus);
            } else {
                // A 429 is reported through onRedirectError instead of openRemoteStreamError, so
                // no ErrorInfo is posted and Native.free is not called on this path.
                if (httpStatus == 429) {
                    _streamer.onRedirectError();
                    response.close();
                    _streamer.reading = false;
                    return bufferedInputStream;
                } else if (httpStatus >= 400) {
                    if (PlaybackService.getInstance().getShouldStopFlag()) {
                        Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_NOT_FOUND. Now should stop the service");
                        PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
                    }
                    response.close();
                    openRemoteStreamError(httpStatus);
                    return bufferedInputStream;
                }
                // The response is left open; the returned stream owns its body and is closed in
                // run's finally block.
                InputStream inputStream = response.body().byteStream();
                bufferedInputStream = new BufferedInputStream(inputStream);
            }
        } catch (UnknownHostException e) {
            Logger.logE("Unknown host exception");
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                Logger.logE("ERROR: IncrementalHttpInputStreamThread.UnknownHostException. Now should stop the service");
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }
            // -1 is logged in place of an HTTP status, since no response was received.
            openRemoteStreamError(-1);
        }
        return bufferedInputStream;
    }

    /**
     * Frees the native decoder, posts a non-fatal CODE_PLAYER_CREATE error with a fixed user
     * message, and clears reading so a later run can start again.
     */
    private void openRemoteStreamError(int status) {
        Native.free();
        ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                -1, _streamURL, null, "This station is currently not available in your area", null);
        _streamer.onError(errorInfo);
        _streamer.reading = false;
        Logger.logE("IHIST response code: " + status);
    }

    @Override
    public void run() {
        // A run already in progress on the same Streamer makes this call a no-op.
        if (_streamer.reading) {
            return;
        }
        int rc;
        try {
            _streamer.reading = true;
            _streamer.runout = false;
            _streamer.stream = prepareStream();
            // A null stream means opening failed and the error was already reported.
            if (_streamer.stream == null) {
                return;
            }
            // Preload phase: read 1000 bytes at a time until 20000 bytes or end of input. The
            // 25000-byte buffer leaves room for the overshoot, since the last read starts below
            // 20000 and adds at most 1000.
            int numread = 0;
            int len1000 = 1000;
            final byte[] buffer = new byte[25000];
            final int len20000 = 20000;
            do {
                int n = _streamer.stream.read(buffer, numread, len1000);
                if (n <= 0) {
                    _streamer.runout = true;
                    // End of input with no bytes at all is fatal; with some bytes, decoding
                    // proceeds on what was read.
                    if (numread == 0) {
                        Native.free();
                        Logger.logE("IHRT: Failed to read from stream, numread = 0");
                        ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                                -1, _streamURL, null, null, "numread = 0");
                        _streamer.onError(errorInfo);
                        _streamer.reading = false;
                        return;
                    }
                } else {
                    numread += n;
                }
                if (_streamer.audioTrackWriteDone) {
                    Native.free();
                    _streamer.reading = false;
                    return;
                }
                // Progress in percent, 200 bytes per point: 5000 bytes read gives 5000 / 200 = 25.
                _streamer.onBufferingUpdate(numread / (len20000 / 100));
            } while (numread < len20000 && !_streamer.runout);
            if (_streamType != StreamingConsts.StreamType.WMA) {
                // Chooses the decoder type for MP3, otherwise AAC; WMA is set up later from the
                // data itself through begin_wma.
                int type = (_streamType == StreamingConsts.StreamType.MP3 ? 0x00015001 : 0x00015002);
                rc = Native.find_and_begin(type);
                if (rc != 0) {
                    Native.free();
                    Logger.logE("IHRT: Failed to init decoder");
                    ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                            -1, _streamURL, null, null, null);
                    _streamer.onError(errorInfo);
                    _streamer.reading = false;
                    return;
                }
            }
            if (_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
            final byte[] input = new byte[25000];
            // A separate copy is used because the frame search below shifts bytes in place.
            System.arraycopy(buffer, 0, input, 0, numread);
            final byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);
            int inLength = numread;
            int outLength = 0;
            // Starting at -1 makes the first search begin at index 0.
            int next = -1;

            final int len10000 = 10000;
            if (_streamType != StreamingConsts.StreamType.WMA) {
                // Each pass finds the next sync candidate, shifts it to index 0 and tries a
                // decode, until at least 10000 PCM bytes come out or no candidate is left.
                // Example: a candidate at 300 in 20000 bytes leaves inLength 19700 from index 0,
                // and next becomes 0 so a retry searches from index 1.
                do {
                    if (_streamType == StreamingConsts.StreamType.MP3) {
                        next = mp3Boundary(input, next + 1, inLength);
                    } else {
                        next = aacBoundary(input, next + 1, inLength);
                    }
                    if (next >= 0) {
                        if (next > 0) {
                            inLength -= next;
                            System.arraycopy(input, next, input, 0, inLength);
                            next = 0;
                        }
                        outLength = Native.decode2(input, inLength, output, output.length);
                    }
                    if (_streamer.audioTrackWriteDone) {
                        Native.free();
                        _streamer.reading = false;
                        return;
                    }
                } while (outLength < len10000 && next >= 0);
            } else {
                System.arraycopy(buffer, 0, input, 0, numread);
                inLength = numread;
                rc = Native.begin_wma(input, numread);
                if (rc != 0) {
                    Native.free();
                    Logger.logE("IHRT: Failed to init wma decoder");
                    ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                            -1, _streamURL, null, null, null);
                    _streamer.onError(errorInfo);
                    _streamer.reading = false;
                    return;
                }
                outLength = Native.decode_wma(input, inLength, output, output.length);
            }
            // 10000 PCM bytes or fewer from the preload counts as a decode failure, for WMA as
            // well.
            if (outLength <= len10000) {
                Native.free();
                Logger.logE("IHRT: Failed to decode the stream");
                ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                        -1, _streamURL, null, null, null);
                _streamer.onError(errorInfo);
                _streamer.reading = false;
                return;
            }
            // enquire fills info; info[0], info[1] and info[2] are converted through samplerate,
            // channelconfig and format, and info[1] is also used as the channel count.
            int[] info = new int[10];
            Native.enquire(info);
            _streamer.onPrepare();
            if (_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
            // Bytes per second of 16-bit PCM divided by 1024: if samplerate gives 44100 and
            // info[1] is 2, 44100 * 2 * 2 / 1024 = 172.
            _streamer.kPerSecond = (_streamer.samplerate(info[0]) * info[1] * 2) / 1024; // Kb
            // Setting minBufferSize is what lets IncrementalPlayThread leave its 200 ms wait and
            // allocate its buffer.
            _streamer.minBufferSize = AudioTrack.getMinBufferSize(_streamer.samplerate(info[0]), _streamer.channelconfig(info[1]), _streamer.format(info[2]));
            _streamer.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, _streamer.samplerate(info[0]), _streamer.channelconfig(info[1]), _streamer.format(info[2]), _streamer.minBufferSize, AudioTrack.MODE_STREAM));
            if (_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
            // Without cbbOut there is nowhere to write PCM, so the thread ends without reporting
            // an error.
            if (_streamer.cbbOut == null) {
                Native.free();
                _streamer.reading = false;
                return;
            }
            // With playMode 101 and two channels, the PCM is downmixed in place, halving
            // outLength.
            if (_streamer.playMode == 101 && info[1] == 2) {
                outLength = toMono(output, outLength);
            }
            _streamer.cbbOut.write(output, 0, outLength);
            _streamer.cbbOut.flush();
            if (_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
            // input_length_used gives how many input bytes the decoder consumed, so goOn starts
            // from that offset and the unconsumed tail of the preload is still decoded.
            goOn(input, Native.input_length_used(), inLength, _streamType);
            Native.free();
            _streamer.reading = false;
            return;
        } catch (Exception e) {
            Logger.logE("IHRT failed.", e);
            Native.free();

            ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1, _streamURL, e, null, null);
            _streamer.onError(errorInfo);
            _streamer.reading = false;
        } finally {
            // Runs on every exit, early returns included, so the stream is always closed and
            // nulled.
            if (_streamer.stream != null) {
                try {
                    _streamer.stream.close();
                    Logger.logI("IHIST: Stream closed.");
                } catch (IOException e) {
                    Logger.logW("IHIST: Failed closing stream.", e);
                }
                _streamer.stream = null;
            }
        }
    }

    /**
     * Steady-state loop: carry over unconsumed bytes, top input up to at least 10000 bytes with
     * reads of up to 4000, decode, wait until cbb has room, then write. It returns when
     * audioTrackWriteDone is set or cbbOut is gone, and on runout it closes and drops cbbOut.
     */
    private void goOn(byte[] preload, int preloadOffset, int preloadLength, StreamingConsts.StreamType streamType) throws Exception
    {
        int initialLength = 30000; // b
        byte[] input = new byte[initialLength];
        int nLeft = 0;
        byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);
        int outLength;
        int len1000 = 1000;              // b
        int len4000 = 4000;              // b - suppose less than initialLength
        int len10000 = 10000;            // b - suppose less than initialLength
        int from = 0;
        int next;
        while (!_streamer.audioTrackWriteDone) {
            int numread = 0;
            // The first pass starts from the tail of the preload that the decoder did not consume.
            if (preload != null) {
                numread = preloadLength - preloadOffset;
                if (numread > 0) {
                    System.arraycopy(preload, preloadOffset, input, 0, numread);
                }
                preload = null;
            } else if (nLeft > 0) {
                // Bytes left undecoded in the previous pass, starting at the decoder's used
                // offset, are moved to the front.
                System.arraycopy(input, from, input, 0, nLeft);
                numread = nLeft;
                nLeft = 0;
            }
            do {
                // Each read is capped to the room left in the 30000-byte input: with 28000 bytes
                // held, n becomes 2000; when full, n is 0 and no read happens.
                int n = len4000;
                if (numread > input.length - n) {
                    n = input.length - numread;
                }
                if (n > 0) {
                    n = _streamer.stream.read(input, numread, n);
                    if (n <= 0) {
                        _streamer.runout = true;
                    }
                }
                if (n > 0) {
                    numread += n;
                }
                if (_streamer.audioTrackWriteDone) {
                    return;
                }
            } while (numread < len10000 && !_streamer.runout);
            int inLength = numread;
            outLength = -1;
            next = -1;
            if (streamType != StreamingConsts.StreamType.WMA) {
                do {
                    if (streamType == StreamingConsts.StreamType.MP3) {
                        next = mp3Boundary(input, next + 1, inLength);
                    } else {
                        next = aacBoundary(input, next + 1, inLength);
                    }
                    if (next >= 0) {
                        if (next > 0) {
                            inLength -= next;
                            System.arraycopy(input, next, input, 0, inLength);
                            next = 0;
                        }
                        outLength = Native.decode2(input, inLength, output, output.length);
                    } else {
                        // No sync candidate gives outLength 0, which below marks the stream as run
                        // out.
                        outLength = 0;
                    }
                    if (_streamer.audioTrackWriteDone) {
                        Native.free();
                        _streamer.reading = false;
                        return;
                    }
                } while (inLength > len10000 / 2 && outLength < len10000 / 2 && next >= 0);
            } else {
                outLength = Native.decode_wma_more(input, numread, output, output.length);
            }
            int[] info;
            info = new int[10];
            Native.enquire(info);
            if (outLength > 0) {
                // from and nLeft carry the unconsumed tail into the next iteration.
                from = Native.input_length_used();
                nLeft = inLength - from;
                // Clears a runout set by a short read when the decoder made progress and more than
                // 1000 bytes are still waiting, so buffered input is decoded before the stream
                // ends.
                if (from > 0 && nLeft > len1000) {
                    _streamer.runout = false;
                }
                if (_streamer.audioTrackWriteDone) {
                    return;
                }
                boolean written = false;
                do {
                    if (_streamer.cbbOut == null) {
                        return;
                    }
                    // Waits in 50 ms steps until cbb reports room for the whole decoded chunk, so
                    // the write below is issued only once it fits; the check uses the size before
                    // any mono downmix.
                    int inputSpaceLeft = _streamer.cbb.getSpaceLeft();
                    if (inputSpaceLeft >= outLength) {
                        if (_streamer.playMode == 101 && info[1] == 2) {
                            outLength = toMono(output, outLength);
                        }
                        _streamer.cbbOut.write(output, 0, outLength);
                        _streamer.cbbOut.flush();
                        written = true;
                    } else {
                        if (_streamer.audioTrackWriteDone){
                            return;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!written);
            } else {
                // A pass that decodes nothing is treated as the end of the stream.
                _streamer.runout = true;
            }
            if (_streamer.runout) {
                try {
                    if (_streamer.cbbOut != null) {
                        // cbbOut is closed and set to null so no further PCM is written to cbb
                        // from this session.
                        _streamer.cbbOut.close();
                        _streamer.cbbOut = null;
                    }
                } catch (Exception e) {
                    Logger.logW("Failed closing.", e);
                }
                return;
            }
        }
    }

    /**
     * After the first 0xFF at or after from, returns the index just before the next byte whose top
     * three bits are all set, or -1 if none is found before to. For bytes FF FB, it returns the
     * index of FF.
     */
    private static int mp3Boundary(byte[] buffer, int from, int to) {
        int sync, b, i;
        sync = 0;
        for (i = from; i < to; i++) {
            b = buffer[i];
            b = 0x000000FF & b;
            if (sync == 0) {
                if (b == 0x000000FF) {
                    sync = 1;
                }
            } else {
                if ((b & 0x000000E0) == 0x000000E0) {
                    return i - 1;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as mp3Boundary, but the byte after the 0xFF must have its top four bits set: FF F1
     * matches, FF E1 does not.
     */
    private static int aacBoundary(byte[] buffer, int from, int to) {
        int sync, b, i;
        sync = 0;
        for (i = from; i < to; i++) {
            b = buffer[i];
            b = 0x000000FF & b;
            if (sync == 0) {
                if (b == 0x000000FF) {
                    sync = 1;
                }
            } else {
                if ((b & 0x000000F0) == 0x000000F0) {
                    return i - 1;
                }
            }
        }
        return -1;
    }

    /**
     * Averages each little-endian 16-bit left/right pair into one sample, written back in place; a
     * left of 100 and a right of -300 give -100. length is expected to be a whole number of 4-byte
     * frames, and the result is half of it.
     */
    private int toMono(byte[] buffer, int length) {
        int left, right, value;
        int to, i;
        value = 0;
        to = 0;
        for (i = 0; i < length; i += 4) {
            left = buffer[i + 1] << 8 | (0x000000FF & buffer[i]);
            right = buffer[i + 3] << 8 | (0x000000FF & buffer[i + 2]);
            value = (left + right) / 2;
            buffer[to++] = (byte) (0x000000FF & value);
            buffer[to++] = (byte) (value >> 8);
        }
        return to;
    }

    /**
     * Must return the opened input, or null after reporting an error itself, which makes run exit
     * quietly.
     */
    protected abstract InputStream prepareStream() throws IOException;

    public abstract float getDuration();
}
