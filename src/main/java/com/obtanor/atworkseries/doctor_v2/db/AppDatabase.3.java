package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obtanor.atworkseries.doctor_v2.data.Attachment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.PaymentData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.TransactionData;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;

public class AppDatabase implements Serializable {
    private static AppDatabase instance;
    private AtomicInteger counter;
    private SQLiteDatabase database;
    private Context context;


    /*-----------------------------------------------------------------------------------------------
    Value preparation per table
    -----------------------------------------------------------------------------------------------*/

    /*-----------------------------------------------------------------------------------------------
     * Common (for all tables)
     *-----------------------------------------------------------------------------------------------*/
    private void normalizeValues(ContentValues values) {
        putAuditInfo(values);
    }

    /*-----------------------------------------------------------------------------------------------
     * PAYMENT
     *-----------------------------------------------------------------------------------------------*/
    private void preparePayment(ContentValues values) {
        // A blank or missing pay_date is filled with today's date, so a stored payment always
        // carries a date.
        putAuditInfo(values);
        values.getAsLong("pay_entity");
        values.getAsLong("pay_parent");
        if (AppUtils.isBlank(values.getAsString("pay_date"))) {
            values.put("pay_date", AppUtils.formatDate(new Date()));
        }
    }

    /*-----------------------------------------------------------------------------------------------
     * TRANLINE    misc
     *-----------------------------------------------------------------------------------------------*/
    private void updateLineCount(ContentValues parameters) {
        //calculate tl_no value before storing to DB
        boolean isCreate = AppUtils.isBlank(parameters.getAsString("_id"));
        // Only new lines (blank _id) get a number. It is the count of lines already on the parent,
        // so numbering starts at 0: with three existing lines the new one gets tl_no 3.
        if (isCreate) {
            String tranId = parameters.getAsString("tl_parent");
            Cursor cursor = getDatabase().query(
                    "tranline",
                    new String[]{" COUNT (" + "_id" + ") as TOTAL_LINES "},
                    "tl_parent=" + tranId,
                    null, null, null, null);
            boolean hasItem = cursor.moveToFirst();
            // COUNT always yields one row. The 0 fallback only applies if the cursor comes back
            // empty.
            long lineCount = hasItem ? getLongColumn(cursor, "TOTAL_LINES") : 0;
            parameters.put("tl_no", lineCount);
            cursor.close();
        }

        //normalize
        putAuditInfo(parameters);
    }

    /*-----------------------------------------------------------------------------------------------
    Select
    -----------------------------------------------------------------------------------------------*/

    private Collection<? extends DataRecord> getTemplateNotes(boolean all) {
        ArrayList<DataRecord> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!all) {
                // The row is selected when it changed after its last sync stamp, or when it was
                // never stamped. length(NULL) is NULL, so ifnull turns both a NULL and an empty
                // sti into 0.
                selection = "(tpl.utime > tpl.sti)  or ifnull(length(tpl.sti), 0)=0 ";
            }

            // The inner join drops templates whose company row is missing, even when all is true.
            cursor = getDatabase().query(
                    "tpl_notes tpl  inner join company co on co._id=tpl.tn_co_id",
                    templateColumns(),
                    selection,
                    null, null, null, null);

