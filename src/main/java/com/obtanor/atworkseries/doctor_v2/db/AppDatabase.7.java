package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Item;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Access point to the app's SQLite database. Numeric ids are concatenated into SQL, while string
 * values are bound as ? arguments.
 */
public class AppDatabase implements Serializable {
    private static AppDatabase instance;

    private AtomicInteger counter;
    private SQLiteDatabase database;

    private DatabaseHelper helper;

    public Cursor getOutstandingBalances(long companyId, TransactionFilter f) {
        // The same clause is spliced into both subqueries, and rawQuery gets no arguments, so the
        // clause from buildSqlClause must carry its values inline and contain no ? placeholders.
        String sql = f.buildSqlClause() + " and t.tran_type = 'invoice'";

        //skip deleted
        sql += " and t.isdel=0";

        // Payments are summed in a separate subquery so each tran_amt is counted once. A single
        // join would repeat an invoice's amount for every payment: an invoice of 100 with payments
        // 30 and 20 would sum to 200 instead of 100, giving a balance of 50 only when split. The
        // two subqueries are matched on entity id, and BALANCE != 0 drops settled entities.
        final String balanceSql = "select _id, amtTotal-payTotal as BALANCE, " +
                "en_fname, en_lname, en_name, " +
                "en_email, en_phone1, en_phone2" +
                " " +
                "from (" +
                    "select e._id as _id, sum(tran_amt) as amtTotal, " +
                    "en_fname, en_lname, en_name, " +
                    "en_email, en_phone1, en_phone2" +
                        " " +
                        "from transactions t" +
                        " left outer join entity e on t.tran_en_id = e._id" +
                        " where " + sql + " group by e._id" +
                "), " +
                "(" +
                        "select e._id as p_id, " +
                        "SUM(COALESCE(CASE WHEN (p.isdel=0 or p.isdel is null) THEN p.pay_amt ELSE null END, 0)) as payTotal " +
                        "from transactions t" +
                        " inner join entity e on e._id = t.tran_en_id" +
                        " left outer join payment p on p.pay_tran = t._id" +
                        " where " + sql + " group by e._id" +
                ") " +
                "where _id = p_id and BALANCE != 0";

        return getDatabase().rawQuery(balanceSql, new String[] {});
    }

