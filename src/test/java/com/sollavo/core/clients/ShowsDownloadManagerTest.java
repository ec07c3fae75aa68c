/*
 * Runs ShowsDownloadManager against a local HTTP server that serves 100000 known bytes at
 * /show.mp3 and a 404 for any other path, while a receiver collects each DOWNLOAD_STATUS_CHANGED
 * broadcast. A failed download must end with status 0 and a message. A good one must end with a
 * progress broadcast of 1.0 for the show's identifier, then status 2, and a file named by that
 * identifier holding the served bytes. Status 1 counts as still running.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sollavo.core.models.ShowModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShowsDownloadManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] audio = new byte[100000];
    private final ArrayList<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A manager made in an earlier test keeps that test's application
        Field instance = ShowsDownloadManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Casting i to byte gives a pattern that repeats every 256 bytes, so a file cut short or
        // shifted fails the array comparison.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which show() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/show.mp3");
                // The 404 goes out with length -1, meaning no body; the found file declares its
                // full 100000-byte length.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? audio.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(audio);
                }
                out.close();
            }
        });
        server.start();
        // Broadcasts reach this receiver as the main looper is idled, which lastStatus does on
        // each pass.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ShowModel show(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new ShowModel(new JSONObject().put("name", "Past Show").put("streamUrl", url));
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks, until
     * the latest broadcast has a status other than 1. It returns the last status either way, so a
     * timeout gives 1 and fails the caller's assertion; with no broadcast at all the final read
     * throws.
     */
    private int lastStatus() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra(ShowsDownloadManager.STATUS_KEY, -1) != 1) {
                break;
            }
            Thread.sleep(20);
        }
        return broadcasts.get(broadcasts.size() - 1).getIntExtra(ShowsDownloadManager.STATUS_KEY, -1);
    }

    @Test
    public void downloadWritesTheAudioAndBroadcastsProgressElseTheError() throws Exception {
        ShowsDownloadManager manager = ShowsDownloadManager.getInstance(context);
        ShowModel missing = show("/missing.mp3");
        manager.download(missing);
        assertEquals(0, lastStatus());
        assertEquals(0, manager.getStatus(missing));
        // The failure text comes under the literal key MESSAGE_KEY.
        assertNotNull(broadcasts.get(broadcasts.size() - 1).getStringExtra("MESSAGE_KEY"));

        ShowModel show = show("/show.mp3");
        manager.download(show);
        assertEquals(2, lastStatus());
        assertEquals(2, manager.getStatus(show));
        // The broadcast just before the final status is the last progress, and it must report the
        // whole file.
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(1, progress.getIntExtra(ShowsDownloadManager.STATUS_KEY, -1));
        assertEquals(manager.identifier(show), progress.getLongExtra(ShowsDownloadManager.ID_KEY, 0));
        assertEquals(1.0f, progress.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0), 0.001f);
        File file = new File(new File(context.getFilesDir(), "shows"), String.valueOf(manager.identifier(show)));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }
}
