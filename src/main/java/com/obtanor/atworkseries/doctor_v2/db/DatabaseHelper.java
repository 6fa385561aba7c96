/*
 * Creates and migrates the app's local SQLite database, a file named app.db opened through
 * Android's SQLiteOpenHelper. On a fresh install onCreate builds every table and seeds a default
 * company with its preferences, statuses, a sample item, print and message templates, template
 * notes and tab layouts. On an older file onUpgrade hands the stored version to a fall-through
 * switch, so each upgrade step from that version onward runs in order and can rely on columns
 * added by earlier steps. Most steps record the version in the dbversion table through
 * upsertDbVersion, and the seeding helpers share addSyncFields to stamp rows with an external code
 * and millisecond timestamps. The Context held by the helper supplies strings, raw resources, the
 * package name and file locations to all of these steps.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.config.Defaults;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateNotesImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the platform call onUpgrade with
     * the stored value. It is also the number every upgrade step writes into dbversion, rather
     * than the number of the step itself.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Context given at construction; supplies string and raw resources, the package name, the
     * device name and the app file directory during creation and upgrades.
     */
    private Context context;
    /**
     * Shared helper handed out by getInstance; it is created on the first call and kept for the
     * life of the process.
     */
    private static DatabaseHelper instance;


    /**
     * Returns the shared helper and builds it on the first call; later calls ignore their argument
     * and return the helper bound to the first Context.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Opens app.db at DATABASE_VERSION; the platform then calls onCreate when the file has no
     * schema yet, or onUpgrade when its stored version is lower.
     */
    public DatabaseHelper(Context context) {
        super(context, "app.db", null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when app.db has no schema yet and builds all tables and seed rows in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // disableWriteAheadLogging exists only from API level 16, so older devices skip the call;
        // on newer ones the database stays in rollback-journal mode each time it is opened.
        if (Build.VERSION.SDK_INT >= 16) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * Only the old version is forwarded; the target is always DATABASE_VERSION, so the switch
     * decides which steps run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        applyUpgrades(db, oldVersion);
    }

    private void applyUpgrades(SQLiteDatabase db, int oldVersion) {
        // each step falls through so that all later upgrades run as well
        switch (oldVersion) {
            // Each upgradeToN runs when the stored version is N and lifts the schema to N+1.
            // Example: a file at version 4 runs upgradeTo4, upgradeTo5 and upgradeTo6 and ends at
            // 7; a file at 6 runs only upgradeTo6, and any value not listed runs nothing.
            case 1:
                upgradeTo1(db);
            case 2:
                upgradeTo2(db);
            case 3:
                upgradeTo3(db);
            case 4:
                upgradeTo4(db);
            case 5:
                upgradeTo5(db);
            case 6:
                upgradeTo6(db);
        }
    }

    /**
     * Lifts version 6 to 7. It adds location.loc_code, seeds it from each row's idext, then adds
     * the company columns co_logo and co_sign.
     */
    private void upgradeTo6(SQLiteDatabase db) {
        upsertDbVersion(db);

        final String addColumnLocale = "ALTER TABLE company ADD COLUMN co_logo text;";
        final String addColumnCurrency = "ALTER TABLE company ADD COLUMN co_sign text;";

        // execSafely drops the error when loc_code already exists, so a repeated run does not
        // abort the upgrade.
        execSafely(db, "ALTER TABLE location ADD COLUMN loc_code text;");
        db.beginTransaction();
        // The copy runs inside one transaction so all location rows get their loc_code together.
        Cursor c = db.rawQuery("SELECT * FROM location", null);
        int row = 1;
        // Counts from 1 to getCount and moves the cursor once per pass, so each location row is
        // visited once. Example: 3 rows give passes 1, 2 and 3.
        while (row <= c.getCount()) {
            c.moveToNext();
            ContentValues values = new ContentValues();
            String id = AppDatabase.getStringValue(c, "_id");
            String idext = AppDatabase.getStringValue(c, "idext");
            values.put("_id", id);
            values.put("loc_code", idext);
            // update location
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{"" + id};
            db.update("location", values, whereClause, whereArgs);
            row++;
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();


        // These ALTERs also go through execSafely, so an existing co_logo or co_sign column is
        // ignored rather than failing the upgrade.
        execSafely(db, addColumnLocale);
        execSafely(db, addColumnCurrency);


    }

    /**
     * Lifts version 5 to 6 by replacing acct and acct_trans with one payment table and moving each
     * transaction row across. The old tables are dropped with plain execSQL, so a missing table
     * makes the step throw.
     */
    private void upgradeTo5(SQLiteDatabase db) {
        upsertDbVersion(db);

        // create payment table
        db.execSQL("DROP TABLE acct");
        db.execSQL(DbSchema.paymentTableSql);

        // Copy data from acct_trans to payment
        Cursor c = db.rawQuery("SELECT * FROM acct_trans", null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                // Each acctt_ column maps to the pay_ column with the same suffix, for example
                // acctt_amt to pay_amt. The shared sync columns (_id, idext, ctime, utime, cby,
                // uby, sid, sti) keep their names, so existing ids and external codes carry over.
                ContentValues values = new ContentValues();
                values.put("_id", AppDatabase.getStringValue(c, "_id"));
                values.put("isinactive", AppDatabase.getStringValue(c, "isinactive"));

                // Rows written before isdel existed may hold null; they are stored as 0 so they
                // count as not deleted.
                String isdel = AppDatabase.getStringValue(c, "isdel");
                if (isdel == null)
                    isdel = "0";
                values.put("isdel", isdel);
                values.put("idext", AppDatabase.getStringValue(c, "idext"));
                values.put("utime", AppDatabase.getStringValue(c, "utime"));
                values.put("ctime", AppDatabase.getStringValue(c, "ctime"));
                values.put("cby", AppDatabase.getStringValue(c, "cby"));
                values.put("uby", AppDatabase.getStringValue(c, "uby"));
                values.put("sid", AppDatabase.getStringValue(c, "sid"));
                values.put("sti", AppDatabase.getStringValue(c, "sti"));
                values.put("pay_co", AppDatabase.getStringValue(c, "acctt_co"));
                values.put("pay_parent", AppDatabase.getStringValue(c, "acctt_parent"));
                values.put("pay_tran", AppDatabase.getStringValue(c, "acctt_tran"));
                values.put("pay_entity", AppDatabase.getStringValue(c, "acctt_entity"));
                values.put("pay_type", AppDatabase.getStringValue(c, "acctt_type"));
                values.put("pay_amt", AppDatabase.getStringValue(c, "acctt_amt"));
                values.put("pay_date", AppDatabase.getStringValue(c, "acctt_date"));
                values.put("pay_memo", AppDatabase.getStringValue(c, "acctt_memo"));
                values.put("pay_tranid", AppDatabase.getStringValue(c, "acctt_tranid"));
                values.put("pay_tranno", AppDatabase.getStringValue(c, "acctt_tranno"));
                values.put("pay_method", AppDatabase.getStringValue(c, "acctt_method"));
                db.insert("payment", null, values);
            }
        }
        c.close();
        // Rows whose pay_type is invoice are copied and then removed here, so only the other
        // transaction types remain in payment.
        db.delete("payment", "pay_type=?", new String[]{"invoice"});

        // acct_trans is dropped only after its rows are copied and the cursor is closed; dropping
        // it earlier would lose the data.
        db.execSQL("DROP TABLE acct_trans");
    }

    /**
     * Lifts version 4 to 5. It widens entity and project with extra free-text columns and writes
     * the visit and customer tab layouts into the default company's prefs.
     */
    private void upgradeTo4(SQLiteDatabase db) {
        upsertDbVersion(db);

        String sql;
        // Adds en_text6 to en_text20, fifteen columns. Each ALTER has its own try, so a column
        // that already exists is logged and the loop moves on.
        for (int i = 6; i <= 20; i++) {
            try {
                sql = "ALTER TABLE entity ADD COLUMN en_text" + i + " text;";
                db.execSQL(sql);
            } catch (Exception e) {
                Log.e("D", "db entity: " + e.getMessage());
            }
        }
        // Same for project: pr_text4 to pr_text20, seventeen columns.
        for (int i = 4; i <= 20; i++) {
            try {
                sql = "ALTER TABLE project ADD COLUMN pr_text" + i + " text;";
                db.execSQL(sql);
            } catch (Exception e) {
                Log.e("D", "db project: " + e.getMessage());
            }
        }


        Company c = CompanyQueries.getDefaultCompany(db);
        // Looks for any visit that already uses one of the first three text fields; only then is a
        // custom visit tab layout built from their labels.
        Cursor c2 = db.query("project", new String[]{
                        "pr_text1",
                        "pr_text2",
                        "pr_text3"},
                "pr_text1 IS NOT NULL or pr_text2 IS NOT NULL or pr_text3 IS NOT NULL",
                null, null, null, null);
        JSONObject visit_cfg = null;
        if (c2.getCount() > 0) {
            visit_cfg = new JSONObject();
            Map<String, String> prefs = CompanyQueries.queryCompanyPrefs(db, c.getId());
            // Labels come from the company prefs ln1 to ln3, and an empty or missing entry falls
            // back to the matching string resource. Example: ln1 set to a custom label and ln2
            // absent give a first tab with the custom label and a second with the resource label.
            String pr_line1 = prefs.get("ln1");
            String pr_line2 = prefs.get("ln2");
            String pr_line3 = prefs.get("ln3");
            if (TextUtils.isEmpty(pr_line1)) {
                pr_line1 = context.getString(R.string.data_label_project_text_1);
            }
            if (TextUtils.isEmpty(pr_line2)) {
                pr_line2 = context.getString(R.string.data_label_project_text_2);
            }
            if (TextUtils.isEmpty(pr_line3)) {
                pr_line3 = context.getString(R.string.data_label_project_text_3);
            }

            try {
                // Each tab entry holds name, visible, active and a position no; the three fields
                // get positions 0, 1 and 2 under the keys pr_text1 to pr_text3.
                JSONObject jsonTab = new JSONObject();
                jsonTab.put("name", pr_line1);
                jsonTab.put("visible", true);
                jsonTab.put("active", true);
                jsonTab.put("no", 0);
                visit_cfg.put("pr_text1", jsonTab);

                jsonTab = new JSONObject();
                jsonTab.put("name", pr_line2);
                jsonTab.put("visible", true);
                jsonTab.put("active", true);
                jsonTab.put("no", 1);
                visit_cfg.put("pr_text2", jsonTab);

                jsonTab = new JSONObject();
                jsonTab.put("name", pr_line3);
                jsonTab.put("visible", true);
                jsonTab.put("active", true);
                jsonTab.put("no", 2);
                visit_cfg.put("pr_text3", jsonTab);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The customer tabs always take the default layout; the visit layout is written only
            // after the cursor is closed.
            upsertPref(db, c.getId(), "cct", TabEntry.defaultCustomerTabsJson(context));
        } else {
            // When no project uses those fields, both visit and customer tabs get the default
            // layouts.
            insertDefaultTabs(db, c.getId());
        }
        c2.close();

        // visit_cfg is set only in the branch above, so this write happens only when custom labels
        // were built; after a JSONException the partly filled object is still written.
        if (visit_cfg != null) {
            upsertPref(db, c.getId(), "vct", visit_cfg.toString());
        }
    }

    /**
     * Lifts version 3 to 4. It adds and fills sync columns on thirteen tables, moves visit text
     * attachments into categories, copies attachment files, adds company columns and creates the
     * location table.
     */
    private void upgradeTo3(SQLiteDatabase db) {
        upsertDbVersion(db);

        // Each of these thirteen tables receives the same six sync columns and a new external code
        // per row in the loop below.
        ArrayList<String> tables = new ArrayList<>();
        tables.add("acct");
        tables.add("acct_trans");
        tables.add("attachment");
        tables.add("company");
        tables.add("entity");
        tables.add("item");
        tables.add("prefs");
        tables.add("project");
        tables.add("status");
        tables.add("tpl_notes");
        tables.add("tpl_print");
        tables.add("transactions");
        tables.add("tranline");

        // The loop's UPDATE writes cby and uby on every listed table, so item is given those
        // columns first.
        db.execSQL("ALTER TABLE item ADD COLUMN cby text;");
        db.execSQL("ALTER TABLE item ADD COLUMN uby text;");
        String sql;
        db.execSQL("ALTER TABLE dbversion ADD COLUMN cby text;");
        db.execSQL("ALTER TABLE dbversion ADD COLUMN uby text;");
        for (String t : tables) {
            // add columns
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN sid text;");
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN idext text;");
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN sti integer;");
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN isdel integer default 0;");
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN ctime integer default 0;");
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN utime integer default 0;");

            // add random id
            sql = "SELECT * FROM " + t;
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                // One transaction per table, opened only when the table has rows, so each table's
                // rows are updated together.
                db.beginTransaction();
                while (c.moveToNext()) {
                    // Each row gets a new uppercase code from generateCode with the table name.
                    // Its dc and lu calendar columns become ctime and utime in milliseconds after
                    // removeTimezoneOffset, and cby and uby both take the device name.
                    String str_id = AppUtils.generateCode(t).toUpperCase();
                    long id = AppDatabase.getLongColumn(c, "_id");
                    Calendar dc = AppDatabase.readCalendar(c, "dc");
                    Calendar lu = AppDatabase.readCalendar(c, "lu");
                    Date dc_time = AppUtils.removeTimezoneOffset(dc.getTime());
                    Date lu_time = AppUtils.removeTimezoneOffset(lu.getTime());
                    String device_name = AppUtils.getDeviceName(context);
                    sql = "UPDATE " + t + " SET idext=?, ctime=?, utime=?, cby=?, uby=?, isdel=?  WHERE _id=?";
                    db.execSQL(sql, new Object[]{str_id, dc_time.getTime(), lu_time.getTime(), device_name, device_name, 0, id});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            c.close();
        }

        db.execSQL("ALTER TABLE entity ADD COLUMN en_since date;");
        // pad code for contact
        db.execSQL("ALTER TABLE entity ADD COLUMN en_code text;");
        // pad code for visits
        db.execSQL("ALTER TABLE project ADD COLUMN pr_code text;");

        // ctime is in milliseconds, so it is divided by 1000 for unixepoch. Example: ctime
        // 86400000 gives en_since '1970-01-02 00:00:00'. In the en_name fill that follows, a null
        // first or last name makes the result null, because SQLite's || with null yields null.
        db.execSQL("UPDATE entity SET en_since=strftime('%Y-%m-%d %H:%M:%S', ctime/1000, 'unixepoch')");

        // fill en_name from first and last name
        db.execSQL("UPDATE entity SET en_name=en_fname || ' ' || en_lname");

        // add image file for entity
        db.execSQL("ALTER TABLE entity ADD COLUMN en_pic text;");
        db.execSQL("ALTER TABLE entity ADD COLUMN en_picd text;");

        // These attachment columns are filled by the category step below: att_cat, att_bid and
        // att_date are set there, while issys and att_date start at 0.
        db.execSQL("ALTER TABLE attachment ADD COLUMN issys integer default 0; ");
        db.execSQL("ALTER TABLE attachment ADD COLUMN att_cat text; ");
        db.execSQL("ALTER TABLE attachment ADD COLUMN att_bid text; ");
        db.execSQL("ALTER TABLE attachment ADD COLUMN att_date integer default 0; ");
        db.execSQL("ALTER TABLE attachment ADD COLUMN att_text text; ");

        // Labels ln1 to ln3 resolve as in upgradeTo4: company prefs first, string resources when
        // empty.
        Company c2 = CompanyQueries.getDefaultCompanyWithName2(db);
        Map<String, String> prefs = CompanyQueries.queryCompanyPrefs(db, c2.getId());
        String pr_line1 = prefs.get("ln1");
        String pr_line2 = prefs.get("ln2");
        String pr_line3 = prefs.get("ln3");
        if (TextUtils.isEmpty(pr_line1)) {
            pr_line1 = context.getString(R.string.data_label_project_text_1);
        }
        if (TextUtils.isEmpty(pr_line2)) {
            pr_line2 = context.getString(R.string.data_label_project_text_2);
        }
        if (TextUtils.isEmpty(pr_line3)) {
            pr_line3 = context.getString(R.string.data_label_project_text_3);
        }

        // move visit text attachments into categories and link them by external ids
        Cursor c_attachment = db.query("attachment at  inner join project v on v._id = at.att_refid inner join entity en on en._id = v.pr_entity_id"
                , new String[]{
                        "at._id",
                        "v.idext as v_idext",
                        "en.idext en_idext",
                        "at.att_reftag",
                        "at.att_type",
                        "at.att_date",
                        "at.att_path",
                        "at.utime"},
                "att_type<>7 and att_bid is null  and att_reftype='event' and att_refid is not null "
                , null, null, null, null);
        // The join links each event attachment to its visit and that visit's contact. Rows of type
        // 7 and rows that already hold att_bid are left out, so a row that was moved is not
        // selected again.
        if (c_attachment.getCount() > 0) {
            db.beginTransaction();
            HashMap<String, String> map = new HashMap<>();
            while (c_attachment.moveToNext()) {
                long id = AppDatabase.getLongColumn(c_attachment, "_id");
                String v_idext = AppDatabase.getStringValue(c_attachment, "v_idext");
                String en_idext = AppDatabase.getStringValue(c_attachment, "en_idext");
                long date = AppDatabase.getLongColumn(c_attachment, "utime");
                int type = AppDatabase.getIntColumn(c_attachment, "att_type");
                // The title joins the note type's title with the attachment's utime in the
                // company's short date format; att_date takes the same utime.
                String name = AppUtils.getNoteTypeTitle(context, type) + " " + AppUtils.formatDateShort(c2, new Date(date));

                String att_path = AppDatabase.getStringValue(c_attachment, "att_path");
                String att_reftag = AppDatabase.getStringValue(c_attachment, "att_reftag");

                // Only reftags pr_text1 to pr_text3 map to a category; any other tag is skipped,
                // and an empty tag leaves the row untouched.
                if (!TextUtils.isEmpty(att_reftag)) {
                    String category_name = null;
                    switch (att_reftag) {
                        case "pr_text1":
                            category_name = pr_line1;
                            break;
                        case "pr_text2":
                            category_name = pr_line2;
                            break;
                        case "pr_text3":
                            category_name = pr_line3;
                            break;
                    }
                    if (category_name == null) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    values.putNull("att_reftag");
                    values.putNull("att_desc");
                    values.put("att_date", date);
                    values.put("att_title", name);
                    values.put("att_cat", category_name);
                    // att_refid changes from the visit's numeric _id to the visit's idext and
                    // att_bid takes the contact's idext, so links no longer depend on local row
                    // ids; att_reftag and att_desc are cleared.
                    values.put("att_refid", v_idext);
                    values.put("att_bid", en_idext);

                    db.update("attachment", values, "_id=" + id, null);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        c_attachment.close();

        // copy attachment files into the app directory
        c_attachment = db.query("attachment",
                new String[]{"_id",
                        "att_path",
                        "att_type",
                        "att_refid",
                        "att_reftype"},
                "att_type<>7",
                null, null, null, null);
        if (c_attachment.getCount() > 0) {
            // Source files are looked up under a docatwork folder on external storage and keep the
            // same relative path inside the app root directory.
            File sourceDir = Environment.getExternalStorageDirectory();
            File dir = new File(sourceDir, "docatwork");

            db.beginTransaction();
            while (c_attachment.moveToNext()) {
                // Each row has its own try, so a failure on one row neither stops the rest nor
                // skips setTransactionSuccessful.
                try {
                    String att_id = AppDatabase.getStringValue(c_attachment, "_id");
                    String path = AppDatabase.getStringValue(c_attachment, "att_path");
                    int attachType = AppDatabase.getIntColumn(c_attachment, "att_type");
                    // copy the file and update its path
                    boolean copy_file = false;
                    String new_path = null;
                    // Only types 2, 3 and 5 are copied; every other type keeps its path.
                    switch (attachType) {
                        case 2:
                        case 3:
                        case 5:
                            File f = new File(dir, path);
                            // A missing source file leaves the row's path as it was.
                            if (f.exists()) {
                                String dest_path = path;
                                File f2 = new File(AppUtils.getAppRootDir(context), dest_path);
                                // Parent folders are created first so the copy can write into
                                // nested paths.
                                f2.getParentFile().mkdirs();
                                try {
                                    FileUtils.copyFile(f, f2);
                                    // The stored path is made relative to the app directory, and
                                    // the row is updated only after a successful copy.
                                    new_path = AppUtils.stripAppDirPath(context, f2.getPath());
                                    copy_file = true;
                                } catch (IOException err) {
                                    err.printStackTrace();
                                }
                            }
                            break;
                    }
                    if (copy_file) {
                        ContentValues at_values = new ContentValues();
                        at_values.put("att_path", new_path);
                        db.update("attachment", at_values, "_id=" + att_id, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        c_attachment.close();

        final String addColumnTitle = "ALTER TABLE company ADD COLUMN co_title text;";
        db.execSQL(addColumnTitle);
        final String addColumnSpecial = "ALTER TABLE company ADD COLUMN co_special text;";
        db.execSQL(addColumnSpecial);
        final String addColumnLicense = "ALTER TABLE company ADD COLUMN co_lic text;";
        db.execSQL(addColumnLicense);

        // create location table
        db.execSQL(DbSchema.locationTableSql);
        // The new location table gets one row built from the default company's display name,
        // phone, address and email, but only when at least one of them is not blank.
        String loc_name = c2.getDisplayName();
        String loc_phone = c2.getPhone();
        String loc_addr = c2.getAddress();
        String loc_email = c2.getEmail();
        if (!AppUtils.isBlank(loc_name) || !AppUtils.isBlank(loc_phone)
                || !AppUtils.isBlank(loc_addr) || !AppUtils.isBlank(loc_email)) {
            ContentValues row_location = new ContentValues();
            row_location.put("loc_name", loc_name);
            row_location.put("loc_address", loc_addr);
            row_location.put("loc_phone", loc_phone);
            row_location.put("loc_email", loc_email);
            row_location.put("loc_co", c2.getId());
            db.insert("location", null, row_location);
        }
    }

    /**
     * Lifts version 2 to 3 by adding a category column to project.
     */
    private void upgradeTo2(SQLiteDatabase db) {
        upsertDbVersion(db);

        String sql = "ALTER TABLE project ADD COLUMN pr_cat text;";
        db.execSQL(sql);
    }

    /**
     * Lifts version 1 to 2. It makes sure dbversion exists, adds co_locale and the item, acct,
     * acct_trans, transactions and tranline tables, seeds them for the default company and opens
     * one acct row per contact.
     */
    private void upgradeTo1(SQLiteDatabase db) {
        // The CREATE fails when dbversion already exists; that error is ignored so the upgrade
        // carries on.
        try {
            // make sure the dbversion table exists
            db.execSQL(DbSchema.dbversionTableSql);
        } catch (Exception e) {
        }

        upsertDbVersion(db);

        final String addColumnLocale = "ALTER TABLE company ADD COLUMN co_locale text;";
        db.execSQL(addColumnLocale);

        db.execSQL(DbSchema.itemTableSql);
        db.execSQL(DbSchema.acctTableSql);
        db.execSQL(DbSchema.acctTransTableSql);
        db.execSQL(DbSchema.transactionsTableSql);
        db.execSQL(DbSchema.tranlineTableSql);

        // The sample item and invoice statuses are seeded for the default company only.
        long default_com_id = CompanyQueries.getDefaultCompanyId(db);
        // insert sample item
        insertSampleItem(db, default_com_id);
        insertExtraStatuses(db, default_com_id);

        // insert acct from entity
        Cursor c = db.query("entity",
                new String[]{
                        "_id",
                        "en_co_id",
                        "en_name",
                        "ctime",},
                null,//selection,
                null,//selectionArgs,
                null,//groupBy,
                null,//having,
                null//orderBy
        );
        // One acct row per entity, carrying the contact's name, company and id, with acctt_date
        // set from the entity's ctime read as text.
        for (int pos = 0; pos < c.getCount(); pos++) {
            c.moveToPosition(pos);
            long contact_id = AppDatabase.getLongColumn(c, "_id");
            long contact_co_id = AppDatabase.getLongColumn(c, "en_co_id");
            String title = AppDatabase.getStringValue(c, "en_name");
            String since = AppDatabase.getStringValue(c, "ctime");
            ContentValues acctt_row = new ContentValues();
            acctt_row.put("acctt_name", title);
            acctt_row.put("acct_co_id", contact_co_id);
            acctt_row.put("acctt_ent_id", contact_id);
            acctt_row.put("acctt_date", since);
            // insert system values
            addSyncFields(acctt_row);
            db.insert("acct", null, acctt_row);
        }
        c.close();
    }

    /**
     * Runs one statement and drops any exception, for statements that may already have been
     * applied, such as adding a column that exists.
     */
    private void execSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * Records the package name and DATABASE_VERSION in dbversion; the update has no where clause,
     * so every existing row is overwritten.
     */
    private void upsertDbVersion(SQLiteDatabase db) {
        String ext_id = context.getApplicationContext().getApplicationInfo().packageName;
        ContentValues db_row = new ContentValues();
        db_row.put("code", ext_id);
        db_row.put("no", DATABASE_VERSION);

        try {
            // query
            db.query("dbversion", new String[]{"_id"}, null, null, null, null, null).close();
            // update
            db.update("dbversion", db_row, null, null);
        } catch (Exception e) {
            // The probe query throws when dbversion is missing; the table is then created and a
            // single row inserted, and any failure there is ignored.
            try {
                // create dbversion table
                db.execSQL(DbSchema.dbversionTableSql);
                db.insert("dbversion", null, db_row);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Plain insert of the same row, used on a fresh database where dbversion has just been created
     * empty.
     */
    private void insertDbVersion(SQLiteDatabase db) {
        String ext_id = context.getApplicationContext().getApplicationInfo().packageName;
        ContentValues db_row = new ContentValues();
        db_row.put("code", ext_id);
        db_row.put("no", DATABASE_VERSION);
        db.insert("dbversion", null, db_row);
    }

    /**
     * Tables are created first, then the dbversion row, then the default company, whose row id is
     * passed to every seeding step that follows.
     */
    private void createTables(SQLiteDatabase db) {

        db.execSQL(DbSchema.companyTableSql);
        db.execSQL(DbSchema.prefsTableSql);
        db.execSQL(DbSchema.statusTableSql);
        db.execSQL(DbSchema.tplNotesTableSql);
        db.execSQL(DbSchema.tplPrintTableSql);
        db.execSQL(DbSchema.attachmentTableSql);

        db.execSQL(DbSchema.entityTableSql);
        db.execSQL(DbSchema.projectTableSql);
        db.execSQL(DbSchema.itemTableSql);
        db.execSQL(DbSchema.locationTableSql);

        db.execSQL(DbSchema.paymentTableSql);
        db.execSQL(DbSchema.transactionsTableSql);
        db.execSQL(DbSchema.tranlineTableSql);

        db.execSQL(DbSchema.dbversionTableSql);

        // update version
        insertDbVersion(db);

        // insert my company
        ContentValues values = new ContentValues();
        values.put("co_name", context.getString(R.string.title_my_company));
        values.put("co_isdefault", 1);
        addSyncFields(values);
        // The returned row id of the new company becomes the owner id of every pref, status, item,
        // template and tab row seeded below.
        long comp_id = db.insert("company", null, values);
        // insert default prefs
        insertDefaultPrefs(db, comp_id);

        // insert default statuses
        values.clear();
        // Three visit statuses in category 1 with types 1 to 3; each colour is read as text from a
        // colour resource.
        String[][] sts = new String[][]{
                new String[]{context.getString(R.string.title_pending), "1", "" + context.getResources().getText(R.color.android_ltgreen)},
                new String[]{context.getString(R.string.title_finished), "2", "" + context.getResources().getText(R.color.android_ltblue)},
                new String[]{context.getString(R.string.title_canceled), "3", "" + context.getResources().getText(R.color.ltgray)}
        };
        // values is reused, and each pass overwrites the same keys, so no field carries over from
        // the previous row.
        for (String[] sts2 : sts) {
            values.put("st_cat", 1);
            values.put("st_name", sts2[0]);
            values.put("st_type", sts2[1]);
            values.put("st_color", sts2[2]);
            values.put("st_co", comp_id);
            // insert system values
            values.put("idext", AppUtils.generateCode("tpl_print"));
            addSyncFields(values);
            db.insert("status", null, values);
        }

        // insert invoice status
        insertExtraStatuses(db, comp_id);

        insertSampleItem(db, comp_id);


        // Clearing drops the status keys so the template rows carry only template columns.
        values.clear();

        // create default templates
        String[][] tpls = new String[][]{
                new String[]{context.getString(R.string.data_tpl_print_print_title), "1", defaultPrintTemplate(context)},
                new String[]{context.getString(R.string.title_default_email_template), "2", defaultEmailTemplate(context)},
                new String[]{context.getString(R.string.title_default_sms_template), "3", defaultSmsTemplate(context)}
        };
        // Types 1, 2 and 3 pair with the print, email and SMS texts built by the static builders
        // below; these rows get an idext but no ctime or utime.
        for (String[] tpl : tpls) {
            values.put("tp_co_id", comp_id);
            values.put("tp_name", tpl[0]);
            values.put("tp_type", tpl[1]);
            values.put("tp_text", tpl[2]);
            // system columns
            values.put("idext", AppUtils.generateCode("tpl_print"));
            db.insert("tpl_print", null, values);
        }

        // load all template notes
        insertTemplateNotes(db, comp_id);

        // insert default tabs
        insertDefaultTabs(db, comp_id);

    }

    /**
     * Writes the default visit (vct) and customer (cct) tab layouts as company prefs; upsertPref
     * replaces either one if it already exists.
     */
    private void insertDefaultTabs(SQLiteDatabase db, long company_id) {
        upsertPref(db, company_id, "vct", TabEntry.defaultVisitTabsJson(context));
        upsertPref(db, company_id, "cct", TabEntry.defaultCustomerTabsJson(context));
    }

    /**
     * Hands the raw notes resource to TemplateNotesImporter for the given company; an IOException
     * is printed and creation continues without template notes.
     */
    private void insertTemplateNotes(SQLiteDatabase db, long company_id) {
        try {
            InputStream isnote = context.getResources().openRawResource(R.raw.tpl_notes_template_list_);
            TemplateNotesImporter.importTemplateNotes(isnote, db, company_id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps a new idext and sets ctime and utime to the same current time in milliseconds; any
     * idext already in values is replaced.
     */
    private void addSyncFields(ContentValues values) {
        // insert system values
        long now_time = System.currentTimeMillis();
        values.put("idext", AppUtils.generateCode("company"));
        values.put("ctime", now_time);
        values.put("utime", now_time);
    }

    /**
     * Builds the kind 1 print template from three raw resources for header, line and footer. Any
     * failure prints the stack trace and returns an empty string, which is then stored as the
     * template text.
     */
    public static String defaultPrintTemplate(Context context) {
        String data = "";
        ClinicalRecord tpl = new ClinicalRecord();
        tpl.setKind(1);
        try {
            // default print template
            String s_header = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_print_visit_header));
            String s_line_template = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_print_visit_line));
            String s_footer = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_print_visit_footer));
            data = tpl.withHeaderBodyFooter(s_header, s_line_template, s_footer).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data;
    }


    /**
     * Kind 2 email template: the salutation and sender lines come from strings, the body and
     * signature from raw resources, combined by withApprover; a failure yields an empty string.
     */
    public static String defaultEmailTemplate(Context context) {
        String data = "";
        ClinicalRecord tpl = new ClinicalRecord();
        tpl.setKind(2);
        try {
            // default email template
            String salutation = context.getString(R.string.title_appointment_reminder_from);
            String body = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_reminder_email_visit));
            String from = context.getString(R.string.title_visit_summary_on);
            String signature = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_email_visit_details));
            data = tpl.withApprover(salutation, body, from, signature).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Kind 3 SMS template built from two raw resources through withApprovalVitals, with the same
     * empty-string result on failure.
     */
    public static String defaultSmsTemplate(Context context) {
        String data = "";
        ClinicalRecord tpl = new ClinicalRecord();
        tpl.setKind(3);
        try {
            // default sms template
            String body = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_reminder_sms_visit));
            String signature = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.tpl_sms_visit_details));
            data = tpl.withApprovalVitals(body, signature).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * One item priced 50 with matching ctime and utime; it does not go through addSyncFields, so
     * its idext is the one generated here.
     */
    private void insertSampleItem(SQLiteDatabase db, long comp_id) {
        long time = System.currentTimeMillis();
        ContentValues values;
        values = new ContentValues();
        values.put("i_name", context.getString(R.string.title_sample_fee));
        values.put("i_co_id", comp_id);
        values.put("i_retailprice", 50);
        values.put("ctime", time);
        values.put("utime", time);
        // system fields
        values.put("idext", AppUtils.generateCode("tpl_print"));
        db.insert("item", null, values);
    }

    /**
     * Six invoice statuses in category 2 with types 5 to 10; void is 6 and closed is 5, so insert
     * order differs from type order.
     */
    private void insertExtraStatuses(SQLiteDatabase db, long comp_id) {
        // invoice status
        ContentValues values = new ContentValues();
        String[][] sts_invoice = new String[][]{
                new String[]{context.getString(R.string.title_status_void), "6"},
                new String[]{context.getString(R.string.title_status_closed), "5"},
                new String[]{context.getString(R.string.title_status_draft), "7"},
                new String[]{context.getString(R.string.title_status_pending_payment), "8"},
                new String[]{context.getString(R.string.title_status_partially_paid), "9"},
                new String[]{context.getString(R.string.title_status_fully_paid), "10"},
        };
        for (String[] sts2 : sts_invoice) {
            // Cleared each pass so only this row's status keys are present before addSyncFields
            // adds its own.
            values.clear();
            values.put("st_cat", 2);
            values.put("st_name", sts2[0]);
            values.put("st_type", sts2[1]);
            values.put("st_co", comp_id);
            // insert system values
            values.put("idext", AppUtils.generateCode("tpl_print"));
            addSyncFields(values);
            db.insert("status", null, values);
        }

    }

    /**
     * Seeds one company pref under key ac that holds an empty JSON array and is labelled with the
     * default categories title.
     */
    private void insertDefaultPrefs(SQLiteDatabase db, long comp_id) {

        String p_value = new JSONArray().toString();
        ContentValues values2 = new ContentValues();
        values2.put("p_group", Defaults.value);
        values2.put("p_key", "ac");
        values2.put("p_label", context.getString(R.string.title_default_categories));
        values2.put("p_value", p_value);
        values2.put("p_ref", comp_id);
        values2.put("p_co", comp_id);
        values2.put("p_reftype", "company");
        addSyncFields(values2);
        db.insert("prefs", null, values2);
    }


    /**
     * Writes a company pref. It updates the row that matches the key, the Defaults.value group,
     * the company and the company reftype, or inserts one when none matched. Example: the first
     * call for vct on a new company updates 0 rows and inserts; a second call updates that row.
     */
    public void upsertPref(SQLiteDatabase db, long comp_id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("p_group", Defaults.value);
        values.put("p_key", key);
        values.put("p_value", value);
        values.put("p_ref", comp_id);
        values.put("p_reftype", "company");
        values.put("p_co", comp_id);

        // The key is passed as a bound argument, while the group and company id are written into
        // the text of the clause.
        String where = "p_key=?" +
                " and p_group='" + Defaults.value + "'" +
                " and p_co=" + comp_id +
                " and p_reftype='company'";
        // Sync fields are added before the update, so an existing row also gets a new idext and
        // has its ctime and utime reset to now.
        addSyncFields(values);
        long updated_rows = db.update("prefs", values, where, new String[]{"" + key});
        if (updated_rows == 0) {
            // insert default prefs
            values.put("idext", AppUtils.generateCode("prefs"));
            db.insert("prefs", null, values);
        }
    }

}