    public Cursor getEntityProjects(long entityId, String projCat, Long before) {

        ArrayList<String> args = new ArrayList<>();
        // The entity id is concatenated. The date and category are bound as ? arguments in the
        // order they are appended.
        String queryString = "e._id=" + entityId;

        if (before != null) {

            queryString += " and v.pr_date < ?";
            args.add(AppUtils.formatDateTimeSql(new Date(before)));
        }

        if (AppUtils.isNotBlank(projCat)) {

            queryString += " and pr_cat=? ";
            args.add(projCat);
        }

        // The left join to transactions yields one row per transaction of a project, and one row
        // with null transaction columns when there is none.
        return getDatabase().query("project v " +
                        " inner join entity e on e._id=v.pr_entity_id" +
                        " left outer join status s on s._id=v.pr_status" +
                        " left outer join location l on l._id=v.pr_loc" +
                        " left outer join transactions t on t.tran_proj_id=v._id " +
                        " left outer join status ts on ts._id=t.tran_status ",

                new String[] {
                        "v._id", "pr_co_id", "pr_date", "pr_date2", "pr_entity_id", "pr_ref", "pr_loc", "pr_locpt",
                        "pr_name", "pr_status", "pr_parent", "pr_text1", "pr_text2", "pr_text3", "pr_text4", "pr_text5",
                        "pr_text6", "pr_text7", "pr_text8", "pr_text9", "pr_text10", "pr_text11", "pr_text12", "pr_text13",
                        "pr_text14", "pr_text15", "pr_text16", "pr_text17", "pr_text18", "pr_text19", "pr_text20", "pr_cat",
                        "pr_parent", "en_address", "en_age", "en_dob", "en_co_id", "en_email", "en_fname", "en_parent",
                        "en_gender", "en_lname", "en_phone1", "en_phone2", "en_phone3", "en_refer", "en_pic", "en_picd",
                        "en_since", "en_text1", "en_text2", "en_text3", "en_text4", "en_text5", "en_text6", "en_text7",
                        "en_text8", "en_text9", "en_text10", "en_text11", "en_text12", "en_text13", "en_text14", "en_text15",
                        "en_text16", "en_text17", "en_text18", "en_text19", "en_text20", "loc_name", "loc_address", "loc_email",
                        "loc_phone", "loc_co", "s.st_cat", "s.st_co", "s.st_name", "s.st_color", "s.st_type", "tran_id",
                        "tran_amt", "tran_date", "tran_duedate",
                        "CASE WHEN (t.isdel=0 OR t.isdel IS NULL) THEN t._id ELSE null END as TRAN_ID",
                        "ts.st_name as TRAN_STATUS",
                        "e.cby as ENTITY_CREATEDBY",
                        "e.ctime as ENTITY_DATECREATED",
                        "e.utime as ENTITY_LASTUPDATED",
                        "e.uby as ENTITY_LASTUPDATEDBY",
                        "v.cby as v_cby",
                        "v.ctime as v_ctime",
                        "v.utime as v_utime",
                        "v.uby as v_uby",
                        "s.idext as STATUS_EXTERNAL_ID",
                        "e.idext as c_idext",
                        "l.idext as l_idext",
                        "e.idext as e_idext",
                        "v.isdel as v_isdel",
                        "v.idext as v_idext",
                        "v.sti as v_sti"
                },
                queryString,
                args.isEmpty() ? null : args.toArray(new String[args.size()]),
                null, null, "pr_date desc, v._id desc");
    }

    public File backupDatabase(File backupDirectory, String backupTime, String backupName, boolean backupFileNameAsName) {

        File backupFile = null;

        try {

            // The database is closed before the file copy so no write lands mid-copy. The finally
            // block reopens it on every path, including failed copies.
            instance.close();

            //find main database file
            File databasePath = getContext().getDatabasePath("app.db");

            //backup file name
            String backupNameTrimmed = AppUtils.trimOrEmpty(backupName);
            String backupTimeFormatted = "";
            if (backupTime == null) backupTime = "yyyyMMdd-HHmm";
            if (!AppUtils.isBlank(backupTime)) {
                backupTimeFormatted = new SimpleDateFormat(backupTime).format(new Date());
            }
            if (AppUtils.isBlank(backupTimeFormatted)) backupTimeFormatted = "backup";

            // A name of "clinic" with a blank time pattern gives "V7-CLINIC-BACKUP.db". A blank
            // name and blank pattern give "V7-BACKUP.db". A null pattern falls back to
            // yyyyMMdd-HHmm.
            String backupFileName = "V7-" + (AppUtils.isNotBlank(backupNameTrimmed) ? (backupNameTrimmed + "-" + backupTimeFormatted) : backupTimeFormatted);

            backupFileName = backupFileName.toUpperCase();
            backupFileName += ".db";

            //backup file name
            String backupFilePath = backupFileNameAsName ? backupNameTrimmed : backupFileName;

            //create backup directory
            backupFile = new File(backupDirectory, backupFilePath);
            // The parent directories must exist before createNewFile, which throws IOException
            // otherwise.
            backupFile.getParentFile().mkdirs();
            backupFile.createNewFile();

            //copy database to file for backup
            FileUtils.copyFile(databasePath, backupFile, false);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            instance.openDatabase();
        }

        // backupFile is assigned before the copy, so a non-null result does not prove the copy
        // finished. IO errors are only printed.
        return backupFile;
    }

