/*
 * Plain reader variant that opens the constructor's URL, local path or HTTP, through openStream,
 * and reports a duration of 0.
 */
package com.sollavo.core.player.streamer;

import java.io.IOException;
import java.io.InputStream;

public class IncrementalHttpReadThread extends IncrementalHttpInputStreamThread {

    protected IncrementalHttpReadThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType) {
        super(streamer, streamURL, streamType);
    }

    @Override
    protected InputStream prepareStream() throws IOException {
        return openStream(_streamURL);
    }

    @Override
    public float getDuration() {
        return 0.0f;
    }

}
