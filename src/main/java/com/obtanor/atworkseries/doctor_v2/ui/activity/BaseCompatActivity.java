package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

/**
 * Base of the app's activities. onCreate loads the database, the current company, the default
 * shared preferences and the tag mappings from the application, so subclasses can read them from
 * their own onCreate on, after calling super.onCreate.
 */
public class BaseCompatActivity extends AppCompatActivity {

    protected AppDatabase database;

    /** The current company (the doctor's practice); null when the app has no database. */
    protected Company company;

    protected SharedPreferences preferences;

    protected TagMapping settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InitializeApp app = InitializeApp.getInstance(this);
        settings = app.getTagMappings();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        database = app.getDatabase();
        // Without a database, company stays null.
        if (database != null) {
            company = database.getCurrentCompany();
        }
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Turns the intent's data URI and extras into fragment arguments; see
     * ActivityScaffold.bundleFromIntent.
     */
    public static Bundle bundleFromIntent(Intent intent) {
        return ActivityScaffold.bundleFromIntent(intent);
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