    public ArrayList<Item> getServiceItems(long parentId, String title, boolean inactive, boolean mustHaveId) {

        ArrayList<Item> results = new ArrayList<Item>();
        Cursor itemsCursor = queryTitleSuggestions(parentId, title, inactive);

        // collect the items that have a title
        for (int i = 0; i < itemsCursor.getCount(); i++) {
            itemsCursor.moveToPosition(i);

            long id = getLongColumn(itemsCursor, "_id");
            String nm = getStringValue(itemsCursor, "title");
            String prString = getStringValue(itemsCursor, "price");
            String desc = getStringValue(itemsCursor, "description");

            Item i1 = new Item();
            i1.setId(id);
            i1.setName(nm);
            // A blank price is stored as -1.0. A non-numeric price throws NumberFormatException.
            i1.setRetailPrice(AppUtils.isBlank(prString) ? -1.0 : Double.parseDouble(prString));
            i1.setDescription(desc);

            // Items without a name are always skipped. With mustHaveId, items whose id is not
            // above 0 are skipped too.
            if (mustHaveId ? (!AppUtils.isBlank(nm) && id > 0) : !AppUtils.isBlank(nm)) {

                results.add(i1);
            }
        }

        return results;
    }

    public boolean insertLine(Company cor, ContentValues linevalues) {

        try {

            // The line update, tax update and status update share one transaction, so an exception
            // in any of them rolls back all three and propagates. true is returned only when all
            // of them commit.
            getDatabase().beginTransaction();

            //data integrity
            long tid = linevalues.getAsLong("tl_parent");
            // The transaction type is read before the line is written and is passed to
            // updateTranline.
            String tran_type = getTransactionType(tid);

            //perform regular steps
            updateTranline(linevalues, tran_type);
            updateTaxes(cor, tid);
            updateTransactionStatus(cor, tid, null);

            getDatabase().setTransactionSuccessful();

        } finally {
            getDatabase().endTransaction();
        }

        return true;
    }

    public Cursor getPayments(long tranID) {

        // Only rows of type "payment" are returned. COALESCE below treats a null isdel as not
        // deleted.
        String q = "pay_tran=?";
        q += " and pay_type=?";

        //NOT DELETED
        q += " and COALESCE(isdel, 0) =0";

        String[] criteriaArgs = new String[] {
                tranID + "",
                "payment"};

        return getDatabase().query("payment",
                new String[] {
                        "_id",
                        "pay_amt",
                        "pay_date",
                        "pay_memo",
                        "pay_method"
                },
                q,
                criteriaArgs, null, null, "pay_date desc");
    }

    public Cursor getPaymentReport(long companyId, TransactionFilter f, boolean groupByPayment, long entityId) {

        //create SQL
        TransactionFilter.Query q = groupByPayment ? f.buildPayDateQuery() : f.buildQuery();
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //payment date query
        sql += " and pay_type in (?) ";
        args.add("payment");

        //filter for entity
        if (entityId != -1) {
            sql += " and e._id=" + entityId;
        }

        //payment is not deleted
        sql += " and p.isdel=0";

        //transaction is not deleted
        sql += " and t.isdel=0";

        //month label of the payment date
        String groupBy = " strftime('%m-%Y', p.pay_date) ";

        //order by
        String orderBy = "pay_date desc ";

        return getDatabase().query("payment p " +
                        " inner join transactions t on t._id=p.pay_tran" +
                        " inner join entity e on e._id=t.tran_en_id" +
                        " left outer join status s on s._id=t.tran_status",
                new String[] {
                        "e._id",
                        groupBy + " as GROUP_LABEL",
                        "pay_amt",
                        "pay_date",
                        "pay_memo",
                        "pay_method",
                        "pay_tranid",
                        "pay_tranno",
                        "tran_date",
                        "tran_id",
                        "tran_proj_id",
                        "tran_amt",
                        "st_name",
                        "en_fname",
                        "en_lname",
                        "en_name",
                        "en_email",
                        "en_phone1",
                        "en_phone2",
                        "t._id as billid",
                        "p._id as payid",
                },
                sql,
                args != null ? args.toArray(new String[args.size()]) : null, null, null, orderBy);
    }

