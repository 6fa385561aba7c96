package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDatabase implements Serializable {

    private static AppDatabase instance;
    private SQLiteDatabase database;
    private Context context;

    /**
     * Non-null Boolean flags act as switches: a value of false still adds the parent or child
     * condition, because only null is tested.
     */
    public Cursor queryContacts(Company company, String filter, ContactFilter locationFilter, Boolean isParent, Boolean isChild, Boolean onlyActive, SortOrder sortOrder) {
        List<String> columns = new ArrayList();
        columns.add("DISTINCT(e._id)");
        columns.add("e.idext");
        columns.add("e.en_code");
        columns.add("e.en_address");
        columns.add("e.en_age");
        columns.add("e.en_dob");
        columns.add("e.en_co_id");
        columns.add("e.en_email");
        columns.add("e.en_fname");
        columns.add("e.en_name");
        columns.add("e.en_parent");
        columns.add("e.en_gender");
        columns.add("e.en_lname");
        columns.add("e.en_pic");
        columns.add("e.en_picd");
        columns.add("e.en_phone1");
        columns.add("e.en_phone2");
        columns.add("e.en_phone3");
        columns.add("e.en_refer");
        columns.add("e.en_since");
        columns.add("e.en_text1");
        columns.add("e.en_text2");
        columns.add("e.en_text3");
        columns.add("e.en_text4");
        columns.add("e.en_text5");
        columns.add("e.en_text6");
        columns.add("e.en_text7");
        columns.add("e.en_text8");
        columns.add("e.en_text9");
        columns.add("e.en_text10");
        columns.add("e.en_text11");
        columns.add("e.en_text12");
        columns.add("e.en_text13");
        columns.add("e.en_text14");
        columns.add("e.en_text15");
        columns.add("e.en_text16");
        columns.add("e.en_text17");
        columns.add("e.en_text18");
        columns.add("e.en_text19");
        columns.add("e.en_text20");
        columns.add("e.isinactive");
        columns.add("e.ctime as e_ctime");
        columns.add("e.utime as e_utime");
        columns.add("e.cby as e_cby");
        columns.add("e.uby as e_uby");
        columns.add("pe.en_address as PARENTen_address");
        columns.add("pe.en_age as PARENTen_age");
        columns.add("pe.en_dob as PARENTen_dob");
        columns.add("pe.en_co_id as PARENTen_co_id");
        columns.add("pe.en_email as PARENTen_email");
        columns.add("pe.en_fname as PARENTen_fname");
        columns.add("pe.en_lname as PARENTen_lname");
        columns.add("pe.en_name as PARENTen_name");
        columns.add("pe.en_parent as PARENTen_parent");
        columns.add("pe.en_gender as PARENTen_gender");
        columns.add("pe.en_phone1 as PARENTen_phone1");
        columns.add("pe.en_phone2 as PARENTen_phone2");
        columns.add("pe.en_phone3 as PARENTen_phone3");
        columns.add("pe.en_refer as PARENTen_refer");
        columns.add("pe.en_since as PARENTen_since");
        columns.add("pe.en_text1 as PARENTen_text1");
        columns.add("pe.en_text2 as PARENTen_text2");
        columns.add("pe.en_text3 as PARENTen_text3");
        columns.add("pe.en_text4 as PARENTen_text4");
        columns.add("pe.en_text5 as PARENTen_text5");
        columns.add("pe.en_text6 as PARENTen_text6");
        columns.add("pe.en_text7 as PARENTen_text7");
        columns.add("pe.en_text8 as PARENTen_text8");
        columns.add("pe.en_text9 as PARENTen_text9");
        columns.add("pe.en_text10 as PARENTen_text10");
        columns.add("pe.en_text11 as PARENTen_text11");
        columns.add("pe.en_text12 as PARENTen_text12");
        columns.add("pe.en_text13 as PARENTen_text13");
        columns.add("pe.en_text14 as PARENTen_text14");
        columns.add("pe.en_text15 as PARENTen_text15");
        columns.add("pe.en_text16 as PARENTen_text16");
        columns.add("pe.en_text17 as PARENTen_text17");
        columns.add("pe.en_text18 as PARENTen_text18");
        columns.add("pe.en_text19 as PARENTen_text19");
        columns.add("pe.en_text20 as PARENTen_text20");
        columns.add("pe.isinactive as PARENTisinactive");
        // Sort keys put each parent directly before its children. Parent "Ann Lee" gets "Ann Lee"
        // + "1Ann Lee" and her child "Bo Lee" gets "Ann Lee" + "Bo Lee". The digit '1' orders
        // before letters, so the parent comes first.
        columns.add(" (case when e.en_parent<>'' then (pe.en_fname || ' ' || pe.en_lname) else (e.en_fname || ' ' || e.en_lname) end)  as parentsort_first,  (case when e.en_parent is null then ('1'||e.en_fname || ' ' || e.en_lname) else (e.en_fname || ' ' || e.en_lname) end) as childsort_first,  (case when e.en_parent<>'' then (pe.en_lname || ' ' || pe.en_fname) else (e.en_lname || ' ' || e.en_fname) end)  as parentsort_last,  (case when e.en_parent is null then ('1'||e.en_lname || ' ' || e.en_fname) else (e.en_lname || ' ' || e.en_fname) end) as childsort_last ");

        // Tab columns are added after the fixed columns, so only lookups by name are stable for
        // these.
        for (TabEntry customerTab : TabEntry.getCustomerTabs(company)) {
            columns.add("e." + customerTab.getId());
        }


        // This text is appended after "e.en_co_id=<id>", which is why every fragment starts with
        // AND.
        String where = " AND e.isdel<>1";
        List<String> selectArgs = new ArrayList();
        if (AppUtils.isNotBlank(filter)) {
            where = " AND e.isdel<>1"
                    + " AND (e.en_fname like ? "
                    + " OR e.en_lname like ? "
                    + " OR e.en_address like ? "
                    + " OR e.en_name like ? "
                    + " OR pe.en_fname like ? "
                    + " OR pe.en_lname like ? "
                    + " OR pe.en_name like ? "
                    + " OR e.idext like ? "
                    + " OR e.en_code like ? "
                    + " OR e.en_phone1 like ? "
                    + " OR e.en_phone2 like ? "
                    + " OR e.en_email like ? "
                    + ") ";
            // The pattern is added 12 times, once per "?" in the clause above. Adding or removing
            // a searched column means changing the loop count too.
            String firstsstatement = "%" + filter + "%";
            for (int i = 0; i < 12; i++) {
                selectArgs.add(firstsstatement);
            }
        }

        if (isParent != null) {
            where += " AND (e.en_parent is NULL OR e.en_parent='') ";
        }
        if (isChild != null) {
            where += " AND (e.en_parent is NOT NULL) ";
        }
        if (onlyActive != null && onlyActive) {
            where += " AND (e.isinactive= 0) ";
        }

        // An "id=" filter replaces the whole condition and its arguments. The deleted, parent,
        // child and active conditions built above are dropped, while the company and location
        // conditions still apply.
        if (filter != null && filter.toLowerCase().startsWith("id=")) {
            String newFilter = filter;
            newFilter = AppUtils.trimOrEmpty(newFilter);
            newFilter = newFilter.replace("id=", "");
            newFilter = AppUtils.trimOrEmpty(newFilter);
            if (!AppUtils.isBlank(newFilter)) {
                selectArgs.clear();
                selectArgs.add(newFilter);
                where = " AND e._id=? ";
            }
        }

        // This runs after any filter arguments, so its value lines up with the last "?" in the
        // clause.
        if (locationFilter != null && "location".equals(locationFilter.getType())) {
            where += " AND pr.pr_loc in (?)";
            selectArgs.add(locationFilter.getValue());
        }

        // Only "en_lname" gets the grouped last-name order. Any other column sorts its values
        // flat, with no parent grouping.
        String sort = "lower(parentsort_first || childsort_first)";
        if (sortOrder != null && "en_lname".equals(sortOrder.column)) {
            sort = "lower(parentsort_last || childsort_last)";
        } else if (sortOrder != null) {
            sort = "lower(e." + sortOrder.column + ")";
        }
        // The project join can return one row per project for the same contact. DISTINCT on the
        // selected columns folds identical rows together.
        return getDatabase().query("entity e "
                        + " LEFT OUTER JOIN entity pe on pe._id = e.en_parent"
                        + " LEFT OUTER JOIN project pr on pr.pr_entity_id = e._id"
                        + " LEFT OUTER JOIN location l on l._id = pr.pr_loc"
                , columns.toArray(new String[0]), "e.en_co_id=" + company.getId() + where, selectArgs.toArray(new String[0]), null, null,
                sort + (sortOrder != null ? " " + sortOrder.direction : " "));
    }


    /**
     * The payment insert and the status update run in one transaction. If either throws,
     * endTransaction runs without success being set and nothing is kept.
     */
    public long insertPayment(Company company, long tranId, double amount, Date paymentDate, String method, String memo) {
        long id;
        try {
            getDatabase().beginTransaction();
            getBalance(company, tranId);

            long coId = company.getId();
            ContentValues data = new ContentValues();
            data.put("pay_type", "payment");
            data.put("pay_date", AppUtils.formatDateTimeSql(paymentDate));
            data.put("pay_co", coId);
            data.put("pay_memo", memo);
            data.put("pay_method", method);
            data.put("pay_amt", AppUtils.formatAmount8(amount));
            data.put("pay_tran", tranId);
            data.put("idext", AppUtils.generateCode("payment"));
            data.put("pay_tran", tranId);
            data.put("isdel", 0);
            savePayment(coId, data);
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
            // passed back unchanged.
            id = getDatabase().insert("payment", null, data);
            AppPrefs.setPurchased(getContext(), true);

            updateTransactionStatus(company, tranId, null);

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return id;
    }


    /**
     * If no company row matches, the result is a blank Company. When requested, its prefs are
     * still loaded onto it.
     */
    public Company loadCompany(long companyId, boolean loadPrefs) {
        Company company = new Company();
        Cursor data = queryCompany(companyId);
        if (data.moveToFirst()) {
            company = companyFromCursor(data);
        }
        data.close();
        if (loadPrefs) {
            loadCompanyPrefs(company);
        }
        return company;
    }

    /**
     * A null file returns false and leaves the open database untouched.
     */
    public boolean restoreFromFile(File file) {

        if (file == null) {
            return false;
        }

        // The shared instance is closed before the copy so the file is not replaced while it is
        // open. A new instance is built whether or not the copy succeeded.
        instance.close();
        boolean result = AppUtils.copyFile(file, getDatabaseFile());
        instance = null;
        instance = getInstance(context);
        return result;
    }

    public long insertTemplateNote(ContentValues data) {
        putAuditInfoWithExternalId(data, "tpl_notes");
        long id = getDatabase().insert("tpl_notes", null, data);
        AppPrefs.setPurchased(getContext(), true);
        return id;
    }

    public Cursor queryCompany(long companyId) {
        List<String> columns = new ArrayList();

        columns.add("_id");
        columns.add("issys");
        columns.add("co_isdefault");
        columns.add("co_address");
        columns.add("co_title");
        columns.add("co_special");
        columns.add("co_lic");
        columns.add("co_email");
        columns.add("co_currency");
        columns.add("co_sched");
        columns.add("co_locale");
        columns.add("co_logo");
        columns.add("co_sign");
        columns.add("co_name");
        columns.add("co_phone");
        columns.add("ctime");
        columns.add("utime");
        columns.add("sti");
        columns.add("idext");
        return getDatabase().query("company", columns.toArray(new String[columns.size()]), "_id=" + companyId, null, null, null, null);
    }

    /**
     * Every call goes through the static instance, not through this object's own fields.
     */
    public SQLiteDatabase getDatabase() {
        return instance.openDatabase();
    }

    public long saveAttachment(ContentValues data) {
        String id = data.getAsString("_id");
        putAuditInfoWithExternalId(data, "attachment");

        // A blank reference tag is stored as NULL rather than an empty string.
        if (data.containsKey("att_reftag") && AppUtils.isBlank(data.getAsString("att_reftag"))) {
            data.putNull("att_reftag");
        }

        // The date is stored as epoch milliseconds and is set only when the caller gave none.
        if (!data.containsKey("att_date")) {
            data.put("att_date", System.currentTimeMillis());
        }
        long rowId;
        if (AppUtils.isBlank(id)) {
            rowId = getDatabase().insert("attachment", null, data);
        } else {
            getDatabase().update("attachment", data, "_id=" + id, null);
            // On update, the caller's id is returned because update() yields a row count, not an
            // id.
            rowId = new Long(id);
        }
        AppPrefs.setPurchased(getContext(), true);
        return rowId;
    }

    /**
     * When several companies are flagged default, the most recently updated one wins. The result
     * is 0 when none is flagged.
     */
    public long getDefaultCompanyId() {
        long coId = 0;
        Cursor coscur = getDatabase().query("company", new String[]{"_id"}, "co_isdefault=1", null, null, null, "utime desc");
        if (coscur.moveToFirst()) {
            coId = getLongColumn(coscur, "_id");
        }
        coscur.close();
        return coId;
    }

    public File getDatabaseFile() {
        return database != null ? new File(database.getPath()) : null;
    }

    public long saveLocation(ContentValues data) {
        String id = data.getAsString("_id");
        putAuditInfoWithExternalId(data, "location");
        // For an existing row, the value returned is the number of rows updated, not the row id.
        long rowId = AppUtils.isBlank(id) ? getDatabase().insert("location", null,
                data) : getDatabase().update("location", data, "_id=" + id, null);
        AppPrefs.setPurchased(getContext(), true);
        return rowId;
    }

    /**
     * Returns 0 when no entity matches, or the first row's id if several match.
     */
    public long findEntityId(long coId, long contactId) {
        Cursor data = getDatabase().query("entity",
                new String[]{"_id", "en_name"},
                "en_co_id=" + coId + " and en_contactid=" + contactId, null, null, null, null);
        long id = 0;
        if (data.moveToFirst()) {
            id = getLongColumn(data, "_id");
        }
        data.close();
        return id;
    }

    public boolean saveTemplateNote(Company selectedCompany, long templateId, String name, String category, String text) {
        boolean noError = true;
        // A positive id takes the update path. Zero or a negative id inserts a new row.
        boolean isNew = templateId > 0;
        ContentValues data = new ContentValues();
        data.put("tn_cat", category);
        data.put("tn_co_id", selectedCompany.getId());
        data.put("tn_name", name);
        data.put("tn_text", text);
        data.put("tn_type", "");
        if (isNew) {
            noError = updateTemplate(data, templateId);
        } else {
            long rowId = insertTemplateNote(data);
            // The insert counts as successful only for a positive row id, so -1 on failure gives
            // false.
            noError = rowId > 0;
        }
        return noError;
    }
}
