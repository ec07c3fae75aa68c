/*
 * Exercises the blocking hand-off between the buffer's output and input streams. The side that
 * must wait runs on a background thread, and the test checks after a short pause that it is still
 * stuck. A read must wait until the prebuffer amount has been written, and it must end with -1
 * once the writer closes. A write into a full buffer must wait until a read frees room.
 */
package com.sollavo.core.player.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class CircularByteBufferTest {

    /**
     * One thread runs every background task in turn, so a task submitted while an earlier one is
     * still blocked would queue behind it and also look blocked.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Future<Integer> readLater(final InputStream in, final byte[] into) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return in.read(into, 0, into.length);
            }
        });
    }

    /**
     * Reports whether the task is still unfinished after 200 ms; a task that failed makes get
     * throw instead of returning.
     */
    private static boolean blocks(Future<?> future) throws Exception {
        try {
            future.get(200, TimeUnit.MILLISECONDS);
            return false;
        } catch (TimeoutException e) {
            return true;
        }
    }

    @Test
    public void readWaitsForPrebufferThenEndsAfterClose() throws Exception {
        CircularByteBuffer buffer = new CircularByteBuffer(8, true, new StreamerBytesManager(),
                StreamerBytesManager.BytesName.CIRCULAR_BYTE_BUFFER, 4);
        byte[] read = new byte[8];
        Future<Integer> pending = readLater(buffer.getInputStream(), read);
        buffer.getOutputStream().write(new byte[]{1, 2, 3});
        // Three bytes are below the prebuffer of 4 given to the constructor, so the read must
        // still be waiting.
        assertTrue(blocks(pending));
        buffer.getOutputStream().write(new byte[]{4});
        assertEquals(4, (int) pending.get(1, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOf(read, 4));

        pending = readLater(buffer.getInputStream(), read);
        assertTrue(blocks(pending));
        buffer.getOutputStream().close();
        assertEquals(-1, (int) pending.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void writeWaitsForSpaceAcrossTheWrap() throws Exception {
        final CircularByteBuffer buffer = new CircularByteBuffer(4, true, new StreamerBytesManager(),
                StreamerBytesManager.BytesName.HLS_BYTE_BUFFER, 0);
        buffer.out.write(new byte[]{1, 2, 3});
        Future<?> writing = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                buffer.out.write(new byte[]{4, 5, 6});
                return null;
            }
        });
        assertTrue(blocks(writing));
        // With capacity 4 and 3 bytes already in, the waiting writer has put in one byte and still
        // holds the other two.
        assertEquals(0, buffer.getSpaceLeft());

        byte[] read = new byte[2];
        assertEquals(2, buffer.in.read(read, 0, 2));
        writing.get(1, TimeUnit.SECONDS);
        byte[] rest = new byte[4];
        // The two bytes read freed the room that 5 and 6 needed, so the buffer ends up holding 3
        // and 4 followed by the wrapped 5 and 6.
        assertEquals(4, buffer.in.read(rest, 0, 4));
        assertArrayEquals(new byte[]{3, 4, 5, 6}, rest);
    }
}
