package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.model.SortItem;
import com.obtanor.atworkseries.doctor_v2.sync.SyncTables;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class AppDatabase implements Serializable {
    private DatabaseHelper helper;
    private AtomicInteger counter;

    public AttachmentData getAttachment(long attachId) {
        AttachmentData retval = null;
        // Returns null when no attachment has this id.
        Cursor c = getDatabase().query("attachment", AttachmentCursorMapper.allColumns, "_id=" + attachId, null, null, null, null);
        if (c.moveToFirst()) {
            retval = AttachmentCursorMapper.fromCursor(c);
        }
        c.close();
        return retval;
    }

    /**
     * Returns each non-blank attachment category of the company once, in ascending order.
     */
    public ArrayList<String> getAttachmentCategories(long companyId) {
        ArrayList<String> retval = new ArrayList<>();
        String[] colArr = {"att_cat"};
        Cursor cursor = getDatabase().query("attachment", colArr, "att_co_id=" + companyId, null, "att_cat", null, "att_cat asc");
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                String category = getStringValue(cursor, "att_cat");
                if (!AppUtils.isBlank(category)) {
                    retval.add(category);
                }
            }
        }
        cursor.close();
        return retval;
    }

    /**
     * Lists distinct note categories for a company, optionally restricted to one type code. A null
     * orderBy sorts by highest sequence number first. "category" sorts by name in orderDir. Any
     * other value leaves the order unspecified.
     */
    public ArrayList<String> getNoteCategories(long companyId, String typeCode, String companyBid, String orderBy, String orderDir) {
        ArrayList<String> retval = new ArrayList<>();
        String sql = "select tn_cat from tpl_notes where tn_co_id=" + companyId;
        String[] args = null;
        if (!AppUtils.isBlank(typeCode)) {
            sql += " and tn_type=?";
            args = new String[]{typeCode};
        }
        sql += " group by tn_cat";
        if (orderBy != null) {
            if (orderBy.equals("category")) {
                sql += " order by tn_cat " + orderDir;
            }
        } else {
            sql += " order by tn_seq_no desc, tn_cat asc";
        }
        Cursor cursor = getDatabase().rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                String noteCategory = getStringValue(cursor, "tn_cat");
                // Null or blank categories are reported as "Default".
                if (AppUtils.isBlank(noteCategory)) {
                    noteCategory = "Default";
                }
                retval.add(noteCategory);
            }
        }
        cursor.close();
        return retval;
    }

    /**
     * Clears the entity's picture column, then removes the picture file under the app root
     * directory. Returns whether the row update succeeded. A failed file delete is only logged and
     * does not change the result. Returns false when no entity has this id.
     */
    public boolean deleteEntity2(long id) {
        boolean retval = false;
        Customer customer = getEntity(id);
        if (customer != null) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.putNull("en_pic");
            retval = updateEntity(values);
            //Delete picture
            String picture = customer.getPicture();
            if (picture == null) {
                return retval;
            } else {
                try {
                    File file = new File(AppUtils.getAppRootDir(getContext()), picture);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * Writes value into the column named by record.getTableName(), in the table named by
     * record.getKind(), for the record's row. A null value stores SQL NULL.
     */
    public void updateColumn(DataRecord record, String value) {
        ContentValues values = new ContentValues();
        if (value == null) {
            values.putNull(record.getTableName());
        } else {
            values.put(record.getTableName(), value);
        }
        getDatabase().update(record.getKind(), values, "_id=" + record.getId(), null);
    }

    /**
     * Returns one SortItem per attachment category with its attachment count, for the given
     * business id and optional ref id and type. Categories listed in the company setting "ac" are
     * added with count 0 when no attachment uses them. The result is sorted by SortItem's own
     * ordering.
     */
    public ArrayList<SortItem> getAttachmentCategoryCounts(Company company, String refType, String refId, String bt) {
        ArrayList<SortItem> retval = new ArrayList<>();
        String[] projection = new String[]{"att_cat", "count(_id) as count"};
        ArrayList<String> whereArgs = new ArrayList<>();
        String whereClause = "att_co_id=" + company.getId() + " AND att_bid=? ";
        // String.valueOf turns a null bt into the text "null", which is then bound as the
        // argument.
        whereArgs.add(String.valueOf(bt));
        if (!TextUtils.isEmpty(refId)) {
            // whereClause is never empty here, so " and " is always inserted. Arguments are
            // appended in the same order as their placeholders.
            whereClause += (!TextUtils.isEmpty(whereClause) ? " and " : "") + "att_refid" + "=? ";
            whereArgs.add(refId);
        }
        if (!TextUtils.isEmpty(refType)) {
            whereClause += (TextUtils.isEmpty(whereClause) ? "" : " and ") + "att_reftype" + "=? ";
            whereArgs.add(refType);
        }
        HashMap<String, String> catMap = new HashMap<>();
        Cursor cursor = getDatabase().query("attachment", projection, whereClause,
                whereArgs.toArray(new String[0]), "att_cat", null, null);
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                String category = getStringValue(cursor, "att_cat");
                category = AppUtils.trimOrEmpty(category);

                if (AppUtils.isBlank(category)) {
                    // Blank or null categories are shown under the localized uncategorised title.
                    category = getContext().getString(R.string.title_uncategorised);
                }
                int count = getIntColumn(cursor, "count");
                SortItem item = new SortItem(category, count);
                retval.add(item);
                // Keys are trimmed names, so a setting entry that differs from a counted category
                // only by surrounding spaces is not added twice.
                catMap.put(category, category);
            }
        }
        try {
            String attCategoriesSetting = company.getSettingOrDefault("ac", "[]");
            JSONArray jsonArray = new JSONArray(attCategoriesSetting);
            for (int i = 0, n = jsonArray.length(); i < n; i++) {
                String category = jsonArray.getString(i);
                category = AppUtils.trimOrEmpty(category);
                if (!AppUtils.isBlank(category) && catMap.get(category) == null) {
                    retval.add(new SortItem(category, 0));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(retval);
        return retval;
    }

    /**
     * Builds a Customer for each row of the company's entities, in cursor order.
     */
    public ArrayList<Customer> getEntities(long companyId) {
        ArrayList<Customer> retval = new ArrayList<>();

        Cursor cursor = getEntitiesByParent(companyId);
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                long id = getLongColumn(cursor, "_id");
                String strAddress = getStringValue(cursor, "en_address");
                String strEmail = getStringValue(cursor, "en_email");
                String strFirstName = getStringValue(cursor, "en_fname");
                String strLastName = getStringValue(cursor, "en_lname");
                String strGender = getStringValue(cursor, "en_gender");
                String strAge = getStringValue(cursor, "en_age");
                Calendar dob = readDate(cursor, "en_dob");
                String strPhone1 = getStringValue(cursor, "en_phone1");
                String strPhone2 = getStringValue(cursor, "en_phone2");
                String strText1 = getStringValue(cursor, "en_text1");
                String strRefer = getStringValue(cursor, "en_refer");
                boolean isInactive = readBoolean(cursor, "isinactive");

                Customer customer = new Customer();
                customer.setId(id);
                customer.setAddress(strAddress);
                customer.setAge(strAge);
                customer.setGender(strGender);
                customer.setDateOfBirth(dob);
                customer.setEmail(strEmail);
                customer.setFirstName(strFirstName);
                customer.setLastName(strLastName);
                customer.setPhone1(strPhone1);
                customer.setPhone2(strPhone2);
                customer.setReferral(strRefer);
                customer.setText1(strText1);
                customer.setDeleted2(!isInactive);
                retval.add(customer);
            }
        }
        cursor.close();
        return retval;
    }

    /**
     * Deletes one transaction line, then recomputes taxes and status of its parent transaction,
     * all in one transaction. If no row is affected, nothing is marked successful and
     * endTransaction rolls back.
     */
    public boolean deleteTranline(long id, String currencySymbol, Company company) {
        boolean retval = false;
        try {
            getDatabase().beginTransaction();
            long masterId = -1;
            Cursor cursorFind = getTranline(id);
            boolean canDelete = cursorFind.moveToFirst();
            if (canDelete) {
                // The parent id is read before the delete, because afterwards the line may no
                // longer be readable.
                masterId = getLongColumn(cursorFind, "tl_parent");
                int affected = deleteOrMarkDeleted("tranline", "_id=" + id);
                if (affected > 0) {
                    isInvoice(currencySymbol);
                    retval = true;
                }
            }
            if (retval) {
                updateTaxes(company, masterId);
                // Check status
                updateTransactionStatus(company, masterId, null);

                getDatabase().setTransactionSuccessful();

                AppPrefs.setPurchased(getContext(), true);
            }
        } finally {
            getDatabase().endTransaction();
        }
        return retval;
    }

    /**
     * Derives en_name from first and last name whenever either key is present, even if one of them
     * is null. Rewrites en_email as a comma-joined list of parsed addresses, and defaults en_since
     * to now. The caller's values are modified in place.
     */
    public long insertEntity(ContentValues values) {
        String fname = values.getAsString("en_fname");
        String lname = values.getAsString("en_lname");
        if (values.containsKey("en_fname") || values.containsKey("en_lname")) {
            Customer customer = new Customer();
            customer.setFirstName(fname);
            customer.setLastName(lname);
            values.put("en_name", customer.getFullName());
        }
        if (values.containsKey("en_email")) {
            values.put("en_email", TextUtils.join(",",
                    EmailUtils.parseAddresses(values.getAsString("en_email"))));
        }
        if (!values.containsKey("en_since")) {
            values.put("en_since", AppUtils.formatDateTimeSql(new Date()));
        }

        putAuditInfoWithExternalId(values, "entity");
        long retval = getDatabase().insert("entity", null, values);

        AppPrefs.setPurchased(getContext(), true);
        return retval;
    }

    /**
     * A null category matches every category. Empty refId or refType is not filtered on. Results
     * are newest first by utime.
     */
    public ArrayList<AttachmentData> getAttachments(String category, String refType,
                                                    String refId, String companyBid) {
        ArrayList<AttachmentData> retval = new ArrayList<>();
        ArrayList<String> whereArgs = new ArrayList<>();
        String where = "att_bid=? ";
        whereArgs.add(String.valueOf(companyBid));
        if (category != null) {
            where += " and att_cat=? ";
            whereArgs.add(category);
        }
        if (!TextUtils.isEmpty(refId)) {
            where += (!TextUtils.isEmpty(where) ? " and " : "") + "att_refid" + "=?";
            whereArgs.add(refId);
        }
        if (!TextUtils.isEmpty(refType)) {
            where += (TextUtils.isEmpty(where) ? "" : " and ") + "att_reftype" + "=?";
            whereArgs.add(refType);
        }
        Cursor cursor = getDatabase().query("attachment", AttachmentCursorMapper.allColumns, where,
                whereArgs.toArray(new String[0]), null, null, "utime desc");
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                AttachmentData item = AttachmentCursorMapper.fromCursor(cursor);
                retval.add(item);
            }
        }
        return retval;
    }

    /**
     * Renames a category across all of the company's attachments. Returns false when no attachment
     * had the old name.
     */
    public boolean updateAttachmentCategory(long companyId, String oldCategory, String newCategory) {
        ContentValues values = new ContentValues();
        values.put("att_cat", newCategory);
        this.putAuditInfo(values);
        int affected = getDatabase().update("attachment", values, "att_co_id=? " +
                " and att_cat=? ", new String[]{"" + companyId, oldCategory});
        boolean retval = affected > 0;
        if (retval) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return retval;
    }

    /**
     * Inserts the invoice header and its first line in one transaction. Returns the header id, or
     * 0 if either insert fails. In that case setTransactionSuccessful is never reached, so
     * endTransaction in the finally block rolls both back.
     */
    public long insertInvoice(ProjectData project, Company company,
                              Long personId, String trantype, String title,
                              String discountType,
                              Measurements data) {
        long retval;
        try {
            getDatabase().beginTransaction();
            Customer customer = project.getEntity();
            long projectId = project.getId();
            long personId1 = customer.getId();
            customer.getAddress();
            long companyId = company.getId();
            Date now = new Date();

            ContentValues values = new ContentValues();
            values.put("tran_co_id", companyId);
            values.put("tran_en_id", personId1);
            values.put("tran_proj_id", projectId);
            values.put("tran_date", AppUtils.formatDateTimeSql(now));
            values.put("tran_duedate", AppUtils.formatDateTimeSql(now));
            values.put("tran_type", "invoice");
            values.put("tran_disctype", discountType);
            values.put("tl_taxtype", data.countH);
            values.put("tran_taxable", data.flagI);
            values.put("tran_taxinc", data.flagJ);
            prepareTransaction(values);
            retval = getDatabase().insert("transactions", null, values);

            AppPrefs.setPurchased(getContext(), true);

            // SQLiteDatabase.insert returns -1 on error, so only a positive id counts as success.
            if (retval > 0) {
                AppPrefs.setPurchased(getContext(), true);
                // Tranline
                long linePk = insertTranline(company, retval, personId, trantype, title, data);
                if (linePk <= 0) {
                    return 0;
                }
                getDatabase().setTransactionSuccessful();
                return retval;
            } else {
                return 0;
            }
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * The inner join drops locations whose company row does not exist. Results are ordered by
     * location name.
     */
    public ArrayList<LocationData> getLocations(long companyId) {
        ArrayList<LocationData> retval = new ArrayList<>();
        Cursor cursor = getDatabase().query("location loc inner join company c on c._id=loc.loc_co",
                locationColumns(), "loc.loc_co=" + companyId,
                null, null, null, "loc_name");
        if (cursor.moveToFirst()) {
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                cursor.moveToPosition(i);
                Object obj = mapCursor("location", cursor);
                retval.add((LocationData) obj);
            }
        }
        cursor.close();
        return retval;
    }

    public Cursor queryFiltered(Company company, SortOrder sortOrder) {
        return queryContacts(company, null, null, null, null, null, sortOrder);
    }

    /**
     * Sets the project's date to occured, which must not be null, and its status to the id
     * returned by getStatusId(companyId, 1).
     */
    public boolean updateProjectStatus(long companyId, long projectId, Calendar occured) {
        long statusId = getStatusId(companyId, 1);
        ContentValues values = new ContentValues();
        values.put("_id", projectId);
        values.put("pr_date", AppUtils.formatDateTimeSql(occured.getTime()));
        values.put("pr_co_id", companyId);
        values.put("pr_status", statusId);
        return updateProject(values);
    }

    /**
     * Loads the company whose id is stored as the default.
     */
    public Company getCurrentCompany() {
        return getCompany(getDefaultCompanyId());
    }

    public Cursor queryWithListFilter(Company company, String pattern,
                                      ContactFilter contactFilter,
                                      SortOrder listOrder, boolean showCompanAsPerson) {
        return queryContacts(company, pattern, contactFilter, null, null, showCompanAsPerson, listOrder);
    }

    /**
     * Drops every app table and rebuilds the schema through helper.onCreate. DROP TABLE has no IF
     * EXISTS, so each listed table must exist. Otherwise execSQL throws partway, and the tables
     * already dropped stay dropped.
     */
    public void resetDatabase(boolean hardReset) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DROP TABLE company");
        db.execSQL("DROP TABLE prefs");
        db.execSQL("DROP TABLE status");
        db.execSQL("DROP TABLE tpl_notes");
        db.execSQL("DROP TABLE tpl_print");
        db.execSQL("DROP TABLE attachment");
        db.execSQL("DROP TABLE entity");
        db.execSQL("DROP TABLE project");
        db.execSQL("DROP TABLE item");
        db.execSQL("DROP TABLE location");
        db.execSQL("DROP TABLE payment");
        db.execSQL("DROP TABLE transactions");
        db.execSQL("DROP TABLE tranline");
        db.execSQL("DROP TABLE dbversion");

        helper.onCreate(db);
        // A hard reset also recreates the company table from DbSchema.companyTableSql and empties
        // every table listed in SyncTables.TABLES.
        if (hardReset) {
            db.execSQL("DROP TABLE company");
            db.execSQL(DbSchema.companyTableSql);

            for (String tableName : SyncTables.TABLES) {
                db.execSQL("DELETE FROM " + tableName);
            }
        }
    }

    /**
     * Inserts an item, then links it to existing lines in the same company that have the same
     * title and no item yet. Both steps share one transaction.
     */
    public long insertItem(Company company, ContentValues values) {
        long id;
        try {
            getDatabase().beginTransaction();
            this.normalizeValues(values);

            // The title is read before values is cleared and reused for the tranline update below.
            String itemTitle = values.getAsString("i_name");
            values.put("idext", AppUtils.generateCode("item"));
            id = getDatabase().insert("item", null, values);
            AppPrefs.setPurchased(getContext(), true);

            // Update tranlines in transactions with null or blank items
            values.clear();
            values.put("tl_item", id);
            // A missing item may be stored as NULL, empty text or 0, so all three count as
            // unlinked.
            String where = "(tl_item is NULL or tl_item='' or tl_item=0) and " +
                    "tl_title" + "=? and " + "tl_co_id" + "=? ";
            getDatabase().update("tranline", values, where,
                    new String[]{itemTitle, "" + company.getId()});
            AppPrefs.setPurchased(getContext(), true);

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return id;
    }

    public Company getCompany(long companyId) {
        return loadCompany(companyId, true);
    }

}
