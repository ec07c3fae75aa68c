/*
 * Producer and consumer share one monitor, the buffer object itself, which both inner streams
 * lock. Every change to position, count or flags ends with notifyAll so that waiting threads
 * recheck their conditions. Storage comes from a StreamerBytesManager. The write index is derived
 * from the read index plus the byte count, and clear resets both ends so the buffer can be reused.
 */
package com.sollavo.core.player.streamer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

// A ring of bytes between a writing and a reading thread. Reads wait for data (and, at the start, for
// prebufferSize bytes) until the output is closed; writes wait for space when blocking, else fail.
public class CircularByteBuffer {

    /**
     * Obtained through bytesManager.askFor; all capacity arithmetic uses its length.
     */
    private final byte[] _buffer;
    private final boolean _blockingWrite;
    private final int _prebufferSize;

    /**
     * Index of the next byte to read. The write index is not stored; it is computed as
     * (_readPosition + _available) modulo the length.
     */
    private int _readPosition;
    private int _available;
    /**
     * Stays false until _available first reaches _prebufferSize. Reads wait while it is false,
     * unless the output has been closed.
     */
    private boolean _prebuffered;
    private boolean _inputClosed;
    private boolean _outputClosed;

    public InputStream in = new CircularByteBufferInputStream();
    public OutputStream out = new CircularByteBufferOutputStream();

    public CircularByteBuffer(int size, boolean blockingWrite, StreamerBytesManager bytesManager,
                       StreamerBytesManager.BytesName bytesName, int prebufferSize) {
        _buffer = bytesManager.askFor(bytesName, size);
        _blockingWrite = blockingWrite;
        // Capped at the capacity, because a larger threshold could never be reached even by a full
        // buffer and readers would wait forever.
        _prebufferSize = Math.min(prebufferSize, size);
        clear();
    }

    public synchronized void clear() {
        _readPosition = 0;
        _available = 0;
        // A threshold of zero or less means no prebuffering, so reads may start as soon as one
        // byte is present.
        _prebuffered = _prebufferSize <= 0;
        _inputClosed = false;
        _outputClosed = false;
        // Wakes threads blocked in read or write so they see the reset state.
        notifyAll();
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public synchronized int getAvailable() {
        return _available;
    }

    public synchronized int getSpaceLeft() {
        return _buffer.length - _available;
    }

    private void waitForChange() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers further up to see.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting on the buffer");
        }
    }

    private class CircularByteBufferInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff maps the signed byte to 0..255, which keeps -1 free to mean end of
            // stream.
            return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                if (_inputClosed) {
                    throw new IOException("Buffer input is closed");
                }
                // Waits while the buffer is empty or still prebuffering. A closed output ends the
                // wait even below the threshold, so the last bytes can still be drained.
                while (!_outputClosed && (_available == 0 || !_prebuffered)) {
                    waitForChange();
                }
                // Only reachable with the output closed, where an empty buffer means end of
                // stream.
                if (_available == 0) {
                    return -1;
                }
                int count = Math.min(len, _available);
                // Example with length 8, _readPosition 6, _available 5 and len 10: count is 5, the
                // first 2 bytes come from 6..7 and the other 3 from 0..2, and _readPosition
                // becomes (6+5)%8 = 3.
                int first = Math.min(count, _buffer.length - _readPosition);
                System.arraycopy(_buffer, _readPosition, bytes, off, first);
                System.arraycopy(_buffer, 0, bytes, off + first, count - first);
                _readPosition = (_readPosition + count) % _buffer.length;
                _available -= count;
                // Reading frees space, which lets a writer blocked on a full buffer continue.
                CircularByteBuffer.this.notifyAll();
                return count;
            }
        }

        @Override
        public int available() {
            return getAvailable();
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                _inputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    }

    private class CircularByteBufferOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                // Loops until every byte is copied, so a blocking write may fill the buffer
                // several times while the reader drains it. A non-blocking write that runs out of
                // space throws after part of the data has already been stored.
                while (len > 0) {
                    if (_outputClosed) {
                        throw new IOException("Buffer output is closed");
                    }
                    if (_inputClosed) {
                        throw new IOException("Buffer input is closed");
                    }
                    int space = _buffer.length - _available;
                    if (space == 0) {
                        if (!_blockingWrite) {
                            throw new IOException("Buffer is full");
                        }
                        waitForChange();
                        continue;
                    }
                    int count = Math.min(len, space);
                    // Example with length 8, _readPosition 3, _available 4 and len 4: writing
                    // starts at (3+4)%8 = 7, 1 byte goes to 7 and 3 bytes to 0..2, and _available
                    // becomes 8.
                    int writePosition = (_readPosition + _available) % _buffer.length;
                    int first = Math.min(count, _buffer.length - writePosition);
                    System.arraycopy(bytes, off, _buffer, writePosition, first);
                    System.arraycopy(bytes, off + first, _buffer, 0, count - first);
                    _available += count;
                    off += count;
                    len -= count;
                    // Once set, _prebuffered stays true until clear, even if reads later drain the
                    // buffer below the threshold.
                    if (_available >= _prebufferSize) {
                        _prebuffered = true;
                    }
                    CircularByteBuffer.this.notifyAll();
                }
            }
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                // After this, readers drain whatever is left and then get -1, and further writes
                // throw.
                _outputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    }
}
