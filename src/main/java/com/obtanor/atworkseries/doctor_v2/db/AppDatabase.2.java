package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppDatabase implements Serializable {

    private static AppDatabase instance;
    private AtomicInteger counter;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    /**
     * Shared columns are aliased with a "tl_" prefix so they stay apart from the same names on
     * other joined tables. Columns already named "tl_..." need no alias. Queries using this list
     * must alias tranline as "tl".
     */
    private String[] tranlineColumns() {
        return new String[] {
                "tl_item"
                , "tl_title"
                , "tl_description"
                , "tl_qty"
                , "tl_rate"
                , "tl_amount"
                , "tl_grossamt"
                , "tl_cost"
                , "tl_taxable"
                , "tl_tax1"
                , "tl_tax2"
                , "tl_tax1rate"
                , "tl_tax2rate"
                , "tl_disc"
                , "tl_discispct" //$NON-NLS-1$
                , "tl_discrate" //$NON-NLS-1$
                , "tl_no"
                , "tl._id as tl__id"
                , "tl.idext as tl_idext"
                , "tl.isdel as tl_isdel" //$NON-NLS-1$
                , "tl.isinactive as tl_isinactive" //$NON-NLS-1$
                , "tl.cby as tl_cby" //$NON-NLS-1$
                , "tl.ctime as tl_ctime" //$NON-NLS-1$
                , "tl.utime as tl_utime" //$NON-NLS-1$
                , "tl.uby as tl_uby" //$NON-NLS-1$
        };
    }

    /**
     * The row to change is picked by the "_id" held in values, so values must carry it. Without it
     * the clause reads "_id=null", which never matches in SQL, and no row is updated.
     */
    private void updateTranline(ContentValues values, String who) {
        String id = values.getAsString("_id");
        getDatabase().update("tranline", values, "_id=" + id, null);
    }

    /**
     * Only an invoice with an "_id" gets its status recomputed. A missing "tran_amt" counts as
     * 0.0, so the status is worked out against a zero amount.
     */
    private void postTransaction(Company company, ContentValues values) {
        Long id = values.getAsLong("_id");
        getDefaultCompanyId();
        if (id != null) {
            String type = values.getAsString("tran_type");
            values.getAsInteger("tran_status");
            if (isInvoice(type)) {
                double amount = values.getAsDouble("tran_amt") != null ? values.getAsDouble("tran_amt") : 0.0d;
                this.updateTransactionStatus(company, amount, id);
            }
        }
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert. The parent's totals are
     * recalculated either way.
     */
    private long insertTranline(Company company, long tranId, Long itemId, String title, String description, Measurements measurements) {
        long companyId = company.getId();
        long tranline = -1;
        ContentValues newValues = new ContentValues();
        newValues.put("tl_co_id", companyId);
        newValues.put("tl_parent", tranId);
        newValues.put("tl_title", title);
        // A null or non-positive item id leaves tl_item unset, so the line is stored as free text
        // with no item link.
        if (itemId != null && itemId > 0L)
            newValues.put("tl_item", itemId);

        newValues.put("tl_description", description);
        // Line values go in before updateLineCount and the idext, and all of them before the
        // insert, because the insert is the only write of this row.
        putLineValues(newValues, measurements);
        updateLineCount(newValues);
        newValues.put("idext", AppUtils.generateCode("tranline"));
        tranline = getDatabase().insert("tranline", null, newValues);
        AppPrefs.setPurchased(getContext(), true);

        // Runs after the insert so the parent transaction's totals include the new line.
        recalculateLines(company, tranId);
        return tranline;
    }

    /**
     * Common columns carry a "tran_" prefix. The "c", "e" and "p" aliases require the query to
     * join those tables under exactly those names.
     */
    private String[] transactionColumns() {
        return new String[]{
                "tran_en_id"
                , "tran_proj_id"
                , "tran_status"
                , "tran_co_id"
                , "tran_date"
                , "tran_type" //$NON-NLS-1$
                , "tran_duedate"
                , "tran_id" //$NON-NLS-1$
                , "tran_no" //$NON-NLS-1$
                , "tran_amt"
                , "tran_gross"
                , "tran_cost"
                , "tran_disc"
                , "tran_disctype" //$NON-NLS-1$
                , "tran_shipping"
                , "tran_taxable"
                , "tran_tax1"
                , "tran_tax2"
                , "tran_tax1rate"
                , "tran_tax2rate"
                , "tl_taxtype"
                , "tran_taxinc" //$NON-NLS-1$
                , "tran_applydisc"
                , "tran_applydiscpct" //$NON-NLS-1$
                , "tran_applydisc_ispct" //$NON-NLS-1$
                , "tran_applydiscb4tax" //$NON-NLS-1$
                , "c.idext as c_idext"
                , "e.idext as e_idext"
                , "p.idext as p_idext"
                , "tran.isdel as tran_isdel" //$NON-NLS-1$
                , "tran.isinactive as tran_isinactive" //$NON-NLS-1$
                , "tran._id as tran__id" //$NON-NLS-1$
                , "tran.sid as tran_sid" //$NON-NLS-1$
                , "tran.idext as tran_idext" //$NON-NLS-1$
                , "tran.sti as tran_sti" //$NON-NLS-1$
                , "tran.cby as tran_cby" //$NON-NLS-1$
                , "tran.ctime as tran_ctime" //$NON-NLS-1$
                , "tran.utime as tran_utime" //$NON-NLS-1$
                , "tran.uby as tran_uby" //$NON-NLS-1$
        };
    }

    private void refreshTransactionStatus(Company company, Long id, Integer status) {
        Cursor cursor = getTransactionDetails(id);
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("_id", getStringValue(cursor, "_id"));
            values.put("tran_type", getStringValue(cursor, "tran_type"));
            values.put("tran_amt", readDouble(cursor, "tran_amt"));
            values.put("tran_status", getStringValue(cursor, "tran_status"));
            // A non-null status replaces the stored one for this recalculation only. Null keeps
            // the status read from the row. If no transaction matches the id, nothing is posted.
            if (status != null) {
                values.put("tran_status", status);
            }
            postTransaction(company, values);
        }

    }

    /**
     * Each foreign key column in values is passed to resolveForeignKey against the table it points
     * to. Tables whose only link is the company set cofield, which is resolved once after the
     * switch. Tables with several links resolve them inline and leave cofield null. Null values,
     * or a table not listed here, leave values unchanged.
     */
    private void setCompanyColumn(String tableName, ContentValues values) {
        if (values == null) return;
        String cofield = null;

        switch (tableName) {
            case "location":
                cofield = "loc_co";
                break;
            case "entity":
                cofield = "en_co_id";
                break;
            case "project":
                resolveForeignKey(values, "pr_co_id", "company");
                resolveForeignKey(values, "pr_loc", "location");
                resolveForeignKey(values, "pr_status", "status");
                resolveForeignKey(values, "pr_entity_id", "entity");
                resolveForeignKey(values, "pr_parent", "project");
                break;
            case "prefs":
                cofield = "p_co";
                break;
            case "tpl_notes":
                cofield = "tn_co_id";
                break;
            case "tpl_print":
                cofield = "tp_co_id";
                break;
            case "item":
                cofield = "i_co_id";
                break;
            case "transactions":
                resolveForeignKey(values, "tran_co_id", "company");
                resolveForeignKey(values, "tran_status", "status");
                resolveForeignKey(values, "tran_en_id", "entity");
                resolveForeignKey(values, "tran_proj_id", "project");
                break;
            case "tranline":
                resolveForeignKey(values, "tl_item", "item");
                break;
            case "payment":
                resolveForeignKey(values, "pay_co", "company");
                resolveForeignKey(values, "pay_parent", "transactions");
                resolveForeignKey(values, "pay_tran", "transactions");
                resolveForeignKey(values, "pay_entity", "entity");
                break;
            case "attachment":
                cofield = "att_co_id";
                break;
        }

        if (cofield != null) {
            resolveForeignKey(values, cofield, "company");
        }
    }

    /**
     * Reads the transaction's discount and tax flags and recomputes its totals from them. The
     * details cursor is closed only after computeTranTotals returns.
     */
    private void updateTaxes(Company company, long id) {
        Cursor details = this.getTransactionDetails(id);
        boolean isdiscb4tax = readBoolean(details, "tran_applydiscb4tax");
        boolean istaxTaxable = readBoolean(details, "tran_taxable");
        int taxtype = getIntColumn(details, "tl_taxtype");
        double tax1rate = readDouble(details, "tran_tax1rate");
        double tax2rate = readDouble(details, "tran_tax2rate");
        boolean isTaxInc = readBoolean(details, "tran_taxinc");
        computeTranTotals(company, id, isdiscb4tax, istaxTaxable, taxtype, isTaxInc);
        details.close();
    }

    private Collection<? extends DataRecord> loadPayments(boolean isSync) {
        ArrayList<DataRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "accttrans.utime > accttrans.sti or ifnull(length(accttrans.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                     "payment accttrans "
                    + " inner join entity e on e._id = accttrans.pay_entity"
                    + " inner join transactions t on t._id = accttrans.pay_tran"
                    + " inner join company c on c._id = accttrans.pay_co"
                    , entityColumnsForPayments()
                    , where
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("payment", cursor);
                    if (null != obj) {
                        list.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService","Failed to get transactions: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    private void deleteTranlinesByParent(long oldtranid, String tranUUID) {
        Cursor cursor = getTranlinesByParent(oldtranid);
        // Deletion runs only when the transaction has at least one line. With no lines,
        // deleteOrMarkDeleted is never called.
        if (cursor.moveToFirst()) {
            int n = cursor.getCount();

            for (int i = 0; i < n; i++) {
                cursor.moveToPosition(i);
            }

            deleteOrMarkDeleted("tranline", "tl_parent=" + oldtranid);
        }
    }

    /**
     * The inner join drops attachments whose company row is missing. isSync false limits the
     * result to unsynced changes.
     */
    private Collection<? extends DataRecord> loadAttachments(boolean isSync) {
        ArrayList<DataRecord> list = new ArrayList<>();
        Cursor cursor = null;

        try {

            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "att.utime > att.sti or ifnull(length(att.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "attachment att " +
                            " inner join company c on c._id = att.att_co_id",
                    attachmentColumns()
                    , where
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("attachment", cursor);

                    if (null != obj) {
                        list.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService","Failed to get attachment: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }



    /**
     * Returns null for a null cursor. Otherwise the cursor must already sit on a row and the
     * column must exist in its projection, or the read fails.
     */
    public static String getStringValue(Cursor c, String column) {
        String presult = null;
        if (c != null) {
            presult = c.getString(c.getColumnIndex(column));
        }

        return presult;
    }

    /**
     * isSync true loads every company; false loads only those changed since their last sync or
     * never synced. Rows come in _id order.
     */
    private List<DataRecord> loadCompanies(boolean isSync) {
        String where = null;
        String prefix = "";

        if (! isSync) {
            where = prefix + "utime > sti or ifnull(length(sti), 0)=0 ";
        }

        Cursor dbCompanies = null;
        List<DataRecord> list = new ArrayList();

        try {
            dbCompanies = getDatabase().query(
                    "company",
                    new String[]{"_id", "co_address", "co_sched", "co_currency", "co_email", "co_title",
                            "co_special", "co_lic", "idext", "co_isdefault", "co_locale", "co_phone",
                            "co_name", "sid", "issys", "isinactive", "ctime", "cby", "utime", "uby", "isdel"},
                    where,
                    null,
                    null,
                    null,
                    "_id"
                    );

            if (dbCompanies.moveToFirst()) {
                int n = dbCompanies.getCount();
                for (int i = 0; i < n; i++) {
                    dbCompanies.moveToPosition(i);
                    // Every row of the company table is mapped as a Company. A null mapping is
                    // skipped rather than added.
                    DataRecord company = (Company) mapCursor("company", dbCompanies);
                    if (null != company) {
                        list.add(company);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("DBService","Failed to get companies: " + e.getMessage());
        } finally {
            if (dbCompanies != null) {
                dbCompanies.close();
            }
        }

        return list;
    }

    /**
     * The "accttrans", "c", "e" and "t" aliases must match the table aliases in the loadPayments
     * join. Mapping reads the "accttrans_" prefixed names.
     */
    private String[] entityColumnsForPayments() {
        return new String[]{
                "pay_co"
                , "pay_parent"
                , "pay_tran"
                , "pay_entity"
                , "pay_type"
                , "pay_amt"
                , "pay_date"
                , "pay_memo"
                , "pay_tranid"
                , "pay_tranno"
                , "pay_method"
                , "c.idext as c_idext"
                , "e.idext as e_idext"
                , "t.idext as t_idext"
                , "accttrans.isdel as accttrans_isdel",
                "accttrans.isinactive as accttrans_isinactive"
                , "accttrans._id as accttrans__id"
                , "accttrans.sid as accttrans_sid"
                , "accttrans.idext as accttrans_idext"
                , "accttrans.sti as accttrans_sti"
                , "accttrans.cby as accttrans_cby"
                , "accttrans.ctime as accttrans_ctime"
                , "accttrans.utime as accttrans_utime"
                , "accttrans.uby as accttrans_uby"
        };
    }

    /**
     * The left outer join keeps entities that have no matching company row, unlike the inner joins
     * used for payments, locations and prefs.
     */
    private Collection<? extends DataRecord> loadEntities(boolean isSync) {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "en.utime > en.sti or ifnull(length(en.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "entity en " +
                            "LEFT OUTER JOIN company co on en.en_co_id=co._id",
                    entityColumns()
                    , where
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("entity", cursor);
                    if (null != obj) {
                        list.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService","Failed to get customers: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * As with entities, items with no matching company row are still returned.
     */
    private Collection<? extends DataRecord> loadItems(boolean isSync) {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "i.utime > i.sti or ifnull(length(i.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "item i " + "LEFT OUTER JOIN company co on i.i_co_id=co._id",
                    itemColumns(),
                    where,
                    null,
                    null,
                    null,
                    null

            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("item", cursor);
                    if (null != obj) {
                        list.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService", "Failed to get items: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Expects the query to alias the project as "v", the location as "l" and the entity as "e".
     * v._id is listed twice, once plain and once as v__id, so both names are readable. Unprefixed
     * en_, st_ and pr_text columns rely on being unique across the joined tables.
     */
    @NonNull
    private String[] projectEntityColumns() {
        return new String[]{
                "v._id",
                "v._id as v__id",
                "v.pr_co_id",
                "v.pr_date",
                "v.pr_date2",
                "v.pr_entity_id",
                "v.pr_ref",
                "v.pr_loc",
                "v.pr_locpt",
                "v.pr_name",
                "v.pr_status",

                "pr_text1",
                "pr_text2",
                "pr_text3",
                "pr_text4",
                "pr_text5",
                "pr_text6",
                "pr_text7",
                "pr_text8",
                "pr_text9",
                "pr_text10",
                "pr_text11",
                "pr_text12",
                "pr_text13",
                "pr_text14",
                "pr_text15",
                "pr_text16",
                "pr_text17",
                "pr_text18",
                "pr_text19",
                "pr_text20",

                "v.pr_cat",

                "l.loc_name",

                "en_address",
                "en_age",
                "en_dob",
                "en_co_id",
                "en_email",
                "en_fname",
                "en_parent",
                "en_gender",
                "en_lname",
                "en_phone1",
                "en_phone2",
                "en_phone3",
                "en_pic",
                "en_picd",
                "en_refer",
                "en_text1",
                "en_text2",
                "en_text3",
                "en_text4",
                "en_text5",
                "en_text6",
                "en_text7",
                "en_text8",
                "en_text9",
                "en_text10",
                "en_text11",
                "en_text12",
                "en_text13",
                "en_text14",
                "en_text15",
                "en_text16",
                "en_text17",
                "en_text18",
                "en_text19",
                "en_text20",

                "st_cat",
                "st_co",
                "st_name",
                "st_type",

                "e.cby as ENTITY_CREATEDBY",
                "e.ctime as ENTITY_DATECREATED",
                "e.utime as ENTITY_LASTUPDATED",
                "e.uby as ENTITY_LASTUPDATEDBY",

                "v.cby as v_cby",
                "v.ctime as v_ctime",
                "v.utime as v_utime",
                "v.uby as v_uby"
        };
    }

    /**
     * The parentheses keep the utime test apart from the never-synced test. Locations without a
     * matching company row are left out by the inner join.
     */
    private Collection<? extends DataRecord> loadLocations(boolean isSync) {
        ArrayList result = new ArrayList();
        Cursor cursor = null;

        try {

            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "(loc.utime > loc.sti) "
                        + " or ifnull(length(loc.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "location loc " +
                            " inner join company c on c._id = loc.loc_co",
                    locationColumns()
                    , where
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("location", cursor);
                    if (null != obj) {
                        result.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService","Failed to get location: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Expects aliases "v", "c", "l", "e" and "s" in the query. The idext of each joined table is
     * renamed so the four values do not overwrite one another.
     */
    @NonNull
    private String[] projectLocationColumns() {
        return new String[]{
                "v._id",
                "pr_co_id",
                "pr_date",
                "pr_date2",
                "pr_entity_id",
                "pr_ref",
                "pr_loc",
                "pr_locpt",
                "pr_name",
                "pr_status",
                "pr_parent",

                "pr_text1",
                "pr_text2",
                "pr_text3",
                "pr_text4",
                "pr_text5",
                "pr_text6",
                "pr_text7",
                "pr_text8",
                "pr_text9",
                "pr_text10",
                "pr_text11",
                "pr_text12",
                "pr_text13",
                "pr_text14",
                "pr_text15",
                "pr_text16",
                "pr_text17",
                "pr_text18",
                "pr_text19",
                "pr_text20",

                "pr_cat",
                "pr_parent",

                "en_address",
                "en_age",
                "en_dob",
                "en_co_id",
                "en_email",
                "en_fname",
                "en_parent",
                "en_gender",
                "en_lname",
                "en_phone1",
                "en_phone2",
                "en_phone3",
                "en_refer",
                "en_pic",
                "en_picd",
                "en_since",

                "en_text1",
                "en_text2",
                "en_text3",
                "en_text4",
                "en_text5",
                "en_text6",
                "en_text7",
                "en_text8",
                "en_text9",
                "en_text10",
                "en_text11",
                "en_text12",
                "en_text13",
                "en_text14",
                "en_text15",
                "en_text16",
                "en_text17",
                "en_text18",
                "en_text19",
                "en_text20",

                "st_cat",
                "st_co",
                "st_name",
                "st_color",
                "st_type",

                "loc_name",
                "loc_address",
                "loc_email",
                "loc_phone",
                "loc_co",

                "s.idext as STATUS_EXTERNAL_ID",
                "c.idext as c_idext",
                "l.idext as l_idext",
                "e.idext as e_idext",

                "e.cby as ENTITY_CREATEDBY",
                "e.ctime as ENTITY_DATECREATED",
                "e.utime as ENTITY_LASTUPDATED",
                "e.uby as ENTITY_LASTUPDATEDBY",

                "v.isdel as v_isdel" //$NON-NLS-1$
                , "v.idext as v_idext" //$NON-NLS-1$
                , "v.sti as v_sti" //$NON-NLS-1$
                , "v.cby as v_cby" //$NON-NLS-1$
                , "v.ctime as v_ctime" //$NON-NLS-1$
                , "v.utime as v_utime" //$NON-NLS-1$
                , "v.uby as v_uby" //$NON-NLS-1$

        };
    }

    /**
     * The prefs table is aliased to its own name so the where clause and prefColumns can qualify
     * columns as "prefs.".
     */
    private Collection<? extends DataRecord> loadPrefs(boolean isSync) {
        ArrayList<DataRecord> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            String where = null;
            String prefix = "";
            if (! isSync) {
                where = prefix + "(prefs.utime > prefs.sti) "
                        + " or ifnull(length(prefs.sti), 0)=0 ";
            }

            cursor = getDatabase().query(
                    "prefs prefs " +
                            " inner join company co on co._id=prefs.p_co",
                    prefColumns()
                    , where
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                int n = cursor.getCount();
                for (int i = 0; i < n; i++) {
                    cursor.moveToPosition(i);
                    DataRecord obj = (DataRecord) mapCursor("prefs", cursor);
                    if (null != obj) {
                        result.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBService","Failed to get prefs: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

}
