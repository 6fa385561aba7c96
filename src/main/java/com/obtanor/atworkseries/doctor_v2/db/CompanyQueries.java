/*
 * Reads company rows and company preference rows from the SQLite database through static helpers.
 * The default-company getters first find the id of a row with co_isdefault=1, then query that row
 * by id and map the cursor into a Company with readCompany or readCompanyWithName2. If no row
 * comes back, they return a newly constructed Company rather than null. The two query-by-id
 * methods return an open cursor that the caller must close, while every other method closes the
 * cursor it opens.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.atworkseries.doctor_v2.config.Defaults;
import com.obtanor.atworkseries.doctor_v2.data.Company;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyQueries {

    /** query company by id */
    public static Cursor queryCompanyById(SQLiteDatabase db, long companyId){

        List<String> columns = new ArrayList<String> ();
        columns.add("_id");
        columns.add("issys");
        columns.add("co_isdefault");
		columns.add("co_address");
		columns.add("co_email");
		columns.add("co_currency");
		columns.add("co_sched");
		columns.add("co_locale");
		columns.add("co_name");
		columns.add("co_phone");
        columns.add("ctime");
        columns.add("utime");
        columns.add("sti");
        columns.add("idext");

        // The id is inserted into the where clause as a plain number; when getDefaultCompanyId
        // finds no default row, the 0 it returns is passed through here unchanged.
        String where = "_id=" + companyId;
        Cursor c = db.query("company",
                columns.toArray(new String[columns.size()]),
                where, null, null, null, null);
        // The caller owns this cursor and must close it; getDefaultCompany does so after reading
        // the first row.
        return c;
    }
    /** query company by id, including co_name2 */
    public static Cursor queryCompanyByIdWithName2(SQLiteDatabase db, long companyId){

        List<String> columns = new ArrayList<String> ();
        columns.add("_id");
        columns.add("issys");
        columns.add("co_isdefault");
        columns.add("co_address");
        columns.add("co_email");
        columns.add("co_currency");
        columns.add("co_sched");
        columns.add("co_locale");
        columns.add("co_name");
        columns.add("co_name2");
        columns.add("co_phone");
        columns.add("ctime");
        columns.add("utime");
        columns.add("sti");
        columns.add("idext");

        // The column list matches the one above plus co_name2, which readCompanyWithName2 requires
        // on the cursor.
        String where = "_id=" + companyId;
        Cursor c = db.query("company",
                columns.toArray(new String[columns.size()]),
                where, null, null, null, null);
        return c;
    }

    /**
     * Builds a map from p_key to p_value for prefs rows whose p_co and p_ref both equal the
     * company id, whose p_reftype is 'company' and whose p_group is Defaults.value. If two rows
     * share a key, the later row overwrites the earlier one. When no rows match, the map is empty.
     */
    public static Map<String, String> queryCompanyPrefs(SQLiteDatabase db, long companyId){
        Map<String, String> prefs = new HashMap<>();
        Cursor c = db.query("prefs",
                new String[]{"p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype"},
                "p_co=" + companyId + " and p_group=" + Defaults.value +
                        " and p_ref='" + companyId + "' and p_reftype='company' ",
                null, null, null, null);
        // moveToFirst returns false on an empty cursor, so the loop is skipped and the map stays
        // empty.
        if(c.moveToFirst()){
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                prefs.put(AppDatabase.getStringValue(c, "p_key"), AppDatabase.getStringValue(c, "p_value"));
            }
        }
        c.close();
        return prefs;
    }

    public static Company getDefaultCompany(SQLiteDatabase db){
        Company result  = new Company();
        // If the query below finds no row, the blank Company created above is returned.
        long companyId = getDefaultCompanyId(db);
        Cursor c = queryCompanyById(db, companyId);
        if(c.moveToFirst()){
            result = readCompany(c);
        }
        c.close();
        return result;
    }

    public static long getDefaultCompanyId(SQLiteDatabase db){

        // Stays 0 when no company has co_isdefault=1; if several do, only the first row returned
        // is used.
        long result  = 0;
        Cursor c = db.rawQuery("select _id from company where co_isdefault=1", null);
        if(c.moveToFirst()){
            result = AppDatabase.getLongColumn(c, "_id");
        }
        c.close();
        return result;
    }

    public static Company getDefaultCompanyWithName2(SQLiteDatabase db){
        Company result  = new Company();
        long companyId = getDefaultCompanyId(db);
        Cursor c = queryCompanyByIdWithName2(db, companyId);
        if(c.moveToFirst()){
            result = readCompanyWithName2(c);
        }
        c.close();
        return result;
    }

    /**
     * Requires a cursor positioned on a row that has every column selected by queryCompanyById;
     * co_name2 is not read, so the display name keeps whatever Company sets by default.
     */
    private static Company readCompany(Cursor c){
        Company company = new Company();
        company.setId(AppDatabase.getLongColumn(c, "_id"));
        company.setDefault(AppDatabase.readBoolean(c, "co_isdefault"));
        company.setSystem(AppDatabase.readBoolean(c, "issys"));
        company.setName(AppDatabase.getStringValue(c, "co_name"));
        company.setAddress(AppDatabase.getStringValue(c, "co_address"));
        company.setPhone(AppDatabase.getStringValue(c, "co_phone"));
        company.setCurrency(AppDatabase.getStringValue(c, "co_currency"));
        company.setSchedule(AppDatabase.getStringValue(c, "co_sched"));
        company.setLocale(AppDatabase.getStringValue(c, "co_locale"));
        company.setEmail(AppDatabase.getStringValue(c, "co_email"));
        company.setIdExt(AppDatabase.getStringValue(c, "idext"));
        company.setCtime(AppDatabase.getLongColumn(c, "ctime"));
        company.setUtime(AppDatabase.getLongColumn(c, "utime"));
        company.setSti(AppDatabase.getLongColumn(c, "sti"));
        return company;
    }
    /**
     * Same mapping as readCompany, plus co_name2 into the display name, so it needs a cursor from
     * queryCompanyByIdWithName2.
     */
    private static Company readCompanyWithName2(Cursor c){
        Company company = new Company();
        company.setId(AppDatabase.getLongColumn(c, "_id"));
        company.setDefault(AppDatabase.readBoolean(c, "co_isdefault"));
        company.setSystem(AppDatabase.readBoolean(c, "issys"));
        company.setName(AppDatabase.getStringValue(c, "co_name"));
        company.setDisplayName(AppDatabase.getStringValue(c, "co_name2"));
        company.setAddress(AppDatabase.getStringValue(c, "co_address"));
        company.setPhone(AppDatabase.getStringValue(c, "co_phone"));
        company.setCurrency(AppDatabase.getStringValue(c, "co_currency"));
        company.setSchedule(AppDatabase.getStringValue(c, "co_sched"));
        company.setLocale(AppDatabase.getStringValue(c, "co_locale"));
        company.setEmail(AppDatabase.getStringValue(c, "co_email"));
        company.setIdExt(AppDatabase.getStringValue(c, "idext"));
        company.setCtime(AppDatabase.getLongColumn(c, "ctime"));
        company.setUtime(AppDatabase.getLongColumn(c, "utime"));
        company.setSti(AppDatabase.getLongColumn(c, "sti"));
        return company;
    }
}
