package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.lorrino.server.LorrinoServer;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

// The start: the stand-in servers, then the activity the manifest names MAIN/LAUNCHER, followed until the main screen shows.
// `mvn -B test -Dtest=AppStartTest#start` prints the main screen's text and writes it to target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private LorrinoServer lorrino;

    @Before
    public void startServers() throws Exception {
        System.setProperty("sollavo.station.url", StationServer.start(0));
        lorrino = LorrinoServer.start();
        System.setProperty("lorrino.baseUrl", lorrino.baseUrl());
        Field instance = SollavoDataStore.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServers() {
        StationServer.stop();
        lorrino.stop();
    }

    @Test
    public void start() throws Exception {
        Activity main = follow(launch(), TabsBaseActivity.class);
        final RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recyclerView);
        waitFor(main, new Check() {
            @Override public boolean done() { return tiles != null && tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 1; }
        });
        final String liveShow = SollavoDataStore.getInstance().getCurrentShow().getName();
        StringBuilder text = new StringBuilder();
        collectText(main.getWindow().getDecorView(), text);
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + text);
        screenshot(main, "target/start.png");

        assertTrue(text.toString(), text.toString().contains("Home"));
        assertTrue(text.toString(), text.toString().contains(liveShow));
    }

    @Test
    public void withTheStationDownTheConnectionProblemScreenShowsAndItsRetryStartsOver() throws Exception {
        String url = StationServer.baseUrl();
        StationServer.stop();
        Activity problem = follow(launch(), ConnectionProblemActivity.class);

        StationServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        problem.findViewById(R.id.errorContainerRetryButton).performClick();
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(problem).peekNextStartedActivity().getComponent().getClassName());
        follow(problem, TabsBaseActivity.class);
    }

    private static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Starts each activity the current one starts, until one of the wanted class is up
    private static Activity follow(Activity current, Class<? extends Activity> wanted) throws InterruptedException {
        for (int i = 0; i < 1000 && !wanted.isInstance(current); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = start(next);
            } else {
                Thread.sleep(10);
            }
        }
        assertEquals(wanted, current.getClass());
        return current;
    }

    interface Check {
        boolean done();
    }

    private static void waitFor(Activity activity, Check check) throws InterruptedException {
        for (int i = 0; i < 1000 && !check.done(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(check.done());
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
