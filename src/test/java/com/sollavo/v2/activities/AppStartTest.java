package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start: the stand-in servers, then the activity the manifest names MAIN/LAUNCHER, followed until the main screen shows.
// `mvn -B test -Dtest=AppStartTest#start` prints the main screen's text and writes it to target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        AppTesting.stopServers();
    }

    @Test
    public void start() throws Exception {
        Activity main = follow(launch(), TabsBaseActivity.class);
        final RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Waits until the list has more than one item, so the printed text and picture include
        // loaded tiles.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 1; }
        });
        String text = text(main.getWindow().getDecorView());
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + text);
        screenshot(main, "target/start.png");

        assertTrue(text, text.contains("Home"));
        // The current show's name, read from the data store, must appear on screen.
        assertTrue(text, text.contains(SollavoDataStore.getInstance().getCurrentShow().getName()));
    }

    @Test
    public void withTheStationDownTheConnectionProblemScreenShowsAndItsRetryStartsOver() throws Exception {
        String url = StationServer.baseUrl();
        StationServer.stop();
        Activity problem = follow(launch(), ConnectionProblemActivity.class);

        // Same port, taken from the digits after the URL's last colon, because the app's setting
        // still points there.
        StationServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        problem.findViewById(R.id.errorContainerRetryButton).performClick();
        // peek leaves the intent queued, so follow still starts the splash screen and goes on from
        // it.
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(problem).peekNextStartedActivity().getComponent().getClassName());
        follow(problem, TabsBaseActivity.class);
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; in native graphics mode, drawing
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality argument has no effect; finally closes the file even
            // if compression fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