            boolean hasItem = cursor.moveToFirst();
            if (hasItem) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    DataRecord record = (DataRecord) mapCursor("tpl_notes", cursor);
                    if (record != null) {
                        list.add(record);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("DBService", "Failed to get prefs: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return list;
    }

    /**
     * Same selection rules as getTemplateNotes, applied to the tpl_print table and its own column
     * list.
     */
    private Collection<? extends DataRecord> getTemplatePrints(boolean all) {
        ArrayList<DataRecord> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!all) {
                selection = "(tpp.utime > tpp.sti)  or ifnull(length(tpp.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "tpl_print tpp  inner join company co on co._id=tpp.tp_co_id",
                    termsTemplateColumns(),
                    selection,
                    null, null, null, null);

            boolean hasItem = cursor.moveToFirst();
            if (hasItem) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    DataRecord item = (DataRecord) mapCursor("tpl_print", cursor);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("DBService", "Failed to get prefs: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return list;
    }

    /**
     * Exact, case-sensitive match: "Invoice" and null both give false.
     */
    public static boolean isInvoice(String transactionName) {
        return "invoice".equals(transactionName);
    }

    private void preparePaymentForCompany(long companyId, ContentValues values) {
        // the payment's entity is taken from the transaction it pays
        if (values.containsKey("pay_tran")) {
            values.put("pay_entity", getTranEntityId(values.getAsLong("pay_tran")));
        }
        // pay_co is forced to the given company, replacing any value the caller passed.
        values.put("pay_co", companyId);
        preparePayment(values);
        putPaymentIds(values, false, companyId);
        putAuditInfo(values);
    }

    private void prepareTransaction(ContentValues values) {
        Long companyId = values.getAsLong("tran_co_id");
        // A missing company id falls back to the default company before anything else reads it.
        if (companyId == null) {
            companyId = getDefaultCompanyId();
            values.put("tran_co_id", companyId);
        }
        boolean isCreate = AppUtils.isBlank(values.getAsString("_id"));
        boolean taxable = true;
        if (isCreate) {
            // new transactions take their tax settings from the current company
            Company company = getCurrentCompany();
            // On create, tax type 1 marks the transaction non-taxable. Both rate columns start at
            // "0" whatever the company type.
            if (1 != company.getTaxType()) {
                company.getTax1Rate();
                company.getTax2Rate();
            } else {
                taxable = false;
            }
            values.put("tran_co_id", company.getId());
            values.put("tran_taxable", taxable);
            values.put("tran_tax1rate", "0");
            values.put("tran_tax2rate", "0");
            values.put("tran_taxinc", company.isTaxInclusive());
            values.put("idext", AppUtils.generateIdext("transactions"));
            assignTranNumber(values, false, companyId);
        } else {
            String taxTypeText = values.getAsString("tl_taxtype");
            values.getAsString("tl_taxtype");
            // On update, tl_taxtype drives the tax columns. 1 clears both rates and the taxable
            // flag, 2 clears only the second rate, and 3 or 4 just set taxable. A text that does
            // not convert to an integer is ignored.
            if (AppUtils.isNotBlank(taxTypeText)) {
                Integer taxTypeValue = values.getAsInteger("tl_taxtype");
                if (taxTypeValue != null) {
                    int taxType = taxTypeValue;
                    if (1 == taxType) {
                        values.put("tran_tax1rate", "0");
                        values.put("tran_tax2rate", "0");
                        values.put("tran_taxable", 0);
                    }
                    if (2 == taxType) {
                        values.put("tran_tax2rate", "0");
                        values.put("tran_taxable", 1);
                    }
                    if (3 == taxType || 4 == taxType) {
                        values.put("tran_taxable", 1);
                    }
                    String tax1Rate = values.getAsString("tran_tax1rate");
                    String tax2Rate = values.getAsString("tran_tax2rate");
                    // A blank first rate is stored as "0". The second rate is written back as it
                    // stands.
                    values.put("tran_tax1rate", !AppUtils.isBlank(tax1Rate) ? tax1Rate : "0");
                    values.put("tran_tax2rate", tax2Rate);
                }
            }
        }
        putAuditInfo(values);
    }

    /**
     * The inner joins return only transactions whose entity, project and company rows all exist.
     * Each result gets its lines loaded with one extra query per transaction.
     */
    private Collection<? extends DataRecord> getTransactions(boolean loadAll) {
        ArrayList<DataRecord> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!loadAll) {
                // Same sync filter as the template queries: changed since the sync stamp, or never
                // stamped.
                selection = "tran.utime > tran.sti or ifnull(length(tran.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "transactions tran  inner join entity e on e._id = tran.tran_en_id inner join project p on p._id = tran.tran_proj_id inner join company c on c._id = tran.tran_co_id",
                    transactionColumns(),
                    selection,
                    null, null, null, null);

            boolean hasItem = cursor.moveToFirst();
            if (hasItem) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    TransactionData tranData = (TransactionData) mapCursor("transactions", cursor);
                    if (tranData != null) {
                        tranData.setLines(loadTranLinesJson(tranData.getId()));
                        list.add(tranData);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("DBService", "Failed to get transactions: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return list;
    }

    private PaymentData findPayment(String idext) {
        // A null idext returns null without querying.
        if (idext == null) {
            return null;
        }
        Cursor cursor = null;
        PaymentData item = null;
        try {
            String selection = "accttrans.idext=?";

            cursor = getDatabase().query(
                    "payment accttrans  inner join company c on c._id = accttrans.pay_co inner join entity e on e._id = accttrans.pay_entity inner join transactions t on t._id = accttrans.pay_tran",
                    paymentColumns(), selection, new String[]{idext},
                    null, null, null);
            boolean hasRow = cursor.moveToFirst();
            if (hasRow) {
                Object item1 = mapCursor("payment", cursor);

                item = (PaymentData) item1;
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    private Collection<? extends DataRecord> getProjectsLocations(boolean loadAll) {
        ArrayList<DataRecord> recordList = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!loadAll) {
                // loadAll false keeps only rows changed since their sync stamp or never stamped.
                selection = "(v.utime > v.sti)  or ifnull(length(v.sti), 0)=0 ";
            }

            // Status and location are left-joined, so projects without them are still listed.
            // Entity and company are required.
            cursor = getDatabase().query(
                    "project v  inner join entity e on e._id=v.pr_entity_id inner join company c on c._id=v.pr_co_id left outer join status s on s._id=v.pr_status left outer join location l on l._id=v.pr_loc",
                    projectLocationColumns(),
                    selection,
                    null, null, null, null);

            //try to get Parent IDs in a separate query
            HashMap<Long, Long> parentUTimeIndexMap = new HashMap<>();
            boolean hasItem = cursor.moveToFirst();
            if (hasItem) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    ProjectData item = (ProjectData) mapCursor("project", cursor);
                    if (item != null) {
                        recordList.add(item);
                        // Records with no positive update time are left out of the map. For equal
                        // keys the later row's index replaces the earlier one.
                        if (item.getUpdateTime() > 0) {
                            parentUTimeIndexMap.put(item.getUpdateTime(), new Long(i));
                        }
                    }
                }
            }

            if (!parentUTimeIndexMap.isEmpty()) {
                Long[] parentIds = parentUTimeIndexMap.keySet().toArray(new Long[0]);
                String[] parentIdArgs = new String[parentIds.length];
                for (int k = 0; k < parentIds.length; k++) {
                    parentIdArgs[k] = String.valueOf(parentIds[k]);
                }

                Cursor c2 = getDatabase().query(
                        "project",
                        new String[]{"_id", "idext"},
                        "_id in (" + StringUtils.repeat("?", ", ", parentIds.length) + ")",
                        parentIdArgs,
                        null, null, null);

                boolean hasItem2 = c2.moveToFirst();
                if (hasItem2) {
                    for (int i = 0; i < c2.getCount(); i++) {
                        c2.moveToPosition(i);
                        long id = AppDatabase.getLongColumn(c2, "_id");
                        String parentId = AppDatabase.getStringValue(c2, "idext");

                        Long x1 = parentUTimeIndexMap.get(id);
                        ProjectData entRec = (ProjectData) recordList.get(x1.intValue());
                        if (entRec != null) {
                            entRec.setParentId(parentId);
                        }
                    }
                }
                c2.close();
            }

        } catch (Exception ex) {
            Log.e("DBService", "Failed to get visits: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recordList;
    }

    private Attachment findAttachment(String idext) {
        // A null idext returns null without querying. Only the first matching attachment is
        // mapped.
        if (idext == null) {
            return null;
        }
        Cursor cursor = null;
        Attachment item = null;
        try {
            String selection = "att.idext=?";
            cursor = getDatabase().query(
                    "attachment att  inner join company c on c._id = att.att_co_id",
                    attachmentColumns(),
                    selection,
                    new String[]{idext},
                    null, null, null);
            boolean hasRow = cursor.moveToFirst();
            if (hasRow) {
                item = (Attachment) mapCursor("attachment", cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    private String[] attachmentColumns() {
        // Columns shared with the joined company table are aliased with an att_ or c_ prefix, so
        // idext, _id and the audit fields of the two tables don't collide in the cursor.
        return new String[]{"att_co_id", "att_date", "att_title", "att_desc", "att_text", "att_path", "att_type", "att_bid", "att_refid", "att_reftype", "att_reftag", "att_file_id", "att_cat",
                "c.idext as c_idext",
                "att.isdel as att_isdel",
                "att.isinactive as att_isinactive", "att._id as att__id", "att.sid as att_sid",
                "att.idext as att_idext", "att.sti as att_sti",
                "att.cby as att_cby", "att.ctime as att_ctime", "att.utime as att_utime",
                "att.uby as att_uby", "att.pub as att_pub"};
    }

    /**
     * A convenience method to read a boolean state value from cursor for `value == 1 ?`
     *
     * @param cursor Database cursor with result value
     * @param field  column name
     * @return `value == 1 ?`
     */
    public static boolean readBoolean(Cursor cursor, String field) {
        // Only a stored 1 counts as true; 0, 2 or -1 all read as false.
        return cursor.getInt(cursor.getColumnIndex(field)) == 1;
    }


    private boolean recalculateLines(Company myCompany, long transactionId) {
        boolean flag = false;
        Cursor headerCursor = getTransactionDetails(transactionId);
        //the given id is for transaction header
        boolean hashItem = headerCursor.moveToFirst();
        // Without a header row nothing is recalculated and false is returned.
        if (hashItem) {
            boolean isTaxIncluded = readBoolean(headerCursor, "tran_taxinc");
            boolean isTaxable = readBoolean(headerCursor, "tran_taxable");
            // A header tax type of 0 is replaced by 2 or 1 depending on the taxable flag.
            int taxType = AppDatabase.resolveTaxType(
                    isTaxable, getIntColumn(headerCursor, "tl_taxtype"));


            //recalculate each line and update in database
            Cursor linesCursor = getTranlinesByParent(transactionId);
            boolean hasLine = linesCursor.moveToFirst();
            if (hasLine) {
                double taxRate1 = AppDatabase.readDouble(headerCursor, "tran_tax1rate");
                double taxRate2 = AppDatabase.readDouble(headerCursor, "tran_tax2rate");
                boolean doesApplyDiscBeforeTax = AppDatabase.readBoolean(headerCursor, "tran_applydiscb4tax");

                ContentValues values = new ContentValues();

                for (int i = 0; i < linesCursor.getCount(); i++) {
                    linesCursor.moveToPosition(i);
                    long lineId = AppDatabase.getLongColumn(linesCursor, "_id");
                    long itemId = AppDatabase.getLongColumn(linesCursor, "tl_item");

                    double qty = AppDatabase.readDouble(linesCursor, "tl_qty");
                    double unitAmount = AppDatabase.readDouble(linesCursor, "tl_rate");
                    double enteredDisc = AppDatabase.readDouble(linesCursor, "tl_disc");
                    double enteredDiscRate = AppDatabase.readDouble(linesCursor, "tl_discrate");
                    double tl_tax1rate = AppDatabase.readDouble(linesCursor, "tl_tax1rate");
                    double tl_tax2rate = AppDatabase.readDouble(linesCursor, "tl_tax2rate");

                    boolean tl_taxable = readBoolean(linesCursor, "tl_taxable");
                    boolean isDiscPct = readBoolean(linesCursor, "tl_discispct");
                    // For a fixed-amount discount, the entered amount is passed in the rate
                    // argument, with isDiscPct telling the calculation how to read it.
                    if (!isDiscPct) {
                        enteredDiscRate = enteredDisc;
                    }
                    Measurements amounts = calculateLineAmounts(qty, unitAmount,
                            tl_taxable, tl_taxable
                            , tl_tax1rate, tl_tax2rate, enteredDiscRate, isDiscPct,
                            doesApplyDiscBeforeTax

                            , null, null, isTaxable, taxType, isTaxIncluded);
                    // Result slots: D is the gross line amount, F the total, C the discount, A and
                    // B the two taxes.
                    double grossLineAmount = amounts.measureD;
                    double totalAmount = amounts.measureF;
                    double totalDisc = amounts.measureC;
                    double totalTax1 = amounts.measureA;
                    double totalTax2 = amounts.measureB;

                    // One ContentValues is reused for every line, so it is cleared first to stop
                    // columns leaking between lines.
                    values.clear();
                    values.put("_id", lineId);
                    values.put("tl_item", itemId);
                    values.put("tl_parent", transactionId);

                    values.put("tl_amount", AppUtils.formatAmount8(grossLineAmount));
                    values.put("tl_disc", AppUtils.formatAmount8(totalDisc));
                    values.put("tl_grossamt", AppUtils.formatAmount8(totalAmount));
                    // When the header is not taxable, the tax amounts and rates are stored as "0"
                    // and each line's taxable flag follows the header, not the line.
                    values.put("tl_tax1", isTaxable ? AppUtils.formatAmount8(totalTax1) : "0");
                    values.put("tl_tax2", isTaxable ? AppUtils.formatAmount8(totalTax2) : "0");
                    values.put("tl_qty", qty);
                    values.put("tl_rate", unitAmount);
                    values.put("tl_tax1rate", isTaxable ? AppUtils.formatAmount8(tl_tax1rate) : "0");
                    values.put("tl_tax2rate", isTaxable ? AppUtils.formatAmount8(tl_tax2rate) : "0");
                    AppUtils.booleanToInt(isTaxable);
                    values.put("tl_taxable", isTaxable ? 1 : 0);
                    //store
                    flag = insertLine(myCompany, values);
                }
            }
        }
        return flag;
    }

    private void resolveForeignKey(ContentValues values, String columnId, String tableName) {
        String code = values.getAsString(columnId);
        if (code != null) {
            long linkedCatId = getIdByIdext(tableName, code);
            // The code is replaced by the local _id only when a row is found (id > 0). Otherwise
            // the column keeps the original code.
            if (linkedCatId > 0) {
                values.put(columnId, linkedCatId);
            }
        }
    }

    private Context getContext() {
        return context;
    }

    // a tax type of 0 is unset: derive it from the taxable flag
    public static int resolveTaxType(boolean taxable, int taxType) {
        // Any non-zero type passes through unchanged: (true, 0) gives 2, (false, 0) gives 1,
        // (false, 3) gives 3.
        if (taxType == 0) {
            if (taxable) {
                taxType = 2;
            } else {
                taxType = 1;
            }
        }
        return taxType;
    }

    public static Calendar readCalendar(Cursor cursor, String field) {
        return AppUtils.getCalendar(cursor, field);
    }

    public static double readDouble(Cursor c, String field) {
        // A null cursor reads as 0 rather than throwing. A missing column still fails in
        // getColumnIndex.
        return c != null ? c.getDouble(c.getColumnIndex(field)) : 0d;
    }

    public Customer findEntity(String idext) {
        if (idext == null) {
            return null;
        }
        Cursor cursor = null;
        Customer item = null;
        try {
            String selection = "en.idext=?";
            // The left join keeps entities that have no company row, unlike the inner-joined
            // lookups here.
            cursor = getDatabase().query(
                    "entity en LEFT OUTER JOIN company co on en.en_co_id=co._id",
                    entityColumns(), selection, new String[]{idext}, null, null, null);
            boolean hasRow = cursor.moveToFirst();
            if (hasRow) {
                Object item1 = mapCursor("entity", cursor);
                item = (Customer) item1;
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    public long saveInTransaction(Company myCompany, long amount, Long serviceId, String
            originalLineText, String sLineDesc, Measurements measurements) {
        long tranlineId;
        try {
            // If insertTranline throws, setTransactionSuccessful is skipped, so endTransaction
            // rolls the insert back and the exception reaches the caller.
            getDatabase().beginTransaction();
            tranlineId = insertTranline(myCompany, amount, serviceId, originalLineText, sLineDesc, measurements);
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();

        }

        return tranlineId;
    }


    public Customer findEntityByValues(ContentValues parameters) {
        ArrayList<String> whereArgs = new ArrayList<>(2);
        Customer result = null;
        Cursor cursor = null;
        boolean hasRow = false;
        try {
            String sCond = "";

            // Each key present adds one condition and one argument in the same order, keeping each
            // "?" paired with its value. A key present with a different value never matches, since
            // all conditions are ANDed.
            if (parameters.containsKey("en_fname")) {
                sCond += " and en.en_fname=?";
                whereArgs.add(parameters.getAsString("en_fname"));
            }
            if (parameters.containsKey("en_lname")) {
                sCond += " and en.en_lname=?";
                whereArgs.add(parameters.getAsString("en_lname"));
            }
            if (parameters.containsKey("en_code")) {
                sCond += " and en.en_code=?";
                whereArgs.add(parameters.getAsString("en_code"));
            }
            if (parameters.containsKey("en_email")) {
                sCond += " and en.en_email=?";
                whereArgs.add(parameters.getAsString("en_email"));
            }
            if (parameters.containsKey("en_gender")) {
                sCond += " and en.en_gender=?";
                whereArgs.add(parameters.getAsString("en_gender"));
            }
            if (parameters.containsKey("en_dob")) {
                sCond += " and en.en_dob=?";
                whereArgs.add(parameters.getAsString("en_dob"));
            }
            if (parameters.containsKey("en_address")) {
                sCond += " and en.en_address=?";
                whereArgs.add(parameters.getAsString("en_address"));
            }
            if (parameters.containsKey("en_refer")) {
                sCond += " and en.en_refer=?";
                whereArgs.add(parameters.getAsString("en_refer"));
            }
            // drop the leading " and "
            sCond = sCond.substring(5);
            String[] wArgs = new String[whereArgs.size()];
            cursor = getDatabase().query(
                    "entity en LEFT OUTER JOIN company co on en.en_co_id=co._id",
                    entityColumns(),
                    sCond,
                    whereArgs.toArray(wArgs),
                    null, null, null);


            // Only the first matching entity is returned, even when several rows match the given
            // values.
            hasRow = cursor.moveToFirst();
            if (hasRow) {
                Object item = mapCursor("entity", cursor);

                result = (Customer) item;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
