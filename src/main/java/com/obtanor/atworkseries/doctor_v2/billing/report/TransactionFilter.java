/*
 * Holds the selection criteria for transaction reports and turns them into SQL WHERE text: a
 * company id, lists of customer ids, status codes and transaction types, and a DateRange. Criteria
 * are set through the constructors and the add/remove setters, or by parsing the JSON that toJson
 * writes, so a filter can travel as a string and be rebuilt. buildSqlClause and the three Query
 * builders use the same getters. Each empty list is skipped, and ids, codes and escaped quoted
 * types are inlined into the text. In the Query builders the company id and the dates go into args
 * in the order of the ? placeholders.
 */
package com.obtanor.atworkseries.doctor_v2.billing.report;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TransactionFilter implements Serializable {
    private static final long serialVersionUID = 1687268984345466362L;

    /**
     * Each list keeps insertion order and holds no duplicates when filled through the setters; an
     * empty list adds no condition on its column.
     */
    private ArrayList<Integer> statusCodes = new ArrayList<Integer>();
    private ArrayList<Long> customerIds = new ArrayList<Long>();
    private ArrayList<String> transactionTypes = new ArrayList<String>();

    /**
     * Starts as the ALL range; the JSON constructor and setDates change only its rangeKey, so
     * getDateRange depends on how DateRange maps that key to dates.
     */
    private DateRange dateFilter = new DateRange(DateRange.ALL);
    /**
     * Boxed, so it stays null when parsed JSON has no "co" key; the long constructor always sets
     * it.
     */
    private Long companyId;

    public TransactionFilter( long companyId ) {
        this.companyId = companyId;
    }

    /**
     * Rebuilds a filter from toJson output, where every key holds a string and lists are
     * comma-separated. Any exception ends parsing in the empty catch and keeps whatever was set
     * before it: for customers "3,abc", dates, co and id 3 are kept, while status and types are
     * never read.
     */
    public TransactionFilter( String jsonString ) {

        if (jsonString != null) {
            try {

                JSONObject json = new JSONObject(jsonString);

                // Empty defaults make split return one blank piece, which the isNotBlank checks
                // drop, so an absent key adds nothing.
                String customers = "", status = "", types = "", filterDate = "", companyId = "";

                if (json.has("customers")) {
                    customers = json.getString("customers");
                }

                if (json.has("status")) {
                    status = json.getString("status");
                }

                if (json.has("types")) {
                    types = json.getString("types");
                }

                if (json.has("dates")) {
                    filterDate = json.getString("dates");
                }

                if( json.has("co") ) {
                    companyId = json.getString("co");
                }

                if (AppUtils.isNotBlank(filterDate)) {
                    this.dateFilter.rangeKey = filterDate;
                }

                if( AppUtils.isNotBlank(companyId) ) {
                    this.companyId = Long.valueOf(companyId);
                }

                // Add customer ids
                for (String s : customers.split(",")) {
                    if (AppUtils.isNotBlank(s)) {
                        setCustomerId(Long.valueOf(s), true);
                    }
                }

                // Add status
                for (String s : status.split(",")) {
                    if (AppUtils.isNotBlank(s)) {
                        setStatus(Integer.valueOf(s), true);
                    }
                }

                // Add types
                for (String s : types.split(",")) {
                    if (AppUtils.isNotBlank(s)) {
                        setType(s, true);
                    }
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * With add true, appends the id unless it is already present. With add false, removes the
     * first equal entry, which is the only one because adds skip duplicates. Removing an id that
     * is not in the list does nothing.
     */
    public void setCustomerId(long customerId, boolean add) {
        if (add) {
            if (!customerIds.contains(customerId)) {
                customerIds.add(customerId);
            }
        } else {
            int index = -1;
            for (int i = 0; i < customerIds.size(); i++) {
                // The stored Long unboxes against the primitive, so this compares values, not
                // references.
                if (customerIds.get(i) == customerId) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                customerIds.remove(index);
            }
        }
    }

    /**
     * Same add/remove rules as setCustomerId; the removal test also matches a null status to a
     * null entry.
     */
    public void setStatus(Integer status, boolean add) {
        if (add) {
            if (!statusCodes.contains(status)) {
                statusCodes.add(status);
            }
        } else {
            int index = -1;
            for (int i = 0; i < statusCodes.size(); i++) {
                if (status == null ? statusCodes.get(i) == null : status.equals(statusCodes.get(i))) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                statusCodes.remove(index);
            }
        }
    }

    /**
     * Same rules for types; removal calls equals on each stored entry.
     */
    public void setType(String type, boolean add) {
        if (add) {
            if (!transactionTypes.contains(type)) {
                transactionTypes.add(type);
            }
        } else {
            int index = -1;
            for (int i = 0; i < transactionTypes.size(); i++) {
                if (transactionTypes.get(i).equals(type)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                transactionTypes.remove(index);
            }
        }
    }

    /**
     * Joins ids with commas, so [12, 7] gives "12,7". Returns null rather than an empty string
     * when there are none, so callers skip the condition.
     */
    public String getCustomerIds() {
        String ids = "";

        for (int i = 0; i < customerIds.size(); i++) {
            ids += (AppUtils.isNotBlank(ids) ? "," : "") + customerIds.get(i);
        }

        return AppUtils.isBlank(ids) ? null : ids;
    }

    public String getDates() {
        return this.dateFilter.rangeKey;
    }

    /**
     * Widens the range to whole days: AppUtils moves the first date to the start of its day and
     * the second to the end of its day. Returns null when DateRange yields no dates.
     */
    public Date[] getDateRange() {
        Date[] dates = this.dateFilter.getDates();

        if (dates == null) {
            return null;
        }

        long startTime = AppUtils.startOfDay(dates[0].getTime());
        long endTime = AppUtils.endOfDay(dates[1].getTime());

        return new Date[]{ new Date(startTime), new Date(endTime) };
    }

    /**
     * Builds the WHERE fragment with every value inlined, including the company id and both dates
     * formatted by AppUtils.formatDateTimeSql. Example: company 5 with types [inv] gives
     * tran_co_id=5 followed by and tran_type in ('inv').
     */
    public String buildSqlClause() {
        String types = getQuotedTypes();
        String statusCodes = getStatusCodes();
        String customerIds = getCustomerIds();
        Date[] dates = getDateRange();

        String query = "tran_co_id=" + this.companyId + " ";

        if (types != null) {
            query += " and tran_type in (" + types + ") ";
        }

        if (customerIds != null) {
            query += " and tran_en_id in (" + customerIds + ") ";
        }

        if (statusCodes != null) {
            query += " and st_type in (" + statusCodes + ") ";
        }

        // Do sql date range
        if (dates != null) {

            Date date1 = new Date(AppUtils.startOfDay(dates[0].getTime()));
            Date date2 = new Date(AppUtils.endOfDay(dates[1].getTime()));

            // date() on both sides compares calendar days, so the times set above do not narrow
            // the range.
            String where = " and ( date(tran_date) between date('" + AppUtils.formatDateTimeSql(date1) +
                    "') and date('" + AppUtils.formatDateTimeSql(date2) + "') ) ";

            query += where;
        }

        return query;
    }

    /**
     * Transaction-column variant of buildParameterizedQuery.
     */
    public Query buildQuery() {
        return buildParameterizedQuery(false);
    }


    /**
     * Same conditions as buildSqlClause, but the company id and dates go into args as strings in
     * placeholder order: args[0] is the company id, and args[1] and args[2] are the start and end
     * dates when a range is set. isPayment switches the company, status and date columns to
     * pr_co_id, pr_status and pr_date. The type and customer conditions keep their tran_ columns.
     */
    public Query buildParameterizedQuery(boolean isPayment) {
        String types = getQuotedTypes();
        String statusCodes = getStatusCodes();
        String customerIds = getCustomerIds();
        Date[] dates = getDateRange();

        ArrayList<String> whereArgs = new ArrayList<>();

        String query = (isPayment ? "pr_co_id" : "tran_co_id") + "=? ";
        // Concatenation turns the boxed id into the text form the args list holds.
        whereArgs.add(this.companyId+"");

        if (types != null) {
            query += " and tran_type in (" + types + ") ";
        }

        if (customerIds != null) {
            query += " and tran_en_id in (" + customerIds + ") ";
        }

        if (statusCodes != null) {
            query += " and " + (isPayment ? "pr_status" : "st_type") + " in (" + statusCodes + ") ";
        }

        // Do sql date range
        if (dates != null) {

            Date date1 = new Date(AppUtils.startOfDay(dates[0].getTime()));
            Date date2 = new Date(AppUtils.endOfDay(dates[1].getTime()));

            String where = " and ( date(" + (isPayment ? "pr_date" : "tran_date") + ") between date(?) and date(?) ) ";
            query += where;

            whereArgs.add(AppUtils.formatDateTimeSql(date1));
            whereArgs.add(AppUtils.formatDateTimeSql(date2));
        }

        return new Query(query, whereArgs);
    }

    /**
     * Same as buildQuery, except that dates filter on pay_date instead of tran_date; the args
     * order is the same.
     */
    public Query buildPayDateQuery() {
        String types = getQuotedTypes();
        String statusCodes = getStatusCodes();
        String customerIds = getCustomerIds();
        Date[] dates = getDateRange();

        ArrayList<String> whereArgs = new ArrayList<>();

        String query = "tran_co_id=? ";
        whereArgs.add(this.companyId+"");

        if (types != null) {
            // Rebuilds from the company condition, which matches appending because query holds
            // only that condition so far.
            query = "tran_co_id=? " + " and tran_type in (" + types + ") ";
        }

        if (customerIds != null) {
            query += " and tran_en_id in (" + customerIds + ") ";
        }

        if (statusCodes != null) {
            query += " and st_type in (" + statusCodes + ") ";
        }

        // Do sql date range
        if (dates != null) {

            Date date1 = new Date(AppUtils.startOfDay(dates[0].getTime()));
            Date date2 = new Date(AppUtils.endOfDay(dates[1].getTime()));

            String where = " and ( date(pay_date) between date(?) and date(?) ) ";
            query += where;

            whereArgs.add(AppUtils.formatDateTimeSql(date1));
            whereArgs.add(AppUtils.formatDateTimeSql(date2));
        }

        return new Query(query, whereArgs);
    }

    /**
     * Comma-joined codes, or null when there are none; codes are integers, so they are inlined
     * without quotes.
     */
    public String getStatusCodes() {
        String codes = "";

        for (int i = 0; i < statusCodes.size(); i++) {
            codes += (AppUtils.isNotBlank(codes) ? "," : "") + (statusCodes.get(i));
        }

        return AppUtils.isBlank(codes) ? null : codes;
    }

    /**
     * Wraps each type in single quotes and doubles any quotes inside it, so [inv, o'x] gives
     * 'inv','o''x'; returns null when the list is empty.
     */
    public String getQuotedTypes() {
        String list = "";

        for (int i = 0; i < transactionTypes.size(); i++) {
            // Escape single quotes so a type cannot break out of the SQL literal
            String type = transactionTypes.get(i);
            list += (AppUtils.isNotBlank(list) ? "," : "") + "'" + (type != null ? type.replace("'", "''") : null) + "'";
        }

        return AppUtils.isBlank(list) ? null : list;
    }

    /**
     * Unquoted comma-joined form used by toJson, so the JSON constructor can split it back into
     * the same list.
     */
    public String getTypes() {
        String list = "";

        for (int i = 0; i < transactionTypes.size(); i++) {
            list += (AppUtils.isNotBlank(list) ? "," : "") + transactionTypes.get(i);
        }

        return AppUtils.isBlank(list) ? null : list;
    }

    /**
     * Replaces the whole range object, while setDates changes only the key of the current one.
     */
    public void setDateFilter(DateRange dateFilter) {
        this.dateFilter = dateFilter;
    }

    public void setDates(String value) {
        this.dateFilter.rangeKey = value;
    }

    public enum GROUPBY {
        DATE_DAY, DATE_WEEK, DATE_MONTH
    }

    /**
     * Writes the keys the JSON constructor reads. co is null when the company id is missing or not
     * positive. The lists use the getters' comma forms, which are null when empty. Any exception
     * leaves the result as an empty string.
     */
    public String toJson() {
        String json = "";
        JSONObject filter = new JSONObject();

        try {

            filter.put("co", this.companyId != null && this.companyId > 0 ? (this.companyId + "") : null);
            filter.put("dates", this.dateFilter.rangeKey);
            filter.put("status", getStatusCodes());
            filter.put("customers", getCustomerIds());
            filter.put("types", getTypes());

            json = filter.toString();

        } catch (Exception ex) {
        }

        return json;
    }

    /**
     * Result of the builders: sql holds the WHERE text and args holds its placeholder values in
     * order. The private constructor means only this class creates instances.
     */
    public static class Query {
        public String sql;
        public ArrayList<String> args;

        private Query( String sql, ArrayList<String> args ) {
            this.sql = sql;
            this.args = args;
        }
    }
}
