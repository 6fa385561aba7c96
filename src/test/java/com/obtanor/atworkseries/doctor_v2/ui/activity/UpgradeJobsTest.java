/*
 * Checks the upgrade screen, the feature gate shown by backup and patient export, and the paid
 * state BillingManager derives from the purchases TestPurchases reports. Tests reach the settings
 * screens through the dashboard drawer and open each sub-screen by clicking a preference and
 * following the started activity. TestPurchases is cleared before and after every test, so
 * purchases owned in one test are never seen by the next.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.click;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.clickText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.dashboardAfterFirstRun;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.drawer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.findText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.follow;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.newProcess;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.settle;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.shownDialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upgrade screen, the feature gate and the paid state BillingManager stores from the billing
 * client's purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {

    @Before
    public void newInstall() {
        newProcess();
        TestPurchases.clear();
    }

    @After
    public void nothingOwned() {
        TestPurchases.clear();
    }

    @Test
    public void upgradeScreenShowsFreeAndFullTabsAndStaysUnpaid() {
        Activity settings = settings(dashboardAfterFirstRun());
        // Without a purchase the settings screen shows the ad layout.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lyt_admob).getVisibility());
        click(settings, R.id.pref_about_upgrade);
        Activity up = follow(settings);
        assertTrue(up instanceof Up);
        View window = up.getWindow().getDecorView();
        assertNotNull(findText(window, up.getString(R.string.title_free_version)));
        assertNotNull(findText(window, up.getString(R.string.title_full_version)));

        // Tapping the one-time purchase button neither closes the upgrade screen nor changes the
        // blocked state.
        up.findViewById(R.id.btn_onetime).performClick();
        settle();
        assertFalse(up.isFinishing());
        assertTrue(AppPrefs.isAccessBlocked(up));
    }

    @Test
    public void gatedFeaturesShowTheGateAndDoNotRun() {
        Activity settings = settings(dashboardAfterFirstRun());
        click(settings, R.id.pref_data_backup_restore);
        Activity backup = follow(settings);
        click(backup, R.id.pref_data_backup);
        assertGate(backup);
        // While the gate is shown, none of the backup choices appear in the dialog.
        assertNull("no backup choices", findText(shownDialogView(), backup.getString(R.string.title_backup_database_only)));
        // The gate's upgrade button starts the Up activity.
        clickText(shownDialogView(), backup.getString(R.string.title_upgrade));
        assertEquals(Up.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());

        click(settings, R.id.pref_data_import_export);
        Activity importExport = follow(settings);
        click(importExport, R.id.pref_data_export_patients);
        assertGate(importExport);
    }

    @Test
    public void aOneTimePurchaseStoredByQueryPurchasesOpensTheGatesAndHidesAds() {
        // The purchase is owned before the dashboard starts, so the paid state is stored while the
        // app starts and the settings screen already hides the ads and the upgrade entry.
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        Activity settings = settings(dashboardAfterFirstRun());
        assertTrue(AppPrefs.checkAccountKey(settings));
        assertEquals(View.GONE, settings.findViewById(R.id.lyt_admob).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.pref_about_upgrade).getVisibility());

        click(settings, R.id.pref_data_import_export);
        Activity importExport = follow(settings);
        click(importExport, R.id.pref_data_export_patients);
        // With access paid, export goes on to its confirmation prompt instead of the gate.
        assertNotNull(findText(shownDialogView(), importExport.getString(R.string.msg_are_you_sure)));
    }

    /** Subscription, one-time purchase and none: what queryPurchases stores, and that it tells its listener. */
    @Test
    public void queryPurchasesStoresThePaidStateAndTellsItsListener() {
        // A one-element array so the anonymous listener can count calls to onPurchasesChecked.
        final int[] checked = {0};
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), new BillingManager.PurchaseListener() {
            @Override
            public void onBillingDisconnected() {
            }

            @Override
            public void onPurchasesChecked() {
                checked[0]++;
            }
        });
        TestPurchases.own("subs", BillingManager.yearlySku);
        manager.queryPurchases();
        // A yearly subscription sets the license key but not the account key, which the one-time
        // purchase sets.
        assertTrue(AppPrefs.checkLicenseKey(RuntimeEnvironment.getApplication()));
        assertFalse(AppPrefs.checkAccountKey(RuntimeEnvironment.getApplication()));
        assertEquals(1, checked[0]);

        TestPurchases.clear();
        manager.queryPurchases();
        // With no purchases left the app is back to blocked, and the listener has now been told
        // twice, once per query.
        assertTrue(AppPrefs.isAccessBlocked(RuntimeEnvironment.getApplication()));
        assertEquals(2, checked[0]);
    }

    // --- steps ---

    private static Activity settings(Activity dashboard) {
        drawer(dashboard, R.id.menu_drawer_settings);
        return follow(dashboard);
    }

    private static void assertGate(Activity screen) {
        // Fails with a description of the screen unless the shown dialog holds the
        // upgrade-required message.
        assertNotNull(AppTestSupport.describe(screen),
                findText(shownDialogView(), screen.getString(R.string.msg_feature_requires_upgrade)));
    }
}
