/*
 * Starts one playback session: unless a launch is already running, it waits for the previous
 * session through waitForPrevious, queues an IncrementalPlayThread, then picks a reader by stream
 * type (HLS, or MP3 and AAC) and queues it. The launching flag is set while this runs and cleared
 * after the readers are queued or an error is reported.
 */
package com.sollavo.core.player.streamer;

import com.sollavo.core.utils.Logger;

public class LauncherThread implements Runnable {
    private Streamer _streamer;
    private String _url;
    private StreamingConsts.StreamType _streamType;
    public IncrementalHttpInputStreamThread readThread;
    /**
     * Used only by the HLS reader.
     */
    private final float _secondsOffset;

    public LauncherThread(Streamer streamer, String url, StreamingConsts.StreamType streamType, float secondsOffset) {
        _streamer = streamer;
        _url = url;
        _streamType = streamType;
        readThread = null;
        _secondsOffset = secondsOffset;
    }

    @Override
    public void run() {
        try {
            if (_streamer.launching) {
                return;
            }
            _streamer.launching = true;

            Logger.logV("LauncherThread trying to play URL: " + _url);

            if (!_streamer.waitForPrevious()) {
                return;
            }

            // The play thread's constructor runs here, before the reader is queued, so cbbOut
            // exists by the time the reader writes.
            _streamer.incrementalPlayThreadPool.execute(new IncrementalPlayThread(_streamer));

            if (_streamType == StreamingConsts.StreamType.HLS)
            {
                readThread = new IncrementalHlsReadThread(_streamer, _url, _streamType, _secondsOffset);
            }
            else if (_streamType == StreamingConsts.StreamType.MP3 || _streamType == StreamingConsts.StreamType.AAC)
            {
                readThread = new IncrementalHttpReadThread(_streamer, _url, _streamType);
            }

            _streamer.incrementalReadThreadPool.execute(readThread);
        } catch (Exception e) {
            Logger.logE("LT: Failed", e);
        // Launch failures are reported as non-fatal CODE_PLAYER_START errors.
        ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_START,
                -1, null, e, null, null);
        _streamer.onError(errorInfo);
    }

    _streamer.launching =false;
}
}