    public Cursor searchProjects(Company c, String searchTerm, String searchMonth, String sortDir) {
        if (AppUtils.isBlank(sortDir)) sortDir = "desc";

        String sql = " e.isinactive<>1" + " AND  " +
                "v.isdel<>1" + " AND  " +
                "v.pr_co_id=" + c.getId();

        ArrayList<String> sqlArgs = new ArrayList<String>();

        if (AppUtils.isNotBlank(searchTerm)) {

            sql +=
                    "  AND (en_fname like ?" +
                            "  OR en_lname like ?" +
                            "  OR en_name like ?" +
                            "  OR v.pr_name like ?" +
                            "  OR v.pr_cat like ?" +
                            "  OR en_phone1 like ?" +
                            "  OR en_phone2 like ?" +
                            "  OR en_email like ?" +
                            "  OR s.st_name like ?" +
                            " ) ";

            // Wrapping the term in % matches it anywhere in each column.
            searchTerm = "%" + searchTerm + "%";

            // Nine LIKE placeholders above need exactly nine bound values, in the same order.
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
            sqlArgs.add(searchTerm);
        }

        if (AppUtils.isNotBlank(searchMonth)) {
            DateRange dr = new DateRange(searchMonth);
            Date[] dates = dr.getDates();

            // BETWEEN is inclusive at both ends of the month range from DateRange.
            sql += " AND ( v.pr_date " + "between datetime(?) and datetime(?) " + ") ";

            sqlArgs.add(AppUtils.formatDateTimeSql(dates[0]));
            sqlArgs.add(AppUtils.formatDateTimeSql(dates[1]));
        }

        String[] sqlParams = sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[sqlArgs.size()]);

