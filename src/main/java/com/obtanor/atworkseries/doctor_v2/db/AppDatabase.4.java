package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.FeeInfo;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AcceptPaymentFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Database access layer
public class AppDatabase implements Serializable {

    // Member variables
    private SQLiteDatabase database;
    private AtomicInteger mOpenCounter;
    private Context context;

    /**
     * Project amount and paid stay 0 when proj_id is null. The entity totals are always queried.
     */
    public FeeInfo getFeeInfo(Company company, Long entityId, Long proj_id){

        String selection;
        String[] selectionArgs;

        double paid = 0;
        double amount = 0;

        int cur_fractiondigits = company.getFractionDigits();
        if( proj_id != null ) {
            /**
             * Calculate total paid for this project
             */
            selection = "tran_proj_id=? and pay_type in (?)" + " and COALESCE(p.isdel, 0) =0";
            selectionArgs = new String[] {proj_id+"", "payment"};

            Cursor cPayments = getDatabase().query("payment p  inner join transactions t on t._id=p.pay_tran inner join project pr on pr._id=t.tran_proj_id",
                    new String[]{
                            " sum(pay_amt) as PAIDAMT "
                    }, selection, selectionArgs, null, null, null);

            // A sum with no matching rows still returns one row, holding NULL.
            if (cPayments.moveToFirst()) {
                paid = readDouble(cPayments, "PAIDAMT");
            }

            /**
             * Calculate total amount for this project
             */
            selection = "tran_proj_id=" + proj_id;
            selection += " and COALESCE(isdel, 0) =0";

            Cursor cAmt = getDatabase().query("transactions",
                    new String[]{
                            " sum(tran_amt) as TOTALAMT "
                    }, selection, null, null, null, null);

            if (cAmt.moveToFirst()) {
                amount = readDouble(cAmt, "TOTALAMT");
            }
        }

            /**
             * Get total sold for entity
             */
            selection = "tran_en_id=" + entityId;
            selection += " and COALESCE(t.isdel, 0) =0";

        Cursor cSold = getDatabase().query("transactions t  inner join entity e on e._id=t.tran_en_id",
                new String[]{
                        " sum(tran_amt) as TOTALSOLD "
                }, selection, null, null, null, null);

        double sold = 0;

        if (cSold.moveToFirst()) {
            sold = readDouble(cSold, "TOTALSOLD");
        }

        /**
         * Get total paid for entity
         */
        selection = "pay_entity=? and pay_type in (?)" + " and COALESCE(p.isdel, 0) =0";
        selectionArgs = new String[] {entityId+"", "payment"};


        Cursor cEntityPaid = getDatabase().query("payment p  inner join entity e on e._id=p.pay_entity",
                new String[]{
                        " sum(pay_amt) as TOTALPAID "
                }, selection, selectionArgs, null, null, null, null);

        double entityPaid = 0;

        if (cEntityPaid.moveToFirst()) {
            entityPaid = readDouble(cEntityPaid, "TOTALPAID");
        }

        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827... and not 0.1.
        BigDecimal sellprice = new BigDecimal(amount);
        BigDecimal pamt = new BigDecimal(paid);
        BigDecimal newDue = sellprice.subtract(pamt);

        newDue.setScale(cur_fractiondigits, BigDecimal.ROUND_HALF_EVEN);

        newDue = new BigDecimal(0.0);
        newDue.setScale(cur_fractiondigits, BigDecimal.ROUND_HALF_EVEN);

        return new FeeInfo(cur_fractiondigits, amount, paid, sold, entityPaid, newDue.doubleValue());
    }

