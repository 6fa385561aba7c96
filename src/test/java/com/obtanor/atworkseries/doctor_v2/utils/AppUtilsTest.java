/*
 * Tests AppUtils' feature gate and its company-based date, time and currency formats under
 * Robolectric. setUp resets the app through newProcess, clears TestPurchases, takes the
 * application's database and fixes one date, 5 March 2024 at 14:05:09. The gate test changes the
 * paid state by querying purchases with a new BillingManager, and the format tests save a locale
 * and currency into the current company through companyWith and read the company back before
 * formatting.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Locales;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.ui.activity.Up;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The feature gate and the company's date and money formats. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private AppDatabase db;
    private Date date;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        TestPurchases.clear();
        // The app's own database, so companyWith edits the company that AppUtils reads.
        db = InitializeApp.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
        Calendar calendar = Calendar.getInstance();
        // Seconds are set to 9 so the SQL format must show them. The afternoon hour gives 14 in
        // 24-hour form and 02 PM in 12-hour form.
        calendar.set(2024, Calendar.MARCH, 5, 14, 5, 9);
        date = calendar.getTime();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    @Test
    public void featureGateRunsTheActionOnlyWhenPaid() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set before setup so the AlertDialog can be built on a plain
        // AppCompatActivity.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // One-element array so the anonymous action can count its runs.
        int[] runs = {0};
        AppPrefs.KeyedAction action = new AppPrefs.KeyedAction() {
            @Override
            public String getKey() {
                return "export";
            }

            @Override
            public void execute() {
                runs[0]++;
            }
        };

        AppUtils.showFeatureGate(activity, "Export", action);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals(activity.getString(R.string.msg_feature_requires_upgrade),
                ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
        // Unpaid, the positive button starts Up and the action is not run.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals(Up.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, runs[0]);

        for (String[] purchase : new String[][]{{"inapp", BillingManager.oneTimeSku}, {"subs", BillingManager.yearlySku}}) {
            TestPurchases.clear();
            TestPurchases.own(purchase[0], purchase[1]);
            // Querying purchases stores the paid state; each of the two purchase kinds then lets
            // showFeatureGate run the action with no dialog, which brings runs to 2.
            new BillingManager(activity, null).queryPurchases();
            // The dialog record is cleared so the null check sees only dialogs shown in this pass.
            ShadowDialog.reset();
            AppUtils.showFeatureGate(activity, "Export", action);
            assertNull(purchase[1], ShadowDialog.getLatestDialog());
        }
        assertEquals(2, runs[0]);

        TestPurchases.clear();
        new BillingManager(activity, null).queryPurchases();
        AppUtils.showFeatureGate(activity, "Export", action);
        assertEquals("a lapsed purchase closes the gate again", 2, runs[0]);
    }

    @Test
    public void datesAndTimesFollowTheCompanyLocaleAndTimeSetting() {
        assertEquals("2024-03-05 14:05:09", AppUtils.formatDateTimeSql(date));

        Company company = companyWith(Locale.US, null);
        assertEquals("3/5/24", AppUtils.formatDateShort(company, date));
        // With no time setting saved, US locale gives a 12-hour time; the narrow no-break space
        // some locale data puts before PM is turned into a plain space.
        assertEquals("02:05 PM", AppUtils.formatTime(company, date).replace('\u202f', ' '));

        // The 24-hour setting is saved as a company pref before the company is read again, so the
        // German time shows 14:05.
        db.setCompanyPref(company.getId(), "tf", "24");
        company = companyWith(Locale.GERMANY, null);
        assertEquals("05.03.24", AppUtils.formatDateShort(company, date));
        assertEquals("14:05", AppUtils.formatTime(company, date));
    }

    @Test
    public void moneyFollowsTheCompanyCurrencyAndFractionDigits() {
        // The company's currency, EUR, is used with the US number format; with none saved, Germany
        // gives euros in German format.
        assertEquals("€1,234.50", AppUtils.formatCurrency(companyWith(Locale.US, "EUR"), 1234.5));
        assertEquals("1.234,50 €", AppUtils.formatCurrency(companyWith(Locale.GERMANY, null), 1234.5)
                .replace('\u00a0', ' '));
        // Yen has no fraction digits, so 1234.6 rounds to 1,235 and no decimal point appears.
        String yen = AppUtils.formatCurrency(companyWith(Locale.JAPAN, null), 1234.6);
        assertTrue(yen, yen.endsWith("1,235"));
        assertFalse(yen, yen.contains("."));
    }

    /** The current company after its locale and currency were saved as the settings screens save them. */
    private Company companyWith(Locale locale, String currency) {
        // Saves the locale id and currency into the current company's row, then reads the company
        // again so the returned object holds the new values.
        long id = db.getCurrentCompany().getId();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("co_locale", Locales.getId2(locale));
        values.put("co_currency", currency);
        db.updateCompany(id, values);
        return db.getCurrentCompany();
    }
}
