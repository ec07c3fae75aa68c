/*
 * Serves a master playlist, a chunklist and two audio segments from a local HTTP server, then
 * reads the stream that IncrementalHlsReadThread prepares until it ends. The reader must follow
 * the master playlist to the chunklist and fetch each segment by a path relative to the chunklist.
 * It must also drop the ID3 tag at the start of the second segment and pass the audio bytes
 * through in order.
 */
package com.sollavo.core.player.streamer;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// The decoder library is not here: instrumenting its package makes its native calls do nothing.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralevio.rc.lib")
public class IncrementalHlsReadThreadTest {

    /**
     * Response bodies keyed by request path; the handler looks them up on each request, so files
     * added after serve() are still served.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private HttpServer server;

    /**
     * Binds to a free loopback port, answers each path with its body or with a 404 and no body,
     * and returns the base URL.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Interrupts the reading task if it is still waiting, then stops the server at once.
        executor.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Fills count bytes counting up from the given start; the cast keeps the low 8 bits, so
     * bytes(7, 400) runs 7 to 255 and then goes on from 0.
     */
    private static byte[] bytes(int from, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (from + i);
        }
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void readsSegmentsBesideTheirChunklistWithoutTheirId3Tag() throws Exception {
        String base = serve();
        files.put("/radio/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=32000\nlow/chunklist.m3u8\n").getBytes("UTF-8"));
        files.put("/radio/low/chunklist.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXTINF:2.0,\nseg0.aac\n#EXTINF:2.0,\nseg1.aac\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        byte[] audio0 = bytes(1, 300);
        byte[] audio1 = bytes(7, 400);
        files.put("/radio/low/seg0.aac", audio0);
        // an ID3 v2.3 tag of 200 bytes: its size is synchsafe, 0x00 0x00 0x01 0x48
        byte[] header = {'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0x48};
        // Size bytes carry 7 bits each, so 0x01 and 0x48 give 128 + 72 = 200 bytes after the
        // 10-byte header; the reader has to skip 210 bytes before audio1.
        files.put("/radio/low/seg1.aac", join(header, new byte[200], audio1));

        // as the launcher starts it, from the wrapper's offset 0
        final InputStream in = new IncrementalHlsReadThread(new Streamer(), base + "/radio/master.m3u8",
                StreamingConsts.StreamType.HLS, 0).prepareStream();
        // Reads on the executor until -1, so a stream that never ends fails the 10-second get
        // instead of hanging the test.
        byte[] read = executor.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1000];
                int count;
                while ((count = in.read(chunk, 0, chunk.length)) != -1) {
                    out.write(chunk, 0, count);
                }
                return out.toByteArray();
            }
        }).get(10, TimeUnit.SECONDS);
        // The two segments must come out back to back, with none of the tag's bytes between them.
        assertArrayEquals(join(audio0, audio1), read);
    }
}