    public long saveProject(ProjectData project, Company company) {
        long ret_id=0;
        try {
            //TRANSACTION START *********************************************************
            getDatabase().beginTransaction();

            ContentValues values = new ContentValues();
            Customer customer = project.getEntity();
            long custId = customer.getId();

            // An id of 0 marks a customer not yet stored. Its row is inserted inside the same
            // transaction as the project.
            if( custId == 0 ) {
                // save new customer
                values.put("en_fname", customer.getFirstName());
                values.put("en_lname", customer.getLastName());
                // en_name is "first last", the form getEntityByName compares against.
                values.put("en_name", customer.getFirstName() + " " + customer.getLastName());
                values.put("en_co_id",company.getId());
                custId = insertEntity(values);
            } else {
                values.put("_id",custId);
                values.put("en_fname", customer.getFirstName());
                values.put("en_lname", customer.getLastName());
            }

            // saving new project after customer insert
            values.clear();

            values.put("pr_co_id",company.getId());
            // The appointment date must be set, or this throws before anything is inserted.
            values.put("pr_date", AppUtils.formatDateTimeSql(project.getAppointmentDate().getTime()));
            values.put("pr_entity_id",custId);
            values.put("pr_name",project.getPurpose());
            values.put("pr_cat",project.getCategory());
            values.put("pr_status",project.getStatus());
            // pr_parent takes the value of getUpdateTime(), and the stored project is read back
            // below to get that value as the parent id.
            values.put("pr_parent",project.getUpdateTime());
            SyncItem location = project.getLocation();
            // With no location, pr_loc is left out of the insert.
            if( location != null )  values.put("pr_loc",location.getId());

            putAuditInfoWithExternalId(values, "project");

            ret_id = getDatabase().insert("project", null, values);
            AppPrefs.setPurchased(getContext(),true);

            // If the new project has a parent project, update the parent's status
            long parentId = getProject(ret_id).getUpdateTime();
            // The parent's status changes only when its getAppointmentDate2() is null. The status
            // id is looked up for this company with 2.
            if (parentId > 0 && getProject(parentId).getAppointmentDate2() == null) {
                values.clear();
                values.put("_id", parentId);
                values.put("pr_status", getStatusId(company.getId(), 2));
                updateProject(values);
            }

            // This must be the last step. An exception before it skips the call, and
            // endTransaction then rolls back the customer, the project and the parent update
            // together.
            getDatabase().setTransactionSuccessful();
            //TRANSACTION END ***********************************************************
        } finally {
            getDatabase().endTransaction();
        }

        return ret_id;
    }

    public Customer getEntity(long entityId) {
        String selection = "en._id=" + entityId;
        Cursor c = getDatabase().query("entity en LEFT OUTER JOIN company co on en.en_co_id=co._id", entityColumns(), selection, null, null, null, null);
        Customer ret = null;
        // Returns null when no entity has this id. The left join keeps entities without a company.
        if( c.moveToFirst() )   ret = (Customer) mapCursor("entity", c);
        c.close();

        return ret;
    }

    /**
     * The flag update and the line recalculation share one transaction, so recalculateLines sees
     * the new flag and both commit or roll back together.
     */
    public void updateTransactionDiscountBeforeTax(Company company, long tranid, boolean applydiscb4tax) {

        try {
            //TRANSACTION START *********************************************************
            getDatabase().beginTransaction();

            // Update the transaction's discount-before-tax flag
            ContentValues values = new ContentValues();
            values.put("_id",tranid);
            AppUtils.booleanToInt(applydiscb4tax);
            values.put("tran_applydiscb4tax", applydiscb4tax ? 1 : 0);
            putAuditInfo(values);
            int n = getDatabase().update("transactions", values, "_id=" + tranid, null);
            if( n > 0 ) {
                AppPrefs.setPurchased(getContext(),true);
            }

            recalculateLines(company, tranid);

            getDatabase().setTransactionSuccessful();
            //TRANSACTION END ***********************************************************
        } finally {
            getDatabase().endTransaction();
        }
    }

    public Customer getEntityByName(String name) {
        String[] args = {name.trim(), "1"};

        // Only the column is lowercased, not the argument, so the name must be passed in lower
        // case to match. Rows whose isdel is NULL also fail isdel!=?, unlike the COALESCE checks
        // elsewhere.
        String selection = "lower(en.en_name)=? and en.isdel!=?";
        Cursor c = getDatabase().query("entity en LEFT OUTER JOIN company co on en.en_co_id=co._id", entityColumns(), selection, args, null, null, null);
        Customer ret = null;
        if( c.moveToFirst() )   ret = (Customer) mapCursor("entity", c);
        c.close();

        return ret;
    }

    public Cursor getTitleSuggestions(long Id_in, String nameStartsWith) {

        Cursor c = queryTitleSuggestions(Id_in,nameStartsWith,false);
	    return c;
    }

