package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.obtanor.atworkseries.doctor_v2.config.Defaults;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.LineData;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.data.TemplatePrintData;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AppDatabase implements Serializable {
    private SQLiteDatabase database;
    private DatabaseHelper helper;
    private static AppDatabase instance;
    private Context context;

    /**
     * Upsert keyed by p_key, the company pref group, p_co and p_reftype "company". An existing row
     * is updated in place. A new row, with a freshly generated idext, is inserted only when the
     * update matched nothing.
     */
    public boolean setCompanyPref(long companyId, String prefName, String value) {
        ContentValues values = new ContentValues();
        values.put("p_group", Integer.valueOf(Defaults.COMPANY_PREF_GROUP));
        values.put("p_key", prefName);
        values.put("p_value", value);
        values.put("p_ref", companyId);
        values.put("p_reftype", "company");
        values.put("p_co", companyId);
        String where = "p_key=? and p_group='" + Defaults.COMPANY_PREF_GROUP + "' and p_co="
                + companyId + " and p_reftype='company'";
        putAuditInfo(values);
        long rows = getDatabase().update("prefs", values, where, new String[]{String.valueOf(prefName)});
        if (rows == 0) {
            values.put("idext", AppUtils.generateCode("prefs"));
            rows = getDatabase().insert("prefs", null, values);
        }
        AppPrefs.setPurchased(getContext(), true);

        // insert returns -1 on failure, so rows > 0 covers both a successful update and a
        // successful insert.
        return rows > 0;
    }

    // Maps a custom field name (pr_textN / en_textN) to its column and stores the value.
    public void setCustomField(String type, long ref, String fieldName, String value) {
        String attributeName = null;
        if ("project".equals(type)) {
            if (fieldName.equals("pr_text" + "1")) {
                attributeName = "pr_text1";
            }

            if (fieldName.equals("pr_text" + "2")) {
                attributeName = "pr_text2";
            }

            if (fieldName.equals("pr_text" + "3")) {
                attributeName = "pr_text3";
            }

            if (fieldName.equals("pr_text" + "4")) {
                attributeName = "pr_text4";
            }

            if (fieldName.equals("pr_text" + "5")) {
                attributeName = "pr_text5";
            }

            if (fieldName.equals("pr_text" + "6")) {
                attributeName = "pr_text6";
            }

            if (fieldName.equals("pr_text" + "7")) {
                attributeName = "pr_text7";
            }

            if (fieldName.equals("pr_text" + "8")) {
                attributeName = "pr_text8";
            }

            if (fieldName.equals("pr_text" + "9")) {
                attributeName = "pr_text9";
            }

            if (fieldName.equals("pr_text" + "10")) {
                attributeName = "pr_text10";
            }

            if (fieldName.equals("pr_text" + "11")) {
                attributeName = "pr_text11";
            }

            if (fieldName.equals("pr_text" + "12")) {
                attributeName = "pr_text12";
            }

            if (fieldName.equals("pr_text" + "13")) {
                attributeName = "pr_text13";
            }

            if (fieldName.equals("pr_text" + "14")) {
                attributeName = "pr_text14";
            }

            if (fieldName.equals("pr_text" + "15")) {
                attributeName = "pr_text15";
            }

            if (fieldName.equals("pr_text" + "16")) {
                attributeName = "pr_text16";
            }

            if (fieldName.equals("pr_text" + "17")) {
                attributeName = "pr_text17";
            }

            if (fieldName.equals("pr_text" + "18")) {
                attributeName = "pr_text18";
            }

            if (fieldName.equals("pr_text" + "19")) {
                attributeName = "pr_text19";
            }

            if (fieldName.equals("pr_text" + "20")) {
                attributeName = "pr_text20";
            }
            // Project values are saved through putLineValuesProject with the project id under _id.
            if (attributeName != null) {
                ContentValues values = new ContentValues();
                values.put("_id", ref);
                values.put(attributeName, value);
                putLineValuesProject(values);
            }
        }

        if ("customer".equals(type)) {
            if (fieldName.equals("en_text" + "1")) {
                attributeName = "en_text1";
            }

            if (fieldName.equals("en_text" + "2")) {
                attributeName = "en_text2";
            }

            if (fieldName.equals("en_text" + "3")) {
                attributeName = "en_text3";
            }

            if (fieldName.equals("en_text" + "4")) {
                attributeName = "en_text4";
            }

            if (fieldName.equals("en_text" + "5")) {
                attributeName = "en_text5";
            }

            if (fieldName.equals("en_text" + "6")) {
                attributeName = "en_text6";
            }

            if (fieldName.equals("en_text" + "7")) {
                attributeName = "en_text7";
            }

            if (fieldName.equals("en_text" + "8")) {
                attributeName = "en_text8";
            }

            if (fieldName.equals("en_text" + "9")) {
                attributeName = "en_text9";
            }

            if (fieldName.equals("en_text" + "10")) {
                attributeName = "en_text10";
            }

            if (fieldName.equals("en_text" + "11")) {
                attributeName = "en_text11";
            }

            if (fieldName.equals("en_text" + "12")) {
                attributeName = "en_text12";
            }

            if (fieldName.equals("en_text" + "13")) {
                attributeName = "en_text13";
            }

            if (fieldName.equals("en_text" + "14")) {
                attributeName = "en_text14";
            }

            if (fieldName.equals("en_text" + "15")) {
                attributeName = "en_text15";
            }

            if (fieldName.equals("en_text" + "16")) {
                attributeName = "en_text16";
            }

            if (fieldName.equals("en_text" + "17")) {
                attributeName = "en_text17";
            }

            if (fieldName.equals("en_text" + "18")) {
                attributeName = "en_text18";
            }

            if (fieldName.equals("en_text" + "19")) {
                attributeName = "en_text19";
            }

            if (fieldName.equals("en_text" + "20")) {
                attributeName = "en_text20";
            }
            // Customer values go through updateEntity, so they also get audit info and the en_name
            // and en_email handling there.
            if (attributeName != null) {
                ContentValues values = new ContentValues();
                values.put("_id", ref);
                values.put(attributeName, value);
                updateEntity(values);
            }
        }
    }

    /**
     * MAX over no matching rows still yields one row holding NULL, so moveToFirst is not checked
     * before reading.
     */
    public long getMaxTranNo(String tran_type, long co) {
        Cursor vc = getDatabase().
                rawQuery(" SELECT max(tran_no) FROM transactions WHERE tran_type=?"
                        + " and tran_co_id=" + co, new String[]{String.valueOf(tran_type)});

        vc.moveToFirst();

        long max_tranno = 0;
        max_tranno = vc.getInt(0);

        vc.close();

        return max_tranno;
    }

    public Cursor getStatusById(String id) {
        return getDatabase().query("status", new String[]{"st_cat",
                        "st_color",
                        "st_co",
                        "st_name",
                        "st_type"},
                "_id=" + id, null, null, null, null);
    }

    public boolean updateEntity(ContentValues cv) {
        putAuditInfo(cv);
        String id = cv.getAsString("_id");
        // If only one of en_fname or en_lname is in cv, the other is read as null, and en_name is
        // rebuilt from the one given. Callers changing a name part pass both so en_name stays
        // complete.
        if (cv.containsKey("en_fname") || cv.containsKey("en_lname")) {
            String fname = cv.getAsString("en_fname");
            String lname = cv.getAsString("en_lname");
            Customer entity = new Customer();
            entity.setFirstName(fname);
            entity.setLastName(lname);
            cv.put("en_name", entity.getFullName());
        }
        // The email field is parsed into separate addresses and stored rejoined with commas.
        if (cv.containsKey("en_email")) {
            String en_email = cv.getAsString("en_email");

            cv.put("en_email",
                    TextUtils.join(",", EmailUtils.parseAddresses(en_email)));
        }
        // Returns true only when a row with this _id exists.
        int rows = getDatabase().update("entity", cv, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }

    /**
     * Inactive children are included, and the rows are ordered by first name.
     */
    public Cursor getEntitiesByParent(long id) {
        return getDatabase().query("entity", new String[]{
                        "_id",
                        "en_address",
                        "en_age",
                        "en_dob",
                        "en_co_id",
                        "en_email",
                        "en_fname",
                        "en_gender",
                        "en_lname",
                        "en_parent",
                        "en_phone1",
                        "en_phone2",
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
                        "isinactive"},
                "en_parent=" + id,
                null, null, null, "en_fname");
    }

    /**
     * Payments are summed with BigDecimal, and both the sum and tran_amt are rounded half-even to
     * the company's fraction digits before subtracting. For example, with 2 digits, payments of
     * 30.125 and 20 sum to 50.125 and round to 50.12, so a tran_amt of 100 leaves a balance of
     * 49.88. Returns 0 when no transaction has tranId.
     */
    public double getBalance(Company curCompany, long tranId) {

        int precision = curCompany.getFractionDigits();

        BigDecimal si = BigDecimal.ZERO;
        Cursor pc = getTransactionPayments(tranId);
        if (pc.moveToFirst()) {
            for (int i = 0; i < pc.getCount(); i++) {
                pc.moveToPosition(i);
                si = si.add(new BigDecimal(readDouble(pc, "pay_amt")));
            }
        }
        double totalPayment = si.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        pc.close();

        pc = getTransactionDetails(tranId);

        if (pc.moveToFirst()) {
            BigDecimal siDegree = new BigDecimal("" + pc.getDouble(pc.getColumnIndex("tran_amt")));
            BigDecimal total = new BigDecimal("" + siDegree).setScale(precision, BigDecimal.ROUND_HALF_EVEN);

            BigDecimal balance = new BigDecimal("" + total);
            double result = AppUtils.roundAmount(balance.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue() - totalPayment);
            pc.close();
            return result;
        }

        pc.close();
        return 0;
    }

    /**
     * The line update and the recalculation of all lines of tranId commit together. If anything
     * throws, endTransaction rolls both back. Returns true even when no line matched lineId.
     */
    public boolean saveTranLine(Company curCompany, long tranId, long lineId, String name, String description, double quantity, double taxRate, double unitPrice, Measurements measurements) {
        try {
            getDatabase().beginTransaction();
            long co = curCompany.getId();

            ContentValues tl_values = new ContentValues();
            tl_values.put("_id", lineId);
            tl_values.put("tl_co_id", co);
            tl_values.put("tl_parent", tranId);
            tl_values.put("tl_description", description);
            tl_values.put("tl_title", name);

            // Derived line values and the line count are put into tl_values before the update so
            // they are written in the same statement. recalculateLines runs after the update so it
            // reads the new values.
            putLineValues(tl_values, measurements);
            updateLineCount(tl_values);
            long rows = getDatabase().update("tranline", tl_values, "_id=" + lineId, null);
            if (rows > 0) {
                AppPrefs.setPurchased(getContext(), true);
            }
            recalculateLines(curCompany, tranId);
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return true;
    }

    /**
     * Returns 0 without writing when cv is null. Otherwise ctime, utime and sti all take the same
     * sti value. For "transactions", cv must hold "tranline" as a JSON array string and tran_co_id
     * as a Long or not at all.
     */
    public long insertRecord(String table, ContentValues cv, String idext, long sti) {

        long _id = 0;
        if (cv == null) {
            return _id;
        }

        cv.put("sid", idext);
        setCompanyColumn(table, cv);
        putAuditInfoFull(cv, table, true);
        cv.put("ctime", sti);
        cv.put("utime", sti);
        cv.put("sti", sti);

        // Transactions carry their lines as a JSON array under "tranline".
        if ("transactions".equals(table)) {
            // "tranline" is removed before the insert because it is not a column of transactions.
            // The parent is inserted first so its new _id can be stored in each line's tl_parent.
            String tranlines = (String) cv.get("tranline");
            cv.remove("tranline");
            _id = getDatabase().insert(table, null, cv);
            Long tran_co_id = (Long) cv.get("tran_co_id");
            JSONParser parser = new JSONParser();
            // If the JSON does not parse, the transaction row stays inserted with no lines.
            try {
                Object obj = parser.parse(tranlines);
                JSONArray lines = (JSONArray) obj;

                for (int i = 0; i < lines.size(); i++) {
                    JSONObject line = (JSONObject) lines.get(i);
                    String lineString = line.toJSONString();
                    ContentValues tlCv = LineData.fromJson(lineString);
                    tlCv.put("tl_co_id", tran_co_id);
                    tlCv.put("tl_parent", _id);
                    getDatabase().insert("tranline", null, tlCv);
                }

            } catch (ParseException e) {
                // eat
            }
        } else {
            _id = getDatabase().insert(table, null, cv);
        }
        AppPrefs.setPurchased(getContext(), true);

        return _id;
    }

    /**
     * The list returned by loadEntities is appended to directly, so it must be mutable. Records
     * come out grouped by kind, in the order of these calls.
     */
    public List<DataRecord> getAllItems(boolean includeInactive) {
        List<DataRecord> items = loadEntities(includeInactive);

        items.addAll(loadItems(includeInactive));
        items.addAll(loadLocations(includeInactive));
        items.addAll(loadPrefs(includeInactive));
        items.addAll(loadCompanies(includeInactive));
        items.addAll(loadProjects(includeInactive));
        items.addAll(loadTransactions(includeInactive));
        items.addAll(loadPayments(includeInactive));
        items.addAll(loadTemplateNotes(includeInactive));
        items.addAll(loadTemplatePrints(includeInactive));
        items.addAll(loadAttachments(includeInactive));
        return items;
    }

    /**
     * Returns {total, totalPayment, balance}, using the same rounding as getBalance. When the
     * transaction is not found, total and balance stay 0 but totalPayment is still the rounded sum
     * of its payments.
     */
    public double[] getBalanceDetails(Company curCompany, long tranId) {

        int precision = curCompany.getFractionDigits();

        BigDecimal si = BigDecimal.ZERO;
        Cursor pc = getTransactionPayments(tranId);
        if (pc.moveToFirst()) {
            for (int i = 0; i < pc.getCount(); i++) {
                pc.moveToPosition(i);
                si = si.add(new BigDecimal(readDouble(pc, "pay_amt")));
            }
        }
        double totalPayment = si.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        pc.close();

        pc = getTransactionDetails(tranId);

        double total = 0;
        double balance = 0;
        if (pc.moveToFirst()) {
            BigDecimal siDegree = new BigDecimal("" + pc.getDouble(pc.getColumnIndex("tran_amt")));
            total = new BigDecimal("" + siDegree).setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue();

            BigDecimal balanceBD = new BigDecimal("" + total);
            balance = AppUtils.roundAmount(balanceBD.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue() - totalPayment);
        }
        double[] out = new double[]{total, totalPayment, balance};

        pc.close();
        return out;
    }

    /**
     * Values are normalized before the update. Returns true only when an item with this id exists.
     */
    public boolean updateItem(long id, ContentValues values) {

        normalizeValues(values);

        int rows = getDatabase().update("item", values, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }

    /**
     * The type keys are not always table names. "customer" reads the entity table and "tpl_note"
     * reads tpl_notes. An unknown type returns null.
     */
    public DataRecord getByType(String type, String idext) {
        if ("customer".equals(type)) {
            return findEntity(idext);
        }

        if ("company".equals(type)) {
            return getCompany(getIdByIdext("company", idext));
        }

        if ("location".equals(type)) {
            return findLocationByIdext(idext);
        }

        if ("project".equals(type)) {
            return getProject(getIdByIdext("project", idext));
        }

        if ("prefs".equals(type)) {
            return findPrefById(getIdByIdext("prefs", idext));
        }

        if ("tpl_note".equals(type)) {
            return getTemplateNote(getIdByIdext("tpl_notes", idext));
        }

        if ("tpl_print".equals(type)) {
            return getTemplatePrint(getIdByIdext("tpl_print", idext));
        }

        if ("item".equals(type)) {
            return findItemByIdext(idext);
        }

        if ("transactions".equals(type)) {
            return findTransactionByIdext(idext);
        }

        if ("payment".equals(type)) {
            return findPayment(idext);
        }

        if ("attachment".equals(type)) {
            return findAttachment(idext);
        }

        return null;
    }

    /**
     * Picks the status with the lowest _id for this st_type and company. Returns null when the
     * company has none of that type.
     */
    public LabelValue getFirstStatus(long companyId, int status_type) {
        Cursor cc = getDatabase().query("status",
                new String[]{"st_name", "_id"}, "st_type=" + status_type +
                        " AND st_co=" + companyId, null, null, null, "_id asc ");

        LabelValue label = null;

        if (cc.moveToFirst()) {
            String id = getStringValue(cc, "_id");
            String name = getStringValue(cc, "st_name");
            label = new LabelValue(name, id);
        }

        cc.close();
        return label;
    }

    /**
     * The children rows (en_parent = id) get the same isinactive flag first, then the entity
     * itself. Both run in one database transaction, and it is marked successful only when the
     * entity row exists. When no row has this _id the method returns false and endTransaction
     * rolls back the children update too.
     */
    public boolean setEntityInactive(ContentValues cv) {

        try {
            getDatabase().beginTransaction();
            putAuditInfo(cv);
            String id = cv.getAsString("_id");

            {
                ContentValues cv_children = new ContentValues();
                cv_children.put("isinactive", cv.getAsBoolean("isinactive"));
                cv_children.put("en_parent", id);
                putAuditInfo(cv_children);
                getDatabase().update("entity", cv_children, "en_parent=" + id, null);
            }

            int rows = getDatabase().update("entity", cv, "_id=" + id, null);

            if (rows > 0) {
                AppPrefs.setPurchased(getContext(), true);
                getDatabase().setTransactionSuccessful();
            } else {
                return false;
            }
            return true;
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Never returns null. An unknown id yields an empty TemplateNoteData. tn_seq_no is carried in
     * id2.
     */
    public TemplateNoteData getTemplateNote(long id) {
        Cursor tc = this.getDatabase().query("tpl_notes", new String[]{
                                "_id",
                                "tn_cat",
                                "tn_name",
                                "tn_text",
                                "tn_type",
                                "tn_last_access",
                                "tn_seq_no",
                                "ctime",
                                "utime"},
                "_id=" + id, null, null, null, null);

        TemplateNoteData entity = new TemplateNoteData();
        if (tc.moveToFirst()) {
            entity.setId(getLongColumn(tc, "_id"));
            entity.setCategory(getStringValue(tc, "tn_cat"));
            entity.setType(getStringValue(tc, "tn_type"));
            entity.setName(getStringValue(tc, "tn_name"));
            entity.setText(getStringValue(tc, "tn_text"));
            entity.setDate(readDate(tc, "tn_last_access"));
            entity.setCtime(getLongColumn(tc, "ctime"));
            entity.setUtime(getLongColumn(tc, "utime"));
            entity.setId2(getLongColumn(tc, "tn_seq_no"));
        }

        tc.close();
        return entity;
    }

    /**
     * Same lookup as getFirstStatus, but returns only the _id, or 0 when none matches.
     */
    public long getStatusId(long companyId, int status_type) {
        Cursor cc = getDatabase().query("status",
                new String[]{"st_name", "_id"}, "st_type=" + status_type +
                        " AND st_co=" + companyId, null, null, null, "_id asc ");

        long id = 0;
        if (cc.moveToFirst()) {
            id = getLongColumn(cc, "_id");
        }

        cc.close();
        return id;
    }

    /**
     * Runs in one database transaction. When no payment has paymentId nothing is written and
     * paymentId itself is returned. Otherwise the return value is the number of payment rows
     * updated.
     */
    public long updatePayment(Company curCompany, long paymentId, double paymentAmount, Date paymentDate, String memo, String method) {
        try {
            getDatabase().beginTransaction();
            long rows = paymentId;
            Cursor vc = getPayment(paymentId);
            if (vc.moveToFirst()) {
                long tranId = getLongColumn(vc, "pay_tran");
                getBalance(curCompany, tranId);
                ContentValues cv = new ContentValues();
                cv.put("pay_date", AppUtils.formatDate(paymentDate));
                cv.put("pay_co", curCompany.getId());
                cv.put("pay_memo", memo);
                cv.put("pay_method", method);
                // The amount is stored as the text produced by AppUtils.formatAmount, not as the
                // raw double.
                cv.put("pay_amt", AppUtils.formatAmount(paymentAmount));
                cv.put("pay_tran", tranId);

                savePayment(curCompany.getId(), cv);
                rows = getDatabase().update("payment", cv, "_id=" + paymentId, null);
                if (rows > 0) {
                    AppPrefs.setPurchased(getContext(), true);
                }
                updateTransactionStatus(curCompany, tranId, null);
            }
            vc.close();
            getDatabase().setTransactionSuccessful();
            return rows;
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Never returns null. An unknown id yields an empty TemplatePrintData.
     */
    public TemplatePrintData getTemplatePrint(long id) {
        Cursor tc = getDatabase().query("tpl_print", new String[]{
                        "_id",
                        "tp_name",
                        "tp_text",
                        "tp_type",
                        "ctime",
                        "utime"},
                "_id=" + id, null, null, null, null);

        TemplatePrintData entity = new TemplatePrintData();
        if (tc.moveToFirst()) {
            entity.setId(getLongColumn(tc, "_id"));
            entity.setType(getStringValue(tc, "tp_type"));
            entity.setName(getStringValue(tc, "tp_name"));
            entity.setText(getStringValue(tc, "tp_text"));
            entity.setCtime(getLongColumn(tc, "ctime"));
            entity.setUtime(getLongColumn(tc, "utime"));
        }

        tc.close();
        return entity;
    }

    /**
     * Filters on st_cat, not st_type as getFirstStatus and getStatusId do. Ordered by _id, and
     * empty when nothing matches.
     */
    public ArrayList<LabelValue> getStatusList(long companyId, int statusCat) {
        ArrayList<LabelValue> items = new ArrayList<>();

        Cursor cc = getDatabase().query("status",
                new String[]{"st_name", "_id"}, "st_cat=" + statusCat +
                        " AND st_co=" + companyId, null, null, null, "_id asc ");

        for (int i = 0; i < cc.getCount(); i++) {
            cc.moveToPosition(i);
            String id = getStringValue(cc, "_id");
            String name = getStringValue(cc, "st_name");
            items.add(new LabelValue(name, id));
        }

        cc.close();
        return items;
    }

    /**
     * cv must hold _id, which selects the row and is also written back unchanged.
     */
    public boolean updateTemplatePrint(ContentValues cv) {
        putAuditInfo(cv);
        Long id = cv.getAsLong("_id");
        int rows = getDatabase().update("tpl_print", cv, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }
}
