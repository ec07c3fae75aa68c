/*
 * Shows the error container of the connection-problem layout. Its retry button starts
 * SplashActivity and finishes this screen, so this screen is no longer on the back stack.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bralevio.v2.rc.R;

public class ConnectionProblemActivity extends TrackableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connection_problem);
        findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.errorContainerRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConnectionProblemActivity.this, SplashActivity.class));
                finish();
            }
        });
    }
}