        return getDatabase().query("project v " +
                " inner join entity e on e._id=v.pr_entity_id" +
                " left outer join status s on s._id=v.pr_status" +
                " left outer join location l on l._id=v.pr_loc",

                projectEntityColumns(),
                sql,
                sqlParams,
                null, null, "v.pr_date " + sortDir + ", v._id ");
    }

    public Cursor getTransactionReport(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildQuery();
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //only un-deleted transactions
        sql += " and COALESCE(t.isdel, 0) =0";

        // Without this grouping the SUM in the balance column would fold every transaction into a
        // single row.
        String groupBy = "t._id";

        //order by
        String orderBy = "tran_date desc ";

        return getDatabase().query("transactions t " +
                        " INNER JOIN entity e ON e._id=t.tran_en_id" +
                        " LEFT OUTER JOIN status s ON s._id=t.tran_status" +
                        " LEFT OUTER JOIN payment p ON p.pay_tran=t._id",
                new String[]{
                        "e._id",
                        "tran_date",
                        "tran_id",
                        "tran_proj_id",
                        "tran_amt",
                        "st_name",
                        "en_fname",
                        "en_lname",
                        "en_name",
                        "en_email",
                        "en_phone1",
                        "en_phone2",
                        "tran_amt - " + "SUM(COALESCE(CASE WHEN (p.isdel=0 OR p.isdel IS NULL) THEN p.pay_amt ELSE null END, 0)) as balance",

                        "t._id as billid"
                },
                sql,
                args != null ? args.toArray(new String[args.size()]) : null, groupBy, null, orderBy);
    }

    public Cursor getProjectsByDate(Company c, Date dateStart, Date dateEnd) {

        // A null start date returns null rather than a cursor, so callers must check for null.
        if (dateStart == null) return null;

        String sql = " e.isinactive<>1" + " AND  " +
                "v.pr_co_id=" + c.getId();

        ArrayList<String> sqlArgs = new ArrayList<String>();

        // With no end date, only projects on the same calendar day as dateStart match. DATE()
        // compares the day and ignores the time of day.
        if (dateStart != null && dateEnd == null) {
            sql += " AND DATE(v.pr_date) = DATE(?) ";
            sqlArgs.add(AppUtils.formatDateTimeSql(dateStart));
        }

        if (dateStart != null && dateEnd != null) {
            // Both ends are inclusive, compared by day only.
            sql += " AND DATE(v.pr_date) between DATE(?) and DATE(?) ";
            sqlArgs.add(AppUtils.formatDateTimeSql(dateStart));
            sqlArgs.add(AppUtils.formatDateTimeSql(dateEnd));
        }

        String[] sqlParams = sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[sqlArgs.size()]);
        String sortDir = "asc";

        return getDatabase().query("project v " +
                        " inner join entity e on e._id=v.pr_entity_id" +
                        " left outer join status s on s._id=v.pr_status" +
                        " left outer join location l on l._id=v.pr_loc",

                projectEntityColumns(),
                sql,
                sqlParams,
                null, null, "v.pr_date " + sortDir + ", v._id ");
    }

    public Cursor getSummary(long companyId, TransactionFilter f, long entityId) {

        //create SQL
        TransactionFilter.Query q = f.buildQuery();
        String sql = q.sql;
        ArrayList<String> args = q.args;
        String[] argArray = args != null ? args.toArray(new String[args.size()]) : null;

        //filter for entity
        if (entityId != -1) {
            sql += " and e._id=" + entityId;
        }

        //skip deleted keys
        sql += " and t.isdel=0";

        ///////////////////////////////////////////////
        ///
        ///
        //PAYMENT SUM
        ///
        ///
        ///////////////////////////////////////////////

        //NOT DELETED
        String paySql = sql + " and p.isdel=0";
        // paySql and the transaction query below reuse the same argArray, so both must keep the
        // filter's placeholders in the same order. The entity id is concatenated, not bound, which
        // is why argArray can be built before it is appended.
        Cursor payCursor = getDatabase().query("payment p " +
                        " inner join transactions t on t._id=p.pay_tran" +
                        " inner join entity e on e._id=t.tran_en_id" +
                        " left outer join status s on s._id=t.tran_status",
                new String[]{
                        "sum(pay_amt) as TOTAL_PAID"
                }, paySql, argArray, null, null, null);
        // An aggregate query without GROUP BY always returns exactly one row, so moveToFirst
        // succeeds even when nothing matches.
        double totalPay = payCursor.moveToFirst() ? getDoubleColumn(payCursor, "TOTAL_PAID") : 0;
        payCursor.close();

        ///////////////////////////////////////////////
        ///
        ///
        //TRANSACTION SUM
        ///
        ///
        ///////////////////////////////////////////////

        double invoiceCount;
        double totalDue, totalBalanced;
        {
            //select for count and amounts
            Cursor tranCursor = getDatabase().query("transactions t " +
                            " inner join entity e on e._id=t.tran_en_id" +
                            " left outer join status s on s._id=t.tran_status",
                    new String[]{
                            "sum(tran_amt) as TOTAL_DUE",
                            "count(t._id) as TOTAL_COUNT",
                    }, sql, argArray, null, null, null);

            //get values
            totalDue =
                    tranCursor.moveToFirst() ? getDoubleColumn(tranCursor, "TOTAL_DUE") : 0;
            invoiceCount =
                    tranCursor.moveToFirst() ? getDoubleColumn(tranCursor, "TOTAL_COUNT") : 0;

            tranCursor.close();
        }


        ///////////////////////////////////////////////
        ///
        ///
        //UN-BILLED PROJECT COUNT
        ///
        ///
        ///////////////////////////////////////////////

        int unbilledCount = 0;
        {
            //select for project not billed
            q = f.buildProjectQuery(true);
            sql = q.sql;
            args = q.args;

            //NOT DELETED
            sql += " and COALESCE(p.isdel, 0) =0";

            //skip projects with status 3
            sql += " and p.pr_status!=3";

            //only projects without a transaction
            sql += " and t.tran_proj_id is NULL";

            //get count cursor
            Cursor countCursor = getDatabase().query("project p " +
                            " INNER JOIN entity e ON e._id=p.pr_entity_id" +
                            " LEFT OUTER JOIN transactions t ON t.tran_proj_id=p._id",
                    new String[]{
                            "count(p._id) as TOTAL_UNBILLED",
                    }, sql, args != null ? args.toArray(new String[args.size()]) : null, null, null, null);

            //get value
            unbilledCount =
                    countCursor.moveToFirst() ? getIntColumn(countCursor, "TOTAL_UNBILLED") : 0;
        }

        // For example, 500 due and 320 paid give a TOTAL_BALANCE of 180.
        totalBalanced = totalDue - totalPay;
        // The totals are already computed in Java. This query only wraps them in a one-row cursor
        // with fixed column names for callers.
        String entSql = "select " +
                totalDue + " as TOTAL_DUE, " +
                totalPay + " as TOTAL_PAID, " +
                totalBalanced + " as TOTAL_BALANCE, " +
                unbilledCount + " as TOTAL_UNBILLED, " +
                invoiceCount + " as TOTAL_COUNT";

        return getDatabase().rawQuery(entSql, null);
    }

    public Cursor getSummaryWithPayments(long companyId, TransactionFilter f,
                                         boolean groupByPayment, long entityId) {

        //create SQL
        TransactionFilter.Query q = groupByPayment ? f.buildPayDateQuery() : f.buildQuery();
        String sql = q.sql;
        ArrayList<String> args = q.args;
        String[] argArray = args != null ? args.toArray(new String[args.size()]) : null;

        //filter for entity
        if (entityId != -1) {
            sql += " and e._id=" + entityId;
        }

        //skip deleted keys
        sql += " and t.isdel=0";

        ///////////////////////////////////////////////
        ///
        ///
        //PAYMENT SUM
        ///
        ///
        ///////////////////////////////////////////////

        //NOT DELETED
        String paySql = sql + " and p.isdel=0";
        // pay_date is not aggregated or grouped, so SQLite fills it from one of the summed rows.
        Cursor payCursor = getDatabase().query("payment p " +
                        " inner join transactions t on t._id=p.pay_tran" +
                        " inner join entity e on e._id=t.tran_en_id" +
                        " left outer join status s on s._id=t.tran_status",
                new String[]{
                        "sum(pay_amt) as TOTAL_PAID",
                        "pay_date"
                }, paySql, argArray, null, null, null);
        double totalPay = payCursor.moveToFirst() ? getDoubleColumn(payCursor, "TOTAL_PAID") : 0;
        payCursor.close();

        ///////////////////////////////////////////////
        ///
        ///
        //TRANSACTION SUM
        ///
        ///
        ///////////////////////////////////////////////

        double invoiceCount = 0;
        double totalDue = 0, totalBalanced = 0;
        {
            //select for count and amounts
            Cursor tranCursor = getDatabase().query("transactions t " +
                            " inner join entity e on e._id=t.tran_en_id" +
                            " left outer join status s on s._id=t.tran_status" +
                            " left outer join payment p on p.pay_tran=t._id",
                    new String[]{
                            "sum(tran_amt) as TOTAL_DUE",
                            "count(t._id) as TOTAL_COUNT",
                            "pay_date"
                    }, sql, argArray, null, null, null);

            //get values
            totalDue =
                    tranCursor.moveToFirst() ? getDoubleColumn(tranCursor, "TOTAL_DUE") : 0;
            invoiceCount =
                    tranCursor.moveToFirst() ? getDoubleColumn(tranCursor, "TOTAL_COUNT") : 0;

            tranCursor.close();
        }

        ///////////////////////////////////////////////
        ///
        ///
        //UN-BILLED PROJECT COUNT
        ///
        ///
        ///////////////////////////////////////////////

        int unbilledCount = 0;
        {
            //select for project not billed
            q = f.buildProjectQuery(true);
            sql = q.sql;
            args = q.args;

            //NOT DELETED
            sql += " and COALESCE(p.isdel, 0) =0";

            //skip projects with status 3
            sql += " and p.pr_status!=3";

            //only projects without a transaction
            sql += " and t.tran_proj_id is NULL";

            //get count cursor
            Cursor countCursor = getDatabase().query("project p " +
                            " INNER JOIN entity e ON e._id=p.pr_entity_id" +
                            " LEFT OUTER JOIN transactions t ON t.tran_proj_id=p._id",
                    new String[]{
                            "count(p._id) as TOTAL_UNBILLED",
                    }, sql, args != null ? args.toArray(new String[args.size()]) : null, null, null, null);

            //get value
            unbilledCount =
                    countCursor.moveToFirst() ? getIntColumn(countCursor, "TOTAL_UNBILLED") : 0;
        }

        totalBalanced = totalDue - totalPay;
        String entSql = "select " +
                totalDue + " as TOTAL_DUE, " +
                totalPay + " as TOTAL_PAID, " +
                totalBalanced + " as TOTAL_BALANCE, " +
                unbilledCount + " as TOTAL_UNBILLED, " +
                invoiceCount + " as TOTAL_COUNT";

        return getDatabase().rawQuery(entSql, null);
    }

    public boolean hasRows(long tranID) {

        Cursor tranCursor = getTransactionDetails(tranID);
        // true when the transaction has at least one row from getTransactionDetails.
        boolean hasRows = tranCursor.moveToFirst();
        tranCursor.close();

        return hasRows;
    }

    public Cursor getUnbilledProjects(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildProjectQuery(true);
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //NOT DELETED
        sql += " and COALESCE(p.isdel, 0) =0";

        //skip projects with status 3
        sql += " and p.pr_status!=3";

        //only projects without a transaction
        sql += " and t.tran_proj_id is NULL";

        // With count() and no GROUP BY this returns one row. The other columns come from one of
        // the counted projects.
        return getDatabase().query("project p " +
                        " INNER JOIN entity e ON e._id=p.pr_entity_id" +
                        " LEFT OUTER JOIN transactions t ON t.tran_proj_id=p._id",
                new String[]{
                        "count(p._id) as TOTAL_UNBILLED",
                        "pr_date",
                        "pr_entity_id",

                        "en_fname",
                        "en_lname",
                        "en_name",
                        "en_email",
                        "en_phone1",
                        "en_phone2"
                },
                sql,
                args != null ? args.toArray(new String[args.size()]) : null, null, null, null);
    }

    public boolean hasProject(long id) {

        // This relies on getProject returning null when no project has this id.
        return getProject(id) != null;
    }

    public Cursor getUnbilledProjectList(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildProjectQuery(true);
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //NOT DELETED
        sql += " and COALESCE(p.isdel, 0) =0";

        //skip projects with status 3
        sql += " and p.pr_status!=3";

        //only projects without a transaction
        sql += " and t.tran_proj_id is NULL";

        //order by
        String orderBy = "pr_date desc ";
        // Grouping by project gives one row per unbilled project.
        String groupBy = "p._id";

        return getDatabase().query("project p " +
                        " INNER JOIN entity e ON e._id=p.pr_entity_id" +
                        " LEFT OUTER JOIN transactions t ON t.tran_proj_id=p._id",
                new String[]{
                        "p._id",
                        "pr_date",
                        "pr_entity_id",

                        "en_fname",
                        "en_lname",
                        "en_name",
                        "en_email",
                        "en_phone1",
                        "en_phone2"
                },
                sql,
                args != null ? args.toArray(new String[args.size()]) : null, groupBy, null, orderBy);
    }

    /**
     * The counter makes only the first opener fetch the writable database; later callers share the
     * same handle. incrementAndGet keeps the check atomic across threads.
     */
    public SQLiteDatabase openDatabase() {
        if (counter.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

}
