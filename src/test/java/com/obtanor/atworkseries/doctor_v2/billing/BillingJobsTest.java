/*
 * Runs each billing job through the app's own screens under Robolectric, starting from the
 * dashboard shown after a first run. Visits are seeded through AppTestSupport, and the tests drive
 * the app's dialog fragments (found by tag) with the BillingSteps helpers, settling after every
 * action. Each test checks both the text on screen and the rows read back with raw SQL. Several
 * tests reuse the invoice of 100 built by billedVisit, so the balances, totals and status types
 * they expect start from that amount.
 */
package com.obtanor.atworkseries.doctor_v2.billing;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.drawer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.texts;
import static com.obtanor.atworkseries.doctor_v2.billing.BillingSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.InvoiceActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.ListItemsActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.MainActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The billing jobs, each run from the app's start through its own screens. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

    /**
     * The screen every test starts from, set again before each test, so no test sees another's
     * activity.
     */
    private Activity dashboard;

    @Before
    public void newInstall() {
        AppTestSupport.newProcess();
        // Taken after newProcess so the dashboard belongs to the fresh process and not to one left
        // by an earlier test.
        dashboard = AppTestSupport.dashboardAfterFirstRun();
    }

    /** A visit of Tom Hardy today with a first fee of 2 x 50 from its billing tab; the visit screen. */
    private Activity billedVisit() {
        // Today's date keeps the visit and its invoice inside the period the billing home and
        // reports show by default.
        long visitId = AppTestSupport.seedVisit("Tom", "Hardy", Calendar.getInstance(), "Checkup");
        Activity visit = billingTab(dashboard, visitId);
        // Two at 50 gives an invoice of 100, the base for the later figures: 60 left after paying
        // 40, and 120 after a 20 line is added.
        firstFee(visit, "Consultation", "2", "50", null);
        return visit;
    }

    private Activity openInvoice(Activity visit) {
        // Once a visit has a fee, the same button starts InvoiceActivity (asserted in the invoice
        // test) instead of opening the line dialog it shows for a first fee.
        click(visit.findViewById(R.id.btn_add_fee));
        return AppTestSupport.follow(visit);
    }

    @Test
    public void billingSettingsAreStoredAndTheDashboardEntryFollowsTheSwitch() {
        // Clicking use_tax and use_discount stores "2" and "1" under if_tt and if_dt. The
        // payment-type and default-item rows each open a dialog with a text field, which
        // confirmTyped fills and accepts.
        Activity billing = AppTestSupport.settingsRow(dashboard, R.id.pref_setup_billing);
        assertTrue(billing instanceof SettingsBillingActivity);
        AppTestSupport.click(billing, R.id.pref_billing_use_tax);
        AppTestSupport.click(billing, R.id.pref_billing_use_discount);
        AppTestSupport.click(billing, R.id.pref_billing_default_payment_type);
        confirmTyped(R.id.invoice_form_paytype, "Card");
        AppTestSupport.click(billing, R.id.pref_billing_default_invoice_item);
        confirmTyped(R.id.invoice_form_item, "Consultation");
        assertEquals("2", company().getSetting("if_tt"));
        assertEquals("1", company().getSetting("if_dt"));
        assertEquals("Card", company().getSetting("if_payt"));
        assertEquals("Consultation", company().getSetting("if_dit"));
        // The chosen payment type also shows up in the settings screen's own text, not only in the
        // stored setting.
        assertTrue(AppTestSupport.describe(billing).contains("Card"));

        // Turning billing off stores "false" and hides the rows that depend on it, such as
        // currency.
        AppTestSupport.click(billing, R.id.pref_billing_use);
        assertEquals("false", company().getSetting("bill_on"));
        assertEquals(View.GONE, billing.findViewById(R.id.pref_billing_currency).getVisibility());
        // The drawer is checked on a MainActivity started in a new process, so its hidden entry
        // comes from the stored setting and not from the screen that changed it.
        AppTestSupport.newProcess();
        Activity again = AppTestSupport.follow(AppTestSupport.start(MainActivity.class, new Intent()));
        NavigationView nav = again.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.menu_drawer_billing).isVisible());
    }

    private void confirmTyped(int fieldId, String text) {
        // The settings fields sit on a plain dialog rather than a tagged fragment, so the latest
        // dialog shown is taken, which is the one the row click just opened.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(fieldId)).setText(text);
        confirm();
    }

    @Test
    public void itemsAreAddedEditedAndDeletedAndABlankNameIsRefused() {
        Activity items = AppTestSupport.settingsRow(dashboard, R.id.pref_list_items);
        assertTrue(items instanceof ListItemsActivity);
        shadowOf(items).clickMenuItem(R.id.menu_new);
        AppTestSupport.settle();
        // The save is compared with the count taken beforehand rather than with zero, so the check
        // does not depend on items already in the table.
        String before = one("SELECT count(*) FROM item");
        View form = dialog(items, "item_edit");
        // Saving with an empty name must leave the count unchanged. The same form is then filled
        // and saved again.
        click(form.findViewById(R.id.btn_save));
        assertEquals(before, one("SELECT count(*) FROM item"));
        type(form, R.id.item_name, "X-ray");
        type(form, R.id.item_price, "80");
        click(form.findViewById(R.id.btn_save));
        assertEquals("80", one("SELECT i_retailprice FROM item WHERE i_name = 'X-ray'"));

        // Clicking a row reopens the same item_edit dialog, filled with that item's values.
        click(row(items, "X-ray"));
        form = dialog(items, "item_edit");
        assertEquals("X-ray", text(form, R.id.item_name));
        type(form, R.id.item_price, "95");
        click(form.findViewById(R.id.btn_save));
        assertEquals("95", one("SELECT i_retailprice FROM item WHERE i_name = 'X-ray'"));
        // The row must show the new price as well, so the list is rebuilt after the save and not
        // only the table.
        assertTrue(texts(row(items, "X-ray")).contains("95"));

        click(row(items, "X-ray"));
        click(dialog(items, "item_edit").findViewById(R.id.btn_delete));
        confirm();
        // Deletion is checked through isdel, so a row kept with isdel set counts as gone, and a
        // null isdel counts as live.
        assertEquals("0", one("SELECT count(*) FROM item WHERE i_name = 'X-ray' AND COALESCE(isdel, 0) = 0"));
    }

    /**
     * Searches only the rows that list() has measured and laid out at 1080 by 1920. A row that is
     * not bound fails with its text in the message, not with a null.
     */
    private static View row(Activity screen, String shown) {
        androidx.recyclerview.widget.RecyclerView rows = list(screen.getWindow().getDecorView(), R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(shown)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + shown);
    }

    @Test
    public void aVisitsFirstFeeMakesANumberedInvoiceShownOnTheFeeCard() {
        long visitId = AppTestSupport.seedVisit("Tom", "Hardy", Calendar.getInstance(), "Checkup");
        Activity visit = billingTab(dashboard, visitId);
        click(visit.findViewById(R.id.btn_add_fee));
        View line = dialog(visit, "edit_dialog");
        type(line, R.id.line_title, "Consultation");
        type(line, R.id.line_qty, "2");
        type(line, R.id.line_rate, "50");
        // The amount is worked out while typing: 2 x 50 shows 100.00 before anything is saved.
        assertEquals("100.00", text(line, R.id.line_amount));
        click(line.findViewById(R.id.btn_save));

        // The first invoice of the fresh database gets the number INV-1, and its amount is read
        // back from SQLite as the text "100".
        assertEquals("INV-1", one("SELECT tran_id FROM transactions WHERE tran_proj_id = ?", visitId + ""));
        assertEquals("100", one("SELECT tran_amt FROM transactions WHERE tran_proj_id = ?", visitId + ""));
        assertEquals("INV-1", text(visit.getWindow().getDecorView(), R.id.fee_number));
        // The fee card shows the same total with a currency sign and two decimals.
        assertEquals("$100.00", text(visit.getWindow().getDecorView(), R.id.amount_due));
    }

    @Test
    public void theInvoiceScreenEditsNumberAndLinesAndDeletesTheInvoice() {
        Activity invoice = openInvoice(billedVisit());
        assertTrue(invoice instanceof InvoiceActivity);
        View screen = invoice.getWindow().getDecorView();

        // The number block opens a dialog fragment tagged edit_invoice_number, and saving it
        // updates the header at once.
        AppTestSupport.click(invoice, R.id.block_invoice_number);
        View number = dialog(invoice, "edit_invoice_number");
        type(number, R.id.invoice_number, "A-7");
        click(number.findViewById(R.id.btn_save));
        assertEquals("A-7", text(screen, R.id.txt_transaction_id));
        // a number typed after the screen turns is saved too
        org.robolectric.android.controller.ActivityController<InvoiceActivity> turned =
                org.robolectric.Robolectric.buildActivity(InvoiceActivity.class, invoice.getIntent()).setup();
        // A second InvoiceActivity is built from the same intent. Its dialog is opened and the
        // activity is recreated before typing, so the save has to reach the recreated activity and
        // the database.
        AppTestSupport.click(turned.get(), R.id.block_invoice_number);
        turned.recreate();
        AppTestSupport.settle();
        // After recreate the dialog is found again by its tag on the new activity instance.
        number = dialog(turned.get(), "edit_invoice_number");
        type(number, R.id.invoice_number, "A-8");
        click(number.findViewById(R.id.btn_save));
        assertEquals("A-8", text(turned.get().getWindow().getDecorView(), R.id.txt_transaction_id));
        // No WHERE is needed because the fresh database holds only this one transaction.
        assertEquals("A-8", one("SELECT tran_id FROM transactions"));

        AppTestSupport.click(invoice, R.id.btn_add_fee);
        View line = dialog(invoice, "edit_dialog");
        type(line, R.id.line_title, "Dressing");
        type(line, R.id.line_qty, "1");
        type(line, R.id.line_rate, "30");
        // A discount of 10 on 1 x 30 gives 20.00, and the invoice total becomes 100 + 20 = 120.00.
        type(line, R.id.line_discount, "10");
        assertEquals("20.00", text(line, R.id.line_amount));
        click(line.findViewById(R.id.btn_save));
        assertEquals("120.00", text(screen, R.id.total_due));

        // Child 1 is the Dressing line, since the Consultation line comes first. A rate of 40
        // gives 40 - 10 = 30, so the total is 130.00.
        click(list(screen, R.id.list_fee).getChildAt(1));
        line = dialog(invoice, "edit_dialog");
        type(line, R.id.line_rate, "40");
        click(line.findViewById(R.id.btn_save));
        assertEquals("130.00", text(screen, R.id.total_due));

        click(list(screen, R.id.list_fee).getChildAt(1));
        click(dialog(invoice, "edit_dialog").findViewById(R.id.btn_delete));
        confirm();
        // Deleting the Dressing line brings the total back to the Consultation line's 100.00.
        assertEquals("100.00", text(screen, R.id.total_due));

        AppTestSupport.click(invoice, R.id.btn_delete);
        confirm();
        // Deleting the whole invoice closes its screen and leaves no transaction with isdel unset
        // or zero.
        assertTrue(invoice.isFinishing());
        assertEquals("0", one("SELECT count(*) FROM transactions WHERE COALESCE(isdel, 0) = 0"));
    }

    @Test
    public void paymentsAreRecordedEditedAndDeletedAndTheStatusFollows() {
        Activity invoice = openInvoice(billedVisit());
        View screen = invoice.getWindow().getDecorView();
        long tranId = Long.parseLong(one("SELECT _id FROM transactions"));
        // An invoice with nothing paid has status type 8, which statusType's comment reads as
        // unpaid.
        assertEquals("8", statusType(tranId));

        AppTestSupport.click(invoice, R.id.btn_add_payment);
        View pay = dialog(invoice, "edit_payment");
        // The payment dialog opens with the balance still due, 100.00, as its amount.
        assertEquals("100.00", text(pay, R.id.pay_amount));
        type(pay, R.id.pay_amount, "40");
        click(pay.findViewById(R.id.btn_save));
        assertEquals("9", statusType(tranId));
        assertEquals("60.00", text(screen, R.id.total_balance));

        AppTestSupport.click(invoice, R.id.btn_add_payment);
        // Saved with its prefilled amount, the 60 still due, this payment clears the invoice:
        // status 10 and a balance of 0.00.
        click(dialog(invoice, "edit_payment").findViewById(R.id.btn_save));
        assertEquals("10", statusType(tranId));
        assertEquals("0.00", text(screen, R.id.total_balance));
        // Each payment gets its own pay_tranno, so the two saves give two distinct numbers.
        assertEquals("2", one("SELECT count(DISTINCT pay_tranno) FROM payment"));

        AppTestSupport.click(invoice, R.id.block_total_paid);
        View payments = dialog(invoice, "payment_dialog");
        android.widget.ListView rows = payments.findViewById(R.id.list);
        // Robolectric does not lay out a ListView by itself, so populateItems is needed before a
        // row can be clicked.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        AppTestSupport.settle();
        pay = dialog(invoice, "edit_payment");
        // Row 0 holds the 60 payment. Changing it to 30 leaves 40 + 30 = 70 paid of 100, so the
        // status drops back to 9.
        type(pay, R.id.pay_amount, "30");
        click(pay.findViewById(R.id.btn_save));
        assertEquals("9", statusType(tranId));
        assertEquals("70", one("SELECT sum(pay_amt) FROM payment"));

        // a payment deleted from its editor closes the editor
        shadowOf(rows).performItemClick(0);
        AppTestSupport.settle();
        click(dialog(invoice, "edit_payment").findViewById(R.id.btn_delete));
        confirm();
        // Deleting from the editor must also dismiss the editor fragment, so nothing is left under
        // its tag.
        assertEquals(null, ((androidx.fragment.app.FragmentActivity) invoice).getSupportFragmentManager().findFragmentByTag("edit_payment"));
        // Rows are populated again so the list reflects the deletion before the remaining payment
        // is removed.
        shadowOf(rows).populateItems();
        // The row's options button deletes after a confirmation. With no payment left the status
        // returns to 8 and the balance to 100.00.
        click(rows.getChildAt(0).findViewById(R.id.line_options));
        confirm();
        assertEquals("8", statusType(tranId));
        click(payments.findViewById(R.id.btn_cancel));
        assertEquals("100.00", text(screen, R.id.total_balance));
    }

    @Test
    public void onePaymentIsAcceptedAcrossThePatientsOpenInvoices() {
        Activity visit = billedVisit();
        long first = Long.parseLong(one("SELECT _id FROM transactions"));
        long patient = Long.parseLong(one("SELECT tran_en_id FROM transactions"));
        // The second visit belongs to the same patient entity, so both invoices count toward one
        // account balance.
        long second = AppTestSupport.seedVisit(db().getEntity(patient), Calendar.getInstance(), null);
        Activity other = billingTab(dashboard, second);
        firstFee(other, "Dressing", "1", "30", null);

        click(other.findViewById(R.id.block_account_balance));
        View accept = dialog(other, "payment_dialog");
        assertEquals("Tom Hardy", text(accept, R.id.account_customer));
        androidx.recyclerview.widget.RecyclerView rows = list(accept, R.id.list);
        // The account dialog lists each open invoice of the patient: the 100 and the 30.
        assertEquals(2, rows.getChildCount());
        // the other visit's invoice opens that visit on its billing tab
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The row showing 100.00 is the first visit's invoice. Clicking its invoice block,
            // once confirmed, opens that visit.
            if (texts(rows.getChildAt(i)).contains("100.00")) {
                click(rows.getChildAt(i).findViewById(R.id.block_invoice));
            }
        }
        confirm();
        androidx.viewpager.widget.ViewPager pages = AppTestSupport.follow(other).findViewById(R.id.view_pager);
        // The screen started from there is checked to open on its billing page, by the title of
        // the current page.
        assertEquals(other.getString(R.string.title_billing), String.valueOf(pages.getAdapter().getPageTitle(pages.getCurrentItem())));
        click(other.findViewById(R.id.block_account_balance));
        accept = dialog(other, "payment_dialog");
        rows = list(accept, R.id.list);
        click(rows.getChildAt(0).findViewById(R.id.line_options));
        click(rows.getChildAt(1).findViewById(R.id.line_options));
        // Ticking both rows adds their balances into the amount: 100 + 30 = 130.00.
        assertEquals("130.00", text(accept, R.id.pay_amount));
        click(accept.findViewById(R.id.btn_save));
        click(accept.findViewById(R.id.btn_save));
        confirm();

        // Both invoices end fully paid (type 10), and the payments total 130.
        assertEquals("10", statusType(first));
        assertEquals("10", statusType(invoiceOf(second)));
        assertEquals("130", one("SELECT sum(pay_amt) FROM payment"));
    }

    @Test
    public void billingHomeTotalsFollowThePeriodAndTheChoiceIsKept() {
        billedVisit();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Ann's visit has no fee and is dated a year ago, so it counts as unbilled only in a
        // period that reaches back to it.
        AppTestSupport.seedVisit("Ann", "Old", lastYear, "Checkup");
        drawer(dashboard, R.id.menu_drawer_billing);
        View home = dashboard.getWindow().getDecorView();
        assertEquals("$100.00", text(home, R.id.billing_sales));
        // In the default period Tom's invoice gives $100.00 of sales, and Ann's visit falls
        // outside, so nothing is unbilled.
        assertEquals("0", text(home, R.id.billing_total_unbilled));

        android.widget.Spinner period = home.findViewById(R.id.filter_date);
        period.setSelection(0);
        AppTestSupport.settle();
        // With spinner position 0 selected, Ann's year-old visit falls inside the period and is
        // counted as unbilled.
        assertEquals("1", text(home, R.id.billing_total_unbilled));

        AppTestSupport.click(dashboard, R.id.btn_pick_date);
        Intent picker = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        Calendar from = (Calendar) lastYear.clone();
        from.add(Calendar.DAY_OF_MONTH, -1);
        // The picker's result is faked with a range from the day before Ann's visit to the visit's
        // own date, which leaves out today's invoice.
        Intent range = new Intent().putExtra("fromdate", from.getTimeInMillis()).putExtra("todate", lastYear.getTimeInMillis());
        shadowOf(dashboard).receiveResult(picker, Activity.RESULT_OK, range);
        AppTestSupport.settle();
        // Within that range there are no sales, but Ann's visit still counts as unbilled.
        assertEquals("$0.00", text(home, R.id.billing_sales));
        assertEquals("1", text(home, R.id.billing_total_unbilled));

        AppTestSupport.newProcess();
        Activity again = AppTestSupport.follow(AppTestSupport.start(MainActivity.class, new Intent()));
        drawer(again, R.id.menu_drawer_billing);
        assertEquals("1", text(again.getWindow().getDecorView(), R.id.billing_total_unbilled));
        // In a new process the billing home keeps the custom range: it still counts Ann's visit,
        // and the spinner shows the "other" entry.
        assertEquals(getString(R.string.other), ((android.widget.Spinner) again.findViewById(R.id.filter_date)).getSelectedItem());
    }

    private static String getString(int id) {
        // The test class is not a Context, so strings are read through the Robolectric
        // application.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    private Activity report(int buttonId) {
        // The billing home is opened from the drawer each time, because the previous report may
        // have left the dashboard elsewhere.
        drawer(dashboard, R.id.menu_drawer_billing);
        AppTestSupport.click(dashboard, buttonId);
        return AppTestSupport.follow(dashboard);
    }

    @Test
    public void reportsListTheirRowsAndOpenTheInvoiceOrVisit() {
        Activity visit = billedVisit();
        Activity invoice = openInvoice(visit);
        AppTestSupport.click(invoice, R.id.btn_add_payment);
        type(dialog(invoice, "edit_payment"), R.id.pay_amount, "40");
        click(dialog(invoice, "edit_payment").findViewById(R.id.btn_save));
        // Ann Lee's visit today has no invoice, so it is the only row in the unbilled report.
        AppTestSupport.seedVisit("Ann", "Lee", Calendar.getInstance(), "Checkup");

        Activity sales = report(R.id.btn_billing_sales);
        // The sales report opens with the this_month period selected.
        assertEquals(getString(R.string.this_month), ((android.widget.Spinner) sales.findViewById(R.id.filter_date)).getSelectedItem());
        View salesRow = list(sales.getWindow().getDecorView(), R.id.list).getChildAt(0);
        assertTrue(texts(salesRow).contains("Tom Hardy"));
        click(salesRow);
        assertTrue(AppTestSupport.follow(sales) instanceof InvoiceActivity);

        Activity payments = report(R.id.btn_billing_payments);
        View payRow = list(payments.getWindow().getDecorView(), R.id.list).getChildAt(0);
        assertTrue(texts(payRow).contains("40.00"));
        click(payRow);
        assertTrue(AppTestSupport.follow(payments) instanceof InvoiceActivity);

        Activity balance = report(R.id.btn_billing_total_balance);
        // The balance report shows Tom's 100 - 40 = 60.00 still owed.
        assertTrue(texts(list(balance.getWindow().getDecorView(), R.id.list).getChildAt(0)).contains("60.00"));

        Activity unbilled = report(R.id.btn_billing_total_unbilled);
        androidx.recyclerview.widget.RecyclerView rows = list(unbilled.getWindow().getDecorView(), R.id.list);
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows.getChildAt(0)).contains("Ann Lee"));
        click(rows.getChildAt(0));
        // An unbilled row opens the visit itself, since there is no invoice to open.
        assertTrue(AppTestSupport.follow(unbilled) instanceof com.obtanor.atworkseries.doctor_v2.ui.activity.VisitEditActivity);

        // The earlier sales report is used again. Its row's long-press menu, first entry
        // confirmed, deletes the invoice and leaves no live transaction.
        salesRow = list(sales.getWindow().getDecorView(), R.id.list).getChildAt(0);
        salesRow.performLongClick();
        AppTestSupport.settle();
        pick(0);
        confirm();
        assertEquals("0", one("SELECT count(*) FROM transactions WHERE COALESCE(isdel, 0) = 0"));
    }

    @Test
    public void printingAnInvoiceShowsTheGateAndTheTemplateIsSaved() {
        Activity invoice = openInvoice(billedVisit());
        AppTestSupport.click(invoice, R.id.btn_print);
        android.app.Dialog gate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // Printing does not print here. It shows a dialog with the upgrade-required message, which
        // is checked through the dialog's text.
        assertTrue(AppTestSupport.texts(gate.getWindow().getDecorView()).contains(getString(R.string.msg_feature_requires_upgrade)));

        shadowOf(invoice).clickMenuItem(R.id.menu_print_template);
        Activity template = AppTestSupport.follow(invoice);
        View screen = template.getWindow().getDecorView();
        type(screen, R.id.txt_memo_text, "Thank you");
        click(screen.findViewById(R.id.check_show_balance));
        AppTestSupport.click(template, R.id.btn_save);
        // The template is saved as one company setting under "it". The message argument prints the
        // stored value if the memo is missing.
        String stored = company().getSetting("it");
        assertTrue(stored, stored.contains("Thank you"));
    }
}
