/*
 * Drives the visit print flow, the print layout editor and the CSV template export through the
 * app's own screens, and checks the HTML page the app loads into a WebView and the files it
 * shares. The WebView shadow named in the class config keeps the last page loaded with a base URL
 * in a static field. setUp clears that field, so each test reads only what its own actions
 * printed. start and restart set the dashboard and database fields that seedVisit and
 * openPrintDialog read, so one of them runs before either helper. Prints are judged by which texts
 * the page contains and in what order, not by a real print job.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.answer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.latestAlert;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.popupChoose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Printing a visit with the note print layout, editing that layout, and the CSV import templates
 * exported and shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintJobsTest.PrintedPage.class)
public class PrintJobsTest {

    /** Keeps the page the app hands to a WebView to print. */
    @Implements(WebView.class)
    public static class PrintedPage extends ShadowWebView {
        /**
         * Static because the framework creates the shadow for each WebView and the test cannot
         * reach that instance. Null means no page has been loaded since setUp.
         */
        static String html;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The superclass runs first so the shadow keeps its usual record of the loaded data;
            // the page is kept only afterwards.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
        }
    }

    /**
     * The dashboard set by start or restart; openPrintDialog navigates from it.
     */
    private Activity dashboard;
    /**
     * Fetched again on every restart, together with the new dashboard.
     */
    private AppDatabase db;

    /**
     * Each test begins with a new process, a new file provider, no owned purchases and no captured
     * page, so an earlier test's print cannot satisfy a later assertion. External storage is
     * marked mounted before any screen opens.
     */
    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        AppTestSupport.freshFileProvider();
        TestPurchases.clear();
        PrintedPage.html = null;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clears purchases again so a purchase owned in one test does not stay for whatever runs
        // next.
        TestPurchases.clear();
    }

    /**
     * Reaches the dashboard through the first run and binds the database to it.
     */
    private void start() {
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        db = AppDatabase.getInstance(dashboard);
    }

    /**
     * Opens the main screen in a new process without going through the first run. Tests call it
     * after changing purchases, so the app starts with the new ownership in place.
     */
    private void restart() {
        AppTestSupport.newProcess();
        dashboard = AppTestSupport.follow(AppTestSupport.start(MainActivity.class, new Intent()));
        db = AppDatabase.getInstance(dashboard);
    }

    /**
     * Seeds a visit for Mia Stone today at hour 23, then writes two note texts into the same
     * record. The print test finds these two texts in the page to check tab order: moving tab 1
     * above tab 0 is expected to put Red tonsils before Sore throat, which ties pr_text1 to the
     * first visit tab and pr_text2 to the second.
     */
    private long seedVisit() {
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, 23);
        long id = AppTestSupport.seedVisit("Mia", "Stone", when, "Check-up");
        ContentValues tabs = new ContentValues();
        tabs.put("_id", id);
        tabs.put("pr_text1", "Sore throat");
        tabs.put("pr_text2", "Red tonsils");
        db.updateProject(tabs);
        return id;
    }

    /** The visit opened from the visits list, its print dialog's tab list. */
    private RecyclerView openPrintDialog() {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        RecyclerView rows = dashboard.findViewById(R.id.list);
        // The test never draws the window, so the list is measured and laid out by hand in a 1000
        // by 4000 box. Without a layout the RecyclerView binds no row views, and the text search
        // would find nothing.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        AppTestSupport.clickText(rows, "Mia Stone");
        Activity visit = AppTestSupport.follow(dashboard);
        shadowOf(visit).clickMenuItem(R.id.menu_print);
        AppTestSupport.settle();
        // The print dialog is the one shown after the menu press. Its tab list gets the same
        // manual layout so that tabRow can find rows in it.
        View dialog = AppTestSupport.shownDialogView();
        assertNotNull("print dialog", dialog);
        RecyclerView tabs = dialog.findViewById(R.id.recycler_view);
        tabs.measure(0, 0);
        tabs.layout(0, 0, 1000, 4000);
        return tabs;
    }

    /**
     * Finds the label with this title and walks up its parents until it reaches a direct child of
     * the list, which is the row view. That row is what a tap on the tab hits. The label must lie
     * inside tabs, because the walk stops only at such a child.
     */
    private static View tabRow(RecyclerView tabs, String title) {
        TextView label = AppTestSupport.findText(tabs, title);
        assertNotNull("tab " + title, label);
        View row = label;
        while (row.getParent() != tabs) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Reads the visit tab names of the current company in their stored order, so the assertions
     * follow whatever names the company has instead of fixed text.
     */
    private static String tabName(int position) {
        return com.obtanor.atworkseries.doctor_v2.model.TabEntry.getVisitTabs(
                AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getCurrentCompany()).get(position).getName();
    }

    /**
     * The first print attempt runs without the one-time purchase: the upgrade message must appear
     * and no page may be loaded. The test then owns the purchase, restarts, drags tab 1 above tab
     * 0 and taps tab 2, which must leave that tab out of the page.
     */
    @Test
    public void visitIsPrintedWithChosenTabsInOrderOnlyPastTheGate() {
        start();
        seedVisit();
        RecyclerView tabs = openPrintDialog();
        tabs.getRootView().findViewById(R.id.btn_print).performClick();
        AppTestSupport.settle();
        assertNotNull(AppTestSupport.findText(AppTestSupport.shownDialogView(), dashboard.getString(R.string.msg_feature_requires_upgrade)));
        assertNull(PrintedPage.html);

        // Ownership is recorded before the restart, so the second attempt passes the gate.
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        restart();
        tabs = openPrintDialog();
        // The names are read before the drag, so first, second and third follow the stored order,
        // not the order on screen after the move.
        String first = tabName(0);
        String second = tabName(1);
        String third = tabName(2);
        // dragged by the handle: the second tab above the first
        ((com.obtanor.atworkseries.doctor_v2.ui.fragment.SwipeDragCallback.ItemMoveListener) tabs.getAdapter()).onItemMove(1, 0);
        tabs.measure(0, 0);
        tabs.layout(0, 0, 1000, 4000);
        tabRow(tabs, third).performClick();
        tabs.getRootView().findViewById(R.id.btn_print).performClick();
        AppTestSupport.settle();
        String page = PrintedPage.html;
        assertNotNull("a page printed", page);
        // indexOf returns -1 when a text is absent, so requiring both values above zero proves
        // both texts were printed. red below sore proves the second tab's text now comes first.
        int sore = page.indexOf("Sore throat");
        int red = page.indexOf("Red tonsils");
        assertTrue(page, sore > 0 && red > 0 && red < sore);
        assertTrue(page, page.contains(first) && page.contains(second));
        // The check looks for the tab's bold heading markup with its trailing space, so the name
        // appearing elsewhere in the page does not fail it.
        assertFalse(page, page.contains("<b>" + third + " </b>"));
        assertTrue(page, page.contains("MIA STONE") || page.contains("Mia Stone"));
    }

    /**
     * Depth-first search for the index-th ColorPickerSwatch under root, counting in child order.
     * seen is a one-element counter shared by every level of the recursion, so the count carries
     * across branches. The post-increment compares the old count before adding one, so index 1
     * returns the second swatch found. Returns null when fewer swatches exist.
     */
    private static com.fourmob.colorpicker.ColorPickerSwatch swatch(View root, int index, int[] seen) {
        if (root instanceof com.fourmob.colorpicker.ColorPickerSwatch && seen[0]++ == index) {
            return (com.fourmob.colorpicker.ColorPickerSwatch) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                com.fourmob.colorpicker.ColorPickerSwatch found = swatch(((ViewGroup) root).getChildAt(i), index, seen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Encodes a blank 8 by 4 PNG as Base64. The test calls this twice and compares the results,
     * relying on the same bitmap compressing to the same bytes. NO_WRAP keeps the string free of
     * line breaks, so it can be matched as one substring of the page's data URI.
     */
    private static String signatureBase64() {
        Bitmap sign = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sign.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The purchase is owned before start, so this test needs no restart. A signature is stored on
     * the company first, so the layout screen has one to preview and the print has one to embed.
     */
    @Test
    public void printLayoutIsEditedAndTheVisitPrintUsesIt() throws Exception {
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        start();
        ContentValues sign = new ContentValues();
        sign.put("co_sign", signatureBase64());
        db.updateCompany(db.getCurrentCompany().getId(), sign);
        seedVisit();
        Activity templates = AppTestSupport.settingsRow(dashboard, R.id.pref_setup_templates);
        AppTestSupport.click(templates, R.id.pref_template_visit);
        Activity layout = AppTestSupport.follow(templates);
        ImageView signature = layout.findViewById(R.id.img_signature);
        assertNotNull("signature preview", signature.getDrawable());

        // logo from the gallery, cropped
        shadowOf(layout.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), AppTestSupport.app("gallery"));
        // A gallery app is registered for the image open-document intent just above, so the logo
        // button has a target. The pick result is then fed back as a file URI pointing at a real
        // 40 by 20 JPEG written into the cache.
        AppTestSupport.click(layout, R.id.btn_company_logo);
        popupChoose("Choose from gallery");
        Intent pick = shadowOf(layout).getNextStartedActivityForResult().intent;
        File picture = new File(layout.getCacheDir(), "logo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(layout).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppTestSupport.settle();
        // The crop screen's result code and intent are handed back to the layout screen by hand,
        // because finishing an activity in the test does not deliver its result.
        Activity crop = AppTestSupport.follow(layout);
        shadowOf(layout).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, layout.findViewById(R.id.img_company_logo).getVisibility());

        ((EditText) layout.findViewById(R.id.txt_company_title)).setText("North Clinic Letter");
        ((EditText) layout.findViewById(R.id.txt_header_box_1)).setText("Patient: @patient");
        ((EditText) layout.findViewById(R.id.txt_label_footer_row_1)).setText("Next visit");
        ((EditText) layout.findViewById(R.id.txt_footer_row_1)).setText("in two weeks");
        ((EditText) layout.findViewById(R.id.txt_label_signature)).setText("Signed");
        ((TextView) layout.findViewById(R.id.txt_label_name)).setText("Name");
        ((CheckBox) layout.findViewById(R.id.check_show_signature)).setChecked(true);
        // Chooses the last font size and keeps its label, so the page can be checked for that
        // exact text.
        Spinner font = layout.findViewById(R.id.spinner_font_size);
        font.setSelection(font.getAdapter().getCount() - 1);
        String fontSize = String.valueOf(font.getAdapter().getItem(font.getAdapter().getCount() - 1));
        AppTestSupport.click(layout, R.id.btn_color);
        // Taps the second swatch, then reads the chosen color back from the preview's background.
        // The expected color therefore comes from the screen rather than from a fixed value.
        swatch(AppTestSupport.shownDialogView(), 1, new int[1]).performClick();
        AppTestSupport.settle();
        int picked = ((android.graphics.drawable.ColorDrawable) layout.findViewById(R.id.color_view).getBackground()).getColor();
        AppTestSupport.click(layout, R.id.btn_save);
        assertTrue(layout.isFinishing());

        // Prints the visit again, now with the saved layout.
        openPrintDialog().getRootView().findViewById(R.id.btn_print).performClick();
        AppTestSupport.settle();
        String page = PrintedPage.html;
        assertNotNull(page);
        assertTrue(page, page.contains("North Clinic Letter"));
        // The @patient tag in the header is expected to be replaced by the patient's name in upper
        // case.
        assertTrue(page, page.contains("Patient: MIA STONE"));
        assertTrue(page, page.contains("Next visit") && page.contains("in two weeks"));
        assertTrue(page, page.contains("Signed") && page.contains("base64," + signatureBase64()));
        assertTrue(page, page.contains("Name"));
        assertTrue(page, page.contains(fontSize));
        // The color is compared as six lower-case hex digits. Masking with 0xffffff drops the
        // alpha byte, so the opaque 0xFF3366CC becomes #3366cc.
        assertTrue(page, page.toLowerCase().contains(String.format("#%06x", picked & 0xffffff)));
        assertTrue(page, page.contains("<img width="));

        // reset to the app's layout
        templates = AppTestSupport.settingsRow(dashboard, R.id.pref_setup_templates);
        // Reopening the editor must show the saved title. Confirming the reset must then replace
        // it.
        AppTestSupport.click(templates, R.id.pref_template_visit);
        layout = AppTestSupport.follow(templates);
        assertEquals("North Clinic Letter", ((EditText) layout.findViewById(R.id.txt_company_title)).getText().toString());
        AppTestSupport.click(layout, R.id.btn_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse("North Clinic Letter".equals(((EditText) layout.findViewById(R.id.txt_company_title)).getText().toString()));
    }

    /** Chooses a spreadsheet template in the import/export screen; returns the shared file. */
    private String exportTemplate(Activity importExport, int choice, String name) throws Exception {
        // Picks the item at choice, confirms, and expects a chooser wrapping a text/csv send with
        // a stream attached. The stream's last path segment must equal name. The content is read
        // from the export folder of the temp dir, not through the URI.
        AppTestSupport.click(importExport, R.id.pref_data_import_template);
        latestAlert().getListView().performItemClick(null, choice, choice);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(importExport).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", sent.getType());
        Uri shared = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getTempDir(importExport), "export/" + name);
        assertEquals(name, shared.getLastPathSegment());
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void csvImportTemplatesAreExportedAndShared() throws Exception {
        start();
        Activity importExport = AppTestSupport.settingsRow(dashboard, R.id.pref_data_import_export);
        String patients = exportTemplate(importExport, 0, "patients_template.csv");
        // String.split drops trailing empty strings, so a file made of a header and one row,
        // ending in a newline, splits into exactly two rows.
        String[] patientRows = patients.split("\n");
        assertEquals(2, patientRows.length);
        assertTrue(patientRows[0], patientRows[0].startsWith("Code,"));
        String firstPatientTab = com.obtanor.atworkseries.doctor_v2.model.TabEntry.getCustomerTabs(db.getCurrentCompany()).get(0).getName();
        assertTrue(patientRows[0], patientRows[0].contains("," + firstPatientTab));
        // The row must have as many comma-separated fields as the header, so each column has an
        // example value.
        assertEquals(patientRows[0].split(",").length, patientRows[1].split(",").length);

        String visits = exportTemplate(importExport, 1, "visit_template.csv");
        String[] visitRows = visits.split("\n");
        assertTrue(visitRows[0], visitRows[0].startsWith("Full Name,Appointment Date,Appointment Time,Purpose,Category,Clinic"));
        assertTrue(visitRows[0], visitRows[0].contains("," + tabName(0)));
        // With a comma on each side, the check rules out a whole middle column carrying the first
        // patient tab's name.
        assertFalse(visitRows[0], visitRows[0].contains("," + firstPatientTab + ","));
        assertEquals(visitRows[0].split(",").length, visitRows[1].split(",").length);
    }
}
