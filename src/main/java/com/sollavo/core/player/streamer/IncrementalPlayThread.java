/*
 * Playback side of the streamer: it pulls decoded PCM from the Streamer's circular buffer in
 * minBufferSize chunks, writes each chunk to the AudioTrack, and mirrors it to cbbf when that is
 * set. It waits until the read thread has set minBufferSize, and ends on stopped, on a negative
 * read (calling onCompletion) or on an exception. In each of these cases it then sets
 * audioTrackWriteDone and clears the AudioTrack, which is the flag the read thread polls to stop.
 */
package com.sollavo.core.player.streamer;

import com.sollavo.core.utils.Logger;

/**
 * Incremental player thread
 */
public class IncrementalPlayThread implements Runnable {

    private Streamer _streamer;

    public IncrementalPlayThread(Streamer streamer) {
        _streamer = streamer;

        // The 1,000,000-byte buffer is created once per Streamer and cleared on reuse; cbbIn and
        // cbbOut are set here so that both are ready before the read thread writes.
        if (streamer.cbb == null) {
            streamer.cbb = new CircularByteBuffer(1000000, true, streamer.bytesManager, StreamerBytesManager.BytesName.CIRCULAR_BYTE_BUFFER, 250000);
        } else {
            streamer.cbb.clear();
        }

        streamer.cbbIn = streamer.cbb.getInputStream();
        streamer.cbbOut = streamer.cbb.getOutputStream();
    }

    @Override
    public void run() {
        int requested, read;
        int total;
        byte[] buffer;

        try {
            buffer = null;
            total = 0;
            while (!_streamer.stopped) {
                if (buffer == null) {
                    // minBufferSize stays at zero or less until the read thread has created the
                    // AudioTrack, so this polls every 200 ms.
                    if (_streamer.minBufferSize <= 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    buffer = new byte[_streamer.minBufferSize];
                }

                requested = 0;
                read = 0;
                // Fills the whole chunk unless a read returns 0 or less first, in which case only
                // the bytes gathered so far are played.
                while (requested < buffer.length) {
                    read = _streamer.cbbIn.read(buffer, requested, (buffer.length - requested));
                    if (read <= 0) {
                        break;
                    }
                    requested += read;
                }
                // Only when any data to playback
                if (requested > 0) {
                    if (_streamer.getAudioTrack() != null) {
                        _streamer.getAudioTrack().write(buffer, 0, requested);
                        if (_streamer.cbbf != null) {
                            _streamer.cbbfOut.write(buffer, 0, requested);
                            _streamer.cbbfOut.flush();
                        }
                        // play is called once, after the first chunk is written, so the track
                        // starts with data already queued.
                        if (total == 0) {
                            _streamer.getAudioTrack().play();
                        }
                    }
                    total += requested;
                    _streamer.anySuccess = true;
                } else {
                    // No more to play
                    if (read < 0) {
                        _streamer.onCompletion();
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logE("IPT: Failed.", e);
            ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1, null, e, null, null);
            _streamer.onError(errorInfo);
        }

        _streamer.audioTrackWriteDone = true;
        _streamer.setAudioTrack(null);
    }
}
