package com.obtanor.atworkseries.doctor_v2.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitCalendarImportActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsAccountSyncActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Nothing in the app starts these two screens yet; started directly, each opens and shows itself. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {

    @Before
    public void firstRunDone() {
        AppTestSupport.newProcess();
        AppTestSupport.dashboardAfterFirstRun();
    }

    @Test
    public void accountSyncScreenOpensWithoutAnAccount() {
        Activity sync = AppTestSupport.start(SettingsAccountSyncActivity.class, new Intent());
        assertFalse(sync.isFinishing());
        assertEquals(sync.getString(R.string.title_settings),
                String.valueOf(((AppCompatActivity) sync).getSupportActionBar().getTitle()));
        assertNotNull(sync.findViewById(R.id.pref_sync_now));
        // The Account row's check, on the main thread: with no Play services on this machine it
        // offers to get them, which needs the manifest's Play services version.
        com.obtanor.atworkseries.doctor_v2.sync.AccountChooser.create(sync).checkAndStart();
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void calendarImportScreenOpens() {
        Activity calendar = AppTestSupport.start(VisitCalendarImportActivity.class, new Intent());
        assertFalse(calendar.isFinishing());
        assertEquals(calendar.getString(R.string.title_import_from_calendar),
                String.valueOf(((AppCompatActivity) calendar).getSupportActionBar().getTitle()));
    }
}