    public boolean saveAcceptedPayments(Company company, ArrayList<AcceptPaymentFragment.PaymentLine> lines) {
        try {
            //TRANSACTION START *********************************************************
            getDatabase().beginTransaction();
            company.getId();

            // Only selected lines become payments. All inserts commit together or none do.
            for (AcceptPaymentFragment.PaymentLine line : lines) {
                if( line.selected ) {
                    insertPayment(company, line.projectId, line.amount, line.date.getTime(), line.method, line.memo);
                }
            }
            getDatabase().setTransactionSuccessful();
            //TRANSACTION END ***********************************************************
        } finally {
            getDatabase().endTransaction();
        }
        return false;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getItem(long id) {
        Cursor c = getDatabase().query("item", new String[]{"i_barcode", "i_retailprice", "i_code", "i_name",
                "i_co_id", "i_description", "i_flagged", "i_picurl"}, "_id=" + id, null, null, null, null);
        return c;
    }

    /*********************
     * Title suggestions
     *********************/
    public Cursor queryTitleSuggestions(long Id_in, String constraint, boolean presetOnly) {
        String selectionClause = "";
        String[] constraintArray = null;
        if( AppUtils.isNotBlank(constraint) ) {
            selectionClause = " WHERE title LIKE ? ";
            constraintArray = new String[] {
                    (presetOnly ? "%" : "") + constraint + "%"
            };
        }

        // Free-text line titles and item names of the company
        String co_id=String.valueOf(Id_in);
        String query = " select * from (  " +
                "\tselect "+
                "\t\tdistinct (tl.tl_title) as title, "+
                "\t\t0 as _id, " +
                "\t\t'' as price, " +
                "\t  \t'' as taxrate,\t "+
                "\t\t'' as description " +
                "\tfrom tranline tl "+
                "\twhere tl_co_id="+ co_id+" "+
                "\t\tand (tl_item is NULL or tl_item='' or tl_item=0) "+

                " UNION "+

                "   select "+
                "\t  \ttrim(i.i_name) as title, "+
                "\t\t(i._id) as _id, "+
                "\t\t(i.i_retailprice) as price, "+
                "\t  \t'' as taxrate,\t "+
                "\t\t(i.i_description) as description " +
                "   from item i "+
                "\twhere i_co_id="+co_id+" and trim(i.i_name)<>''" +
                "  )  "+

                selectionClause+

                " order by title asc, _id desc ";

        Cursor c = getDatabase().rawQuery(query, constraintArray);

        return c;
    }

    public Measurements calculateLineAmounts(double qty, double rate, boolean taxable, boolean taxable2, double tax1, double tax2,
                                             double Discount, boolean discountIsPercent, boolean applyDiscount, String grossrate,
                                             String amount, boolean taxCalculationFormula, int defaultTaxType, boolean ratePriceIsExclusive ) {
        BigDecimal zero = BigDecimal.ZERO;
        BigDecimal proportion = new BigDecimal(100);
        BigDecimal tquantity = new BigDecimal(qty);
        BigDecimal trate = new BigDecimal(rate);
        BigDecimal ttax1 = new BigDecimal(tax1);
        BigDecimal ttax2 = new BigDecimal(tax2);
        BigDecimal discount = new BigDecimal(Discount);

        // Tax types 3 and 4 use the second tax; with type 4 it is charged on top of tax1
        boolean enableTax2 = defaultTaxType == 3 || defaultTaxType == 4;
        boolean compoundTax2 = defaultTaxType == 4;

        // Back-calculate the rate without taxes
        BigDecimal netRate;
        if( ratePriceIsExclusive ) {
            // With side-by-side taxes (type 3) and taxable2 set, both rates come off in one step,
            // so 10 and 5 divide the rate by 1.15.
            BigDecimal taxrate = taxable2 && enableTax2 && !compoundTax2 ? ttax1.add(ttax2) : ttax1;
            netRate = trate.divide(new BigDecimal(1).add(taxrate.divide(proportion)), 8, BigDecimal.ROUND_HALF_EVEN);
            if( enableTax2 && compoundTax2 ) {
                netRate = netRate.divide(new BigDecimal(1).add(ttax2.divide(proportion)), 8, BigDecimal.ROUND_HALF_EVEN);
            }
        } else {
            // netRate is only read when the rate includes tax.
            netRate = null;
        }

        int taxtype = resolveTaxType(taxCalculationFormula, defaultTaxType);

        // The gross amount is always quantity times the rate as entered, whether or not the rate
        // includes tax.
        BigDecimal grossAmount = tquantity.multiply(trate);
        BigDecimal baseAmount;
        if( ratePriceIsExclusive ) {
            baseAmount = tquantity.multiply(netRate);
        } else {
            baseAmount = grossAmount;
        }

        BigDecimal idiscount;
        BigDecimal itax;
        BigDecimal itax2;
        BigDecimal iamount;
        // Example: base 100 with a 10 percent discount takes 10 off, leaving 90, and tax1 at 10 on
        // that is 9.
        if( applyDiscount ) {
            // Discount comes off before the taxes are calculated
            if( discountIsPercent ) {
                idiscount = baseAmount.multiply(discount.divide(proportion));
            } else {
                idiscount = discount;
            }
            BigDecimal discounted = baseAmount.subtract(idiscount);
            if( !enableTax2 && taxable ) {
                itax = discounted.multiply(ttax1.divide(proportion));
            } else {
                itax = zero;
            }
            if( enableTax2 && !compoundTax2 ) {
                if( taxable && taxable2 ) {
                    itax = discounted.multiply(ttax1.divide(proportion));
                    itax2 = discounted.multiply(ttax2.divide(proportion));
                } else {
                    itax2 = zero;
                }
                if( !taxable && taxable2 ) {
                    itax2 = discounted.multiply(ttax2.divide(proportion));
                }
                if( taxable && !taxable2 ) {
                    itax = discounted.multiply(ttax1.divide(proportion));
                }
            } else {
                itax2 = zero;
            }
            if( enableTax2 && compoundTax2 ) {
                if( taxable && taxable2 ) {
                    itax = discounted.multiply(ttax1.divide(proportion));
                    // Compound tax2 is charged on the discounted amount plus tax1. Example:
                    // discounted 90 with tax1 at 10 gives 9, and tax2 at 5 gives (90 + 9) × 0.05 =
                    // 4.95.
                    itax2 = discounted.add(itax).multiply(ttax2.divide(proportion));
                }
                if( !taxable && taxable2 ) {
                    itax2 = discounted.multiply(ttax2.divide(proportion));
                }
                if( taxable && !taxable2 ) {
                    itax = discounted.multiply(ttax1.divide(proportion));
                }
            }
            iamount = discounted;
            // When the rate includes tax, the amount stays net of tax because the taxes are
            // already inside the entered rate.
            if( !ratePriceIsExclusive ) {
                iamount = iamount.add(itax.add(itax2));
            }
        } else {
            // All four start at zero so the branch below only has to set the taxes that apply and
            // the rest stay zero.
            iamount = zero;
            itax = iamount;
            idiscount = itax;
            itax2 = idiscount;
        }

        // Example: base 100 with tax1 at 10 makes 110, a 10 percent discount takes 11 off, and the
        // amount is 99. A fixed discount is subtracted as given.
        if( !applyDiscount ) {
            // Taxes on the full amount, discount comes off the taxed total
            if( !enableTax2 && taxable ) {
                itax = baseAmount.multiply(ttax1.divide(proportion));
            }
            if( enableTax2 && !compoundTax2 ) {
                if( taxable && taxable2 ) {
                    itax = baseAmount.multiply(ttax1.divide(proportion));
                    itax2 = baseAmount.multiply(ttax2.divide(proportion));
                }
                if( !taxable && taxable2 ) {
                    itax2 = baseAmount.multiply(ttax2.divide(proportion));
                }
                if( taxable && !taxable2 ) {
                    itax = baseAmount.multiply(ttax1.divide(proportion));
                }
            }
            if( enableTax2 && compoundTax2 ) {
                if( taxable && taxable2 ) {
                    itax = baseAmount.multiply(ttax1.divide(proportion));
                    itax2 = baseAmount.add(itax).multiply(ttax2.divide(proportion));
                }
                if( !taxable && taxable2 ) {
                    itax2 = baseAmount.multiply(ttax2.divide(proportion));
                }
                if( taxable && !taxable2 ) {
                    itax = baseAmount.multiply(ttax1.divide(proportion));
                }
            }
            BigDecimal subtotalWithTax = baseAmount.add(itax).add(itax2);
            if( discountIsPercent ) {
                // The percent is replaced here by the money amount, so idiscount and the discount
                // in the result differ from this point on.
                discount = subtotalWithTax.multiply(discount.divide(proportion));
            }
            iamount = subtotalWithTax.subtract(discount);
            idiscount = discount;
        }

        // Amount from an entered gross rate or amount
        BigDecimal enteredAmount = AppUtils.isNotBlank(grossrate)
                ? tquantity.multiply(new BigDecimal(grossrate))
                : AppUtils.isNotBlank(amount) ? tquantity.multiply(new BigDecimal(amount))
                : zero;

        // Round off amounts to prevent recurring decimals
        BigDecimal roundedTax1 = itax.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedTax2 = itax2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedDiscount = idiscount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedAmount = iamount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedGross = grossAmount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedEntered = enteredAmount.setScale(8, BigDecimal.ROUND_HALF_EVEN);

        Measurements measurements = new Measurements();
        measurements.tax1Amount = roundedTax1.doubleValue();
        measurements.tax2Amount = roundedTax2.doubleValue();
        measurements.discountAmount = roundedDiscount.doubleValue();
        measurements.totalAmount = roundedAmount.doubleValue();
        measurements.grossAmount = roundedGross.doubleValue();
        measurements.enteredAmount = roundedEntered.doubleValue();
        measurements.quantity = qty;
        measurements.rate = rate;
        measurements.taxType = taxtype;
        measurements.taxable = taxable;
        // Set from the same flag that triggers the back-calculation of the net rate.
        measurements.rateIncludesTax = ratePriceIsExclusive;
        measurements.tax1Rate = tax1;
        measurements.tax2Rate = tax2;
        measurements.discountIsPercent = discountIsPercent;
        // Holds the discount as passed in, not the computed money amount.
        measurements.discount = Discount;
        return measurements;
    }

    public LocationData getLocation(long id) {
        // The inner join drops locations without a matching company, while getLocationByName uses
        // a left join.
        Cursor c = getDatabase().query(
                "location loc inner join company c on c._id=loc.loc_co",
                locationColumns(),
                "loc._id=" + id, null, null, null, null);

        LocationData ret = null;
        if( c.moveToFirst() )   ret = (LocationData) mapCursor("location", c);
        c.close();

        return ret;
    }

    public Cursor getProjectTransactions(long projectId) {
        String selection = "tran_proj_id=" + projectId;
        selection += " and COALESCE(t.isdel, 0) =0";

        // The index comments mark column positions. Adding a column in the middle shifts every
        // later index. Newest ids come first.
        return getDatabase().query("transactions t  inner join entity e on e._id=t.tran_en_id  left outer join status s on s._id=t.tran_status",
                new String[]{
                        "t._id", // 0
                        "tran_amt",
                        "tran_disc",
                        "tran_shipping",
                        "tran_en_id",
                        "tran_tax1", // 5
                        "tran_date",
                        "tran_id",
                        "tran_no",
                        "tran_gross",
                        "tran_disc", // 10
                        "tran_disctype",
                        "tran_applydisc_ispct",
                        "tran_applydisc",
                        "tran_applydiscb4tax",
                        "tran_applydiscpct", // 15
                        "tran_tax1",
                        "en_name",
                        "st_name"
                }, selection, null, null, null, "t._id desc");
    }

    public LocationData getLocationByName(String name, long companyId) {
        String[] args = {name.trim(), String.valueOf(companyId), "1"};

        Cursor c = getDatabase().query(
                "location loc LEFT OUTER JOIN company c on loc.loc_co=c._id",
                locationColumns(),
                "lower( loc.loc_name)=? and loc.loc_co=? and loc.isdel!=?", args, null, null, null);

        LocationData ret = null;
        if( c.moveToFirst() )   ret = (LocationData) mapCursor("location", c);
        c.close();

        return ret;
    }

    public Cursor getPayment(long id) {
        Cursor c = getDatabase().query("payment", new String[]{"_id",
                        "pay_amt",
                        "pay_date",
                        "pay_memo",
                        "pay_tran",
                        "pay_method"
                },
                "_id=" + id, null, null, null, null);
        return c;
    }

    /**
     * Reference counted: the database is closed only when the count reaches exactly zero, so each
     * open needs one matching close.
     */
    public void close() {
        if( mOpenCounter.decrementAndGet() == 0 ) {
            // Closing database
            database.close();
        }
    }

    public Cursor getTransactionPayments(long id) {
        String selection = "pay_tran=? ";
        selection += " and COALESCE(isdel, 0) =0";
        String[] args = {"" + id};
        Cursor c = getDatabase().query("payment", new String[]{"_id",
                        "pay_date","pay_memo","pay_amt"
                },
                selection, args, null, null, "pay_date desc ");
        // The cursor is returned already on its first row. Reading it with a plain moveToNext loop
        // would skip that row.
        c.moveToFirst();
        return c;
    }

    public int countProjectTransactions(long projectId) {
        int ret = 0;
        String selection = "tran_proj_id=" + projectId;
        selection += " and COALESCE(isdel, 0) =0";

        Cursor c = getDatabase().query("transactions", new String[]{" count(_id) as TOTALCOUNT "}, selection, null, null, null, null);

        if (c.moveToFirst()) {
            ret = getIntColumn(c, "TOTALCOUNT");
        }

        c.close();
        return ret;
    }

    public Cursor getPaymentMethodSuggestions(long Id_in, String constraint) {

        Cursor c = queryPaymentMethodSuggestions(Id_in,constraint,false);
        return c;
    }

    public boolean updateCompany(long co_id, ContentValues cv) {

	    putAuditInfo(cv);
	    int n = getDatabase().update("company", cv, "_id=" + co_id, null);
	    // Returns true only when a row with that id was updated.
	    if( n > 0 ) {
		    AppPrefs.setPurchased(getContext(),true);
	    }
	    return ( n > 0 );
    }

    /**
     * Helper methods
     */
    public long getMaxPaymentTranNo(long co_id_in) {
        long ret = 0;
        String selection = "pay_co=" + co_id_in;
        selection += " and COALESCE(isdel, 0) =0";
        String query = " SELECT max(pay_tranno) FROM payment WHERE " + selection;
        // The max() aggregate always yields one row, so moveToFirst finds a row even when the
        // company has no payments.
        Cursor c = getDatabase().rawQuery(query, null);
        c.moveToFirst();
        ret = c.getInt(0);
        c.close();
        return ret;
    }

    /**
     * Returns an empty record when no template matches. With several matches, only the first is
     * used.
     */
    public ClinicalRecord getTemplate(long co_id_in, int tp_type) {

        ClinicalRecord ret = new ClinicalRecord();
        Cursor c = getDatabase().query(
                "tpl_print",
                new String[]{
                        "_id",
                        "tp_co_id",
                        "tp_text",
                        "tp_type",
                        "tp_name",
                }, "tp_co_id=? AND tp_type=?", new String[]{co_id_in+"",tp_type+""}, null, null, null);

        if (c.moveToFirst()) {
            ret.setData(getStringValue(c, "tp_text"));
            ret.setDataUnused(getStringValue(c, "tp_name"));
            ret.setKind(getIntColumn(c, "tp_type"));
            ret.setId(getLongColumn(c, "_id"));
            ret.setIdUnused(co_id_in);
        }

        return ret;
    }

    /**
     * The preset types from resources are added with UNION, and group by collapses a method that
     * is both used and preset. A preset containing a single quote would break the query text. Rows
     * with a NULL isinactive fail <>1 and are left out.
     */
    public Cursor queryPaymentMethodSuggestions(long Id_in, String constraint, boolean presetOnly) {

        String[] constraintArray = null;
        String selectionClause = "";
        if( AppUtils.isNotBlank(constraint) ) {
            selectionClause = " WHERE pay_method LIKE ? ";
            constraintArray = new String[] {
                    (presetOnly ? "%" : "") + constraint + "%"
            };
        }

        // Payment methods already used by the company
        String query = " select * from  (select * from (  select \tpay_method as _id, pay_method  from payment where pay_co="+Id_in+
                " and pay_type in ('payment')"+
                " and isinactive<>1 "+
                " and   trim(pay_method) != '' ) ";

        // Add the preset payment types
        String certs = " ";
        String[] ikeys = context.getResources().getStringArray(R.array.payment_types);
        for( int i=0; i < ikeys.length; i++ ) {
            certs += " UNION SELECT '', '" + ikeys[i] + "' ";
        }

        query += certs + " ) ";
        query += selectionClause;
        query += " group by pay_method order by pay_method asc";

        Cursor c = getDatabase().rawQuery(query, constraintArray);

        return c;
    }

}
