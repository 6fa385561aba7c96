package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

/**
 * Screen started by the Android launcher. <br>
 * Runs the {@link InitializeApp} setup, then forwards the user to the
 * first-steps screen or the dashboard once initialization completes.
 */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Navigation waits for this callback, so neither screen opens before initialization
		// completes.
		InitializeApp.getInstance(this).initAsync(new InitializeApp.OnInitListener() {
			@Override
			public void onInitialized() {
				// The reminder setting alone picks the destination: while it is off the
				// first-steps screen opens, otherwise the dashboard.
				if (!AppPrefs.isReminderEnabled(MainActivity.this)) {
                    ActivityNavigator.openFirstSteps(MainActivity.this);
				} else {
					ActivityNavigator.openDashboard(MainActivity.this);
				}
			}
		});
	}
}
