/*
 * Base for the app's screens. Each onStart reports a session start and notifies the application,
 * the int form of setContentView wires the layout's toolbar in as the action bar, and the options
 * menu gains sleep timer and alarm entries. Subclasses adjust this through getNavigationResId and
 * shouldInflateMenu, which are read during setContentView and menu creation.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.bralevio.v2.rc.R;

public class TrackableActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, so returning from another
        // screen reports startSession once more.
        AnalyticsHelper.onStartSession(this);
        ((SollavoApplication) getApplication()).activityStarted();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only setContentView(int) calls the hook, so a screen set up with a View gets no toolbar
        // wiring from here.
        onContentViewSet();
    }

    // The layout is in place: hooks the toolbar up as the action bar
    protected void onContentViewSet() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            int navigationResId = getNavigationResId();
            // When this returns 0, the toolbar gets neither an icon nor a click listener.
            if (navigationResId != 0) {
                toolbar.setNavigationIcon(navigationResId);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    // The toolbar's navigation icon, 0 for none
    protected int getNavigationResId() {
        return R.drawable.abc_ic_ab_back_material;
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    // Whether the screen shows the sleep timer and alarm items in its menu
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            // The items are built in code with translated titles rather than inflated from a menu
            // resource, and their ids are the ones onOptionsItemSelected checks.
            menu.add(Menu.NONE, R.id.action_sleep_timer, Menu.NONE, LocaleUtils.getInstance().getString(R.string.sleep_timer_title));
            menu.add(Menu.NONE, R.id.action_alarm_settings, Menu.NONE, LocaleUtils.getInstance().getString(R.string.alarm_settings_title));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for the two items keeps super from handling them; any other item goes to
        // super.
        if (item.getItemId() == R.id.action_sleep_timer) {
            startActivity(new Intent(this, SleepTimerActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_alarm_settings) {
            startActivity(new Intent(this, AlarmSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
