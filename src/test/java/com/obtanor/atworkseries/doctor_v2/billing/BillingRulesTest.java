/*
 * Checks the billing arithmetic and queries of AppDatabase directly on a real database, without
 * any screens. Line amounts come from calculateLineAmounts through the line helper, invoices are
 * inserted from those amounts, and stored columns are read back with raw SQL from BillingSteps.
 * periodData builds one scenario, with invoices and payments on both sides of a period boundary,
 * that the summary and report tests share.
 */
package com.obtanor.atworkseries.doctor_v2.billing;

import static com.obtanor.atworkseries.doctor_v2.billing.BillingSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The billing rules of the data layer, through AppDatabase on a real database. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    /**
     * Doubles are compared within half a cent, so a value that rounds to the expected cent passes.
     */
    private static final double CENT = 0.005;

    private AppDatabase db;

    @Before
    public void newDatabase() {
        AppTestSupport.newProcess();
        // The counts and sums below read whole tables, so they assume no rows are left from
        // another test.
        db = db();
    }

    /** qty x rate with one tax of taxRate (type 2), discount before or after tax, rate with or without tax. */
    private Measurements line(double qty, double rate, double taxRate, double discount, boolean percent,
                              boolean beforeTax, boolean taxInclusive) {
        // Wraps the call so each case states only qty, rate, tax rate and the discount options.
        // The other arguments are the same for every case.
        return db.calculateLineAmounts(qty, rate, true, true, taxRate, 0, discount, percent, beforeTax,
                null, null, true, 2, taxInclusive);
    }

    @Test
    public void lineAmountsApplyTaxAndDiscountInTheirOrder() {
        // 2 x 50 = 100 (measureF). Taking 10% off first leaves 90 (measureC is the 10), and 10%
        // tax on 90 gives 9 (measureA), for a total of 99 (measureD).
        Measurements before = line(2, 50, 10, 10, true, true, false);
        assertEquals(100, before.measureF, CENT);
        assertEquals(10, before.measureC, CENT);
        assertEquals(9, before.measureA, CENT);
        assertEquals(99, before.measureD, CENT);

        // With the discount after tax, the tax is 10 on the full 100, the 10% comes off 110 as 11,
        // and the total is again 99.
        Measurements after = line(2, 50, 10, 10, true, false, false);
        assertEquals(10, after.measureA, CENT);
        assertEquals(11, after.measureC, CENT);
        assertEquals(99, after.measureD, CENT);

        // A fixed 5 off before tax gives (100 - 5) x 1.1 = 104.5. Taken after tax it gives 110 - 5
        // = 105.
        assertEquals(104.5, line(2, 50, 10, 5, false, true, false).measureD, CENT);
        assertEquals(105, line(2, 50, 10, 5, false, false, false).measureD, CENT);

        // With a tax-inclusive rate, 110 already holds the tax: 110 - 110 / 1.1 = 10 of tax, and
        // the total stays 110.
        Measurements inclusive = line(1, 110, 10, 0, false, false, true);
        assertEquals(10, inclusive.measureA, CENT);
        assertEquals(110, inclusive.measureF, CENT);
        assertEquals(110, inclusive.measureD, CENT);

        // With tax switched off, a tax rate of 10 adds nothing: the tax is 0 and the total is the
        // plain 100.
        Measurements untaxed = db.calculateLineAmounts(2, 50, false, false, 10, 0, 0, false, false,
                null, null, false, 1, false);
        assertEquals(0, untaxed.measureA, CENT);
        assertEquals(100, untaxed.measureD, CENT);
    }

    private long invoice(long visitId, Measurements first) {
        Company co = company();
        // Inserts an invoice for the visit's project with the given line as its first line, and
        // returns the transaction's _id.
        return db.insertInvoice(db.getProject(visitId), co, null, "Consultation", "", co.getDiscountType(), first);
    }

    private double stored(String column, long tranId) {
        return Double.parseDouble(one("SELECT " + column + " FROM transactions WHERE _id = ?", tranId + ""));
    }

    @Test
    public void switchingDiscountBeforeTaxRecalculatesTheLinesAndTheTotal() {
        // if_tt is set to "2" first, the same value the settings test stores when tax is turned
        // on.
        db.setCompanyPref(company().getId(), "if_tt", "2");
        // 1 x 100 plus 10% tax is 110, and 10 off after tax gives a stored amount of 100, with 10
        // of tax.
        long tranId = invoice(AppTestSupport.seedVisit("Tom", "Hardy", Calendar.getInstance(), "Checkup"), line(1, 100, 10, 10, false, false, false));
        assertEquals(100, stored("tran_amt", tranId), CENT);
        assertEquals(10, stored("tran_tax1", tranId), CENT);

        // Switching the discount to before tax recalculates the stored line and totals: (100 - 10)
        // x 1.1 = 99, with 9 of tax.
        db.updateTransactionDiscountBeforeTax(company(), tranId, true);
        assertEquals(99, Double.parseDouble(one("SELECT tl_amount FROM tranline WHERE tl_parent = ?", tranId + "")), CENT);
        assertEquals(9, stored("tran_tax1", tranId), CENT);
        assertEquals(99, stored("tran_amt", tranId), CENT);

        // Adding a 1 x 20 line with 10% tax adds 22, so the total becomes 99 + 22 = 121.
        db.saveInTransaction(company(), tranId, null, "Dressing", "", line(1, 20, 10, 0, false, true, false));
        assertEquals(121, stored("tran_amt", tranId), CENT);
    }

    @Test
    public void theInvoiceStatusFollowsItsPayments() {
        long tranId = invoice(AppTestSupport.seedVisit("Tom", "Hardy", Calendar.getInstance(), "Checkup"), line(2, 50, 0, 0, false, false, false));
        Company co = company();
        assertEquals("8", statusType(tranId));
        long first = db.insertPayment(co, tranId, 40, new Date(), "Cash", "");
        assertEquals("9", statusType(tranId));
        long second = db.insertPayment(co, tranId, 60, new Date(), "Cash", "");
        assertEquals("10", statusType(tranId));
        // Payment numbers count up per invoice in insertion order, giving "1,2".
        assertEquals("1,2", one("SELECT group_concat(pay_tranno) FROM (SELECT pay_tranno FROM payment ORDER BY _id)"));

        db.deletePayment(co, second);
        assertEquals("9", statusType(tranId));
        // Raising the payment to 120 overpays the invoice: it still counts as paid, and its
        // balance goes negative, to -20.
        db.updatePayment(co, first, 120, new Date(), "", "Card");
        assertEquals("10", statusType(tranId));
        assertEquals(-20, db.getBalance(co, tranId), CENT);
        db.deletePayment(co, first);
        // With no payment left the invoice goes back to type 8.
        assertEquals("8", statusType(tranId));
    }

    /** Tom's invoice of 100 today with 40 paid today; Ann's invoice of 30 dated a year ago, paid 30 today; Bo unbilled today. */
    private long[] periodData() {
        Company co = company();
        long tom = invoice(AppTestSupport.seedVisit("Tom", "Hardy", Calendar.getInstance(), "Checkup"), line(2, 50, 0, 0, false, false, false));
        long ann = invoice(AppTestSupport.seedVisit("Ann", "Lee", Calendar.getInstance(), "Checkup"), line(1, 30, 0, 0, false, false, false));
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The invoice row is updated directly, only to move Ann's invoice date back a year. Its
        // payment stays dated today.
        ContentValues moved = new ContentValues();
        moved.put("_id", ann);
        moved.put("tran_co_id", co.getId());
        moved.put("tran_date", AppUtils.formatDateTimeSql(lastYear.getTime()));
        db.updateTransaction(moved);
        db.insertPayment(co, tom, 40, new Date(), "Cash", "");
        db.insertPayment(co, ann, 30, new Date(), "Cash", "");
        AppTestSupport.seedVisit("Bo", "Kim", Calendar.getInstance(), "Checkup");
        return new long[]{tom, ann};
    }

    private TransactionFilter filter(String dates) {
        TransactionFilter f = new TransactionFilter(company().getId());
        f.setDates(dates);
        return f;
    }

    @Test
    public void theBillingSummaryCountsOnlyThePeriod() {
        periodData();
        // In the "m+0" period only Tom's invoice counts: 100 due, and only its 40 paid. Ann's
        // payment today is left out because her invoice is dated outside the period.
        try (Cursor month = db.getSummary(company().getId(), filter("m+0"), -1)) {
            month.moveToFirst();
            assertEquals(100, AppDatabase.readDouble(month, "TOTAL_DUE"), CENT);
            assertEquals(40, AppDatabase.readDouble(month, "TOTAL_PAID"), CENT);
            assertEquals(60, AppDatabase.readDouble(month, "TOTAL_BALANCE"), CENT);
            assertEquals(1, AppDatabase.getIntColumn(month, "TOTAL_UNBILLED"));
        }
        // Across all dates both invoices and both payments count: 130 due and 70 paid.
        try (Cursor all = db.getSummary(company().getId(), filter("all"), -1)) {
            all.moveToFirst();
            assertEquals(130, AppDatabase.readDouble(all, "TOTAL_DUE"), CENT);
            assertEquals(70, AppDatabase.readDouble(all, "TOTAL_PAID"), CENT);
        }
    }

    private static int count(Cursor c) {
        // The cursor is closed in finally, so each report's cursor is released even if getCount
        // throws.
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void reportsFilterByPeriodAndPatient() {
        long[] invoices = periodData();
        long co = company().getId();
        long ann = Long.parseLong(one("SELECT tran_en_id FROM transactions WHERE _id = ?", invoices[1] + ""));

        assertEquals(1, count(db.getTransactionReport(co, filter("m+0"))));
        // The "m+0" period drops Ann's year-old invoice. With "all", both invoices are listed.
        assertEquals(2, count(db.getTransactionReport(co, filter("all"))));
        TransactionFilter annOnly = filter("all");
        annOnly.setCustomerId(ann, true);
        // The patient filter is read back through toJson into a new TransactionFilter, so the
        // count also checks that the filter survives the JSON round trip.
        assertEquals(1, count(db.getTransactionReport(co, new TransactionFilter(annOnly.toJson()))));

        // With the third argument true, both of today's payments are listed. With false only one
        // is listed, and only one when limited to Ann.
        assertEquals(2, count(db.getPaymentReport(co, filter("m+0"), true, -1)));
        assertEquals(1, count(db.getPaymentReport(co, filter("m+0"), false, -1)));
        assertEquals(1, count(db.getPaymentReport(co, filter("m+0"), true, ann)));
        try (Cursor paid = db.getSummaryWithPayments(co, filter("m+0"), true, -1)) {
            paid.moveToFirst();
            // Unlike getSummary, this summary with true counts both of today's payments: 40 + 30 =
            // 70.
            assertEquals(70, AppDatabase.readDouble(paid, "TOTAL_PAID"), CENT);
        }

        // Only Tom's invoice still has a balance (60), since Ann's 30 is fully paid. Bo's visit
        // today is the one unbilled visit.
        assertEquals(1, count(db.getOutstandingBalances(co, filter("all"))));
        assertEquals(1, count(db.getUnbilledProjectList(co, filter("m+0"))));
    }
}
