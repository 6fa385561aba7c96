/*
 * Data-access singleton over one SQLite database holding companies, entities (customers),
 * projects, locations, items, prefs, note and print templates, attachments, transactions with
 * their lines, and payments. getInstance builds the single object, and getDatabase routes every
 * query through openDatabase, which reopens the writable handle whenever close, backupDatabase or
 * restoreFromFile has shut it. Line edits flow insertTranline or saveTranLine, then
 * recalculateLines, insertLine, updateTaxes and recalculateTransactionTotals;
 * refreshTransactionStatus then derives an invoice's status from its remaining balance. For sync,
 * the load methods select rows whose utime is past sti, mapCursor turns rows into DataRecord
 * objects, and insertRecord, updateRecord and markSynced write records back after setCompanyColumn
 * turns idext references into local ids. Most writes stamp audit columns through putAuditColumns
 * and then call AppPrefs.setPurchased(context, true).
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import com.obtanor.atworkseries.doctor_v2.config.Defaults;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.Item;
import com.obtanor.atworkseries.doctor_v2.data.LineData;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.TransactionData;
import com.obtanor.atworkseries.doctor_v2.sync.PrefsRecord;
import com.obtanor.atworkseries.doctor_v2.sync.SyncTables;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Attachment;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.FeeInfo;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.PaymentData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.data.TemplatePrintData;
import com.obtanor.atworkseries.doctor_v2.model.SortItem;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AcceptPaymentFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ReportData;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

// Database access layer
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppDatabase implements Serializable {
	private static final long serialVersionUID = 1L;
	// Set only by getInstance; openDatabase asks it for the writable database each time the handle
	// has to be reopened, and resetDatabase uses it directly.
	private DatabaseHelper helper;
	// Current handle; null until the first openDatabase call, and closed by close once the counter
	// reaches zero. getDatabaseFile reads its path.
	private SQLiteDatabase database;
	private Context context;
	// The single shared object; restoreFromFile drops it and builds a new one so the next
	// getDatabase call opens the restored file.
	private static AppDatabase instance;
	// Reference count for the handle: openDatabase sets it to 1 when it opens a new handle and
	// close decrements it, closing the handle at zero.
	private AtomicInteger counter;


	// Private so that getInstance is the only way in; the helper and counter are filled in there,
	// after construction.
	private AppDatabase(Context context) {
		this.context = context;

		PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Projection for "entity en LEFT OUTER JOIN company co". The entity's own audit and sync
	// columns are aliased with an en_ prefix (en._id as en__id and so on) so that
	// mapCursor("entity") can tell them apart from the company's columns of the same name; any
	// query using it must alias the tables en and co.
	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] entityColumns() {
		return new String[]{"en_co_id", "en_fname", "en_lname", "en_name", "en_email", "en_age", "en_refer", "en_gender", "en_dob", "en_since", "en_phone1", "en_phone2", "en_phone3", "en_pic", "en_picd", "en_text1", "en_text2", "en_text3", "en_text4", "en_text5", "en_text6", "en_text7", "en_text8", "en_text9", "en_text10", "en_text11", "en_text12", "en_text13", "en_text14", "en_text15", "en_text16", "en_text17", "en_text18", "en_text19", "en_text20", "en_address", "en_code", "en_parent", "co.idext as co_idext"
				, "en.isdel as en_isdel", "en.isinactive as en_isinactive", "en._id as en__id", "en.sid as en_sid", "en.idext as en_idext", "en.sti as en_sti", "en.ctime as en_ctime", "en.cby as en_cby", "en.utime as en_utime", "en.uby as en_uby"};
	}




	// Builds a Company from a row of queryCompany. Each column read here appears in queryCompany's
	// projection by the same plain name, so the two lists must change together; a missing column
	// would give getColumnIndex -1.
	private Company companyFromCursor(Cursor cursor) {
		Company company = new Company();
		company.setId(getLongColumn(cursor, "_id"));
		company.setDefault(readBoolean(cursor, "co_isdefault"));
		company.setSystem(readBoolean(cursor, "issys"));
		company.setName(getStringValue(cursor, "co_name"));
		company.setAddress(getStringValue(cursor, "co_address"));
		company.setTitle(getStringValue(cursor, "co_title"));
		company.setSpecial(getStringValue(cursor, "co_special"));
		company.setLicense(getStringValue(cursor, "co_lic"));
		company.setPhone(getStringValue(cursor, "co_phone"));
		company.setCurrency(getStringValue(cursor, "co_currency"));
		company.setSchedule(getStringValue(cursor, "co_sched"));
		company.setLocale(getStringValue(cursor, "co_locale"));
		company.setEmail(getStringValue(cursor, "co_email"));
		company.setSign(getStringValue(cursor, "co_sign"));
		company.setIdExt(getStringValue(cursor, "idext"));
		company.setCtime(getLongColumn(cursor, "ctime"));
		company.setUtime(getLongColumn(cursor, "utime"));
		company.setSti(getLongColumn(cursor, "sti"));
		return company;

	}

	// Copies the company's own settings into the map that company.getSettings() returns. Only rows
	// with this company in p_co and p_ref, p_reftype 'company' and group Defaults.value are read;
	// setCompanyPref writes rows of exactly that shape. A key seen twice keeps the value of the
	// later row.
	@SuppressWarnings("SpellCheckingInspection")
	private void loadCompanyPrefs(Company company) {
		Cursor cursor = getDatabase().query("prefs", new String[]{"p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype"}, "p_co=" + company.getId() + " and p_group=" + Defaults.value + " and p_ref='" + company.getId() + "' and p_reftype='company' ", null, null, null, null);
		// An empty result skips the loop; otherwise every row is visited by position, so the map
		// ends up with one entry per distinct p_key.
		if (cursor.moveToFirst()) {
			Map<String, String> settings = company.getSettings();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				settings.put(getStringValue(cursor, "p_key"), getStringValue(cursor, "p_value"));
			}
		}
		cursor.close();
	}

	// Synchronized so two threads cannot both see a null instance and build two objects. The
	// context of the first call is kept for good; later calls ignore their argument and return the
	// existing object.
	public synchronized static AppDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppDatabase(context);
			instance.helper = DatabaseHelper.getInstance(context);
			instance.counter = new AtomicInteger();
		}
		return instance;
	}

	// Chooses the invoice's status from what is still owed. getBalance gives total minus
	// non-deleted payments; for a total of 100, payments of 100 give 0 and status type 10,
	// payments of 40 give 60 and type 9, and no payments give 100, which is not below the total,
	// so type 8. getStatusId returns the company's first status row of that type, or 0 when it has
	// none.
	private void updateTransactionStatus(Company company, double transactionAmount, long tranId) {
		double balanceAmount = getBalance(company, tranId);
		// The total is rounded to two places by AppUtils.formatRounded2 and parsed back, so the
		// comparison with the balance, which getBalance also rounds to two places, works on like
		// values.
		double totalAmount = Double.valueOf(AppUtils.formatRounded2(transactionAmount));
		// status code is picked from the remaining balance against the total
		long statusId;
		if (balanceAmount <= 0) {
			statusId = getStatusId(company.getId(), 10);
		} else if (balanceAmount > 0 && balanceAmount < totalAmount) {
			statusId = getStatusId(company.getId(), 9);
		} else {
			statusId = getStatusId(company.getId(), 8);
		}
        // Putting _id into the values makes putAuditInfo treat this as an existing row, so only
        // uby and utime are stamped, not cby or ctime.
        ContentValues cv = new ContentValues();
        cv.put("_id", tranId);
		cv.put("tran_status", statusId);
		putAuditInfo(cv);
		int count = getDatabase().update("transactions", cv, "_id=" + tranId, null);
		if (count > 0) AppPrefs.setPurchased(getContext(), true);
	}

	// Reads the named column at the cursor's current position; a null cursor gives 0 instead of
	// throwing. The cursor must already sit on a row.
	public static int getIntColumn(Cursor cursor, String columnName) {
		if (cursor != null) {
			return cursor.getInt(cursor.getColumnIndex(columnName));
		}
		return 0;
	}

	// Copies a Measurements result into tranline columns: measureL rate, measureK quantity,
	// measureD amount, measureF gross, measureA and measureB the two taxes, measureC discount,
	// measureG cost, measureM and measureN the tax rates. Money goes through
	// AppUtils.formatAmount8; when flagI (taxable) is false the taxes and tax rates are stored as
	// "0".
	private void putLineValues(ContentValues cv, Measurements trLine) {
		cv.put("tl_rate", trLine.measureL);
		cv.put("tl_qty", trLine.measureK);
		cv.put("tl_amount", AppUtils.formatAmount8(trLine.measureD));
		cv.put("tl_grossamt", AppUtils.formatAmount8(trLine.measureF));
		cv.put("tl_tax1", trLine.flagI ? AppUtils.formatAmount8(trLine.measureA) : "0");
		cv.put("tl_tax2", trLine.flagI ? AppUtils.formatAmount8(trLine.measureB) : "0");
		cv.put("tl_disc", AppUtils.formatAmount8(trLine.measureC));
		cv.put("tl_cost", trLine.measureG);
		cv.put("tl_taxable", trLine.flagI);
		cv.put("tl_tax1rate", trLine.flagI ? AppUtils.formatAmount8(trLine.measureM) : "0");
		cv.put("tl_tax2rate", trLine.flagI ? AppUtils.formatAmount8(trLine.measureN) : "0");
		// The discount rate is written only for a percentage discount (flagO); for a fixed
		// discount tl_discrate keeps its old value on update, and recalculateLines then uses
		// tl_disc as the amount instead.
		if (trLine.flagO) {
			cv.put("tl_discrate", trLine.measureP);
		}
		int discIsPct = trLine.flagO ? 1 : 0;
		AppUtils.booleanToInt(discIsPct != 0);
		cv.put("tl_discispct", discIsPct);
	}


	// Looks an item up by its external id with a bound argument, left-joining company so an item
	// without a company is still found. A null idext returns null without querying; the cursor is
	// closed in finally even when mapping throws.
	private Item findItemByIdext(String idext) {
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("item i LEFT OUTER JOIN company co on i.i_co_id=co._id", itemColumns(), "i.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (Item) mapCursor("item", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}



	// Projection for "item i LEFT OUTER JOIN company co", with the item's audit and sync columns
	// prefixed i_ to match what mapCursor("item") reads.
	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] itemColumns() {
		return new String[]{"i_co_id", "i_name", "i_code", "i_description", "i_retailprice", "i_barcode", "i_picurl", "i_flagged", "co.idext as co_idext"
				, "i.isdel as i_isdel", "i.isinactive as i_isinactive", "i._id as i__id", "i.sid as i_sid", "i.idext as i_idext", "i.sti as i_sti", "i.ctime as i_ctime", "i.cby as i_cby", "i.utime as i_utime", "i.uby as i_uby"};
	}


	// Gives a payment its running number and display id. The tranId argument goes to
	// getMaxPaymentTranNo, which filters on pay_co, and preparePaymentForCompany passes the
	// company id here. With useId true the number is simply 1. The display id puts a space between
	// prefix and number: with a prefix P and a highest number of 41 it becomes "P 42".
	private void putPaymentIds(ContentValues cv, boolean useId, long tranId) {
		long maxTranNo = 0;
		String tranId1;
		synchronized (this) {
			// The next number after the company's highest, as putTransactionIds numbers invoices.
			maxTranNo = (!useId ? getMaxPaymentTranNo(tranId) : 0L) + 1L;
			String prefix = AppUtils.getDocumentPrefix(getContext(), "payment");
			tranId1 = prefix + " " + maxTranNo;
		}
		cv.put("pay_tranid", tranId1);
		cv.put("pay_tranno", maxTranNo);
	}

	// Stamps audit columns without a table name, so a new row gets cby and ctime but no generated
	// idext.
	private void putAuditInfo(ContentValues cv) {
		putAuditInfoWithExternalId(cv, null);
	}


	// Location lookup by external id; the inner join with company means a location whose loc_co
	// matches no company is not found.
	private LocationData findLocationByIdext(String idext) {
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("location loc  inner join company c on c._id = loc.loc_co", locationColumns(), "loc.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (LocationData) mapCursor("location", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	// Passes the table name on so that a new row without an idext gets one from
	// AppUtils.generateCode(table).
	private void putAuditInfoWithExternalId(ContentValues cv, String table) {
		putAuditColumns(cv, table, true);
	}

	// Stamps creator/updater and times; new rows (no _id) also get created-by fields and an idext
	private void putAuditColumns(ContentValues cv, String table, boolean flag) {
		// A row counts as new when _id is missing, null or blank; only then are cby and ctime
		// written, so updates keep their original creator and creation time.
		String rowId = cv.getAsString("_id");
		long now = System.currentTimeMillis();
		// The same timestamp is used for ctime and utime, so a new row starts with both equal.
		String user = AppUtils.getCurrentUser(getContext());
		if (AppUtils.isBlank(rowId)) {
			cv.put("cby", user);
			cv.put("ctime", now);
			// An idext the caller already put is kept; only rows with a table name and no idext
			// get a generated one.
			if (table != null && !cv.containsKey("idext")) {
				cv.put("idext", AppUtils.generateCode(table));
			}
		}
		// utime is always moved to now; the load methods treat utime greater than sti as changed
		// since the last sync, so this stamp is what queues the row for sending.
		cv.put("uby", user);
		cv.put("utime", now);
	}

	// Builds a JSON array with one object per line of the transaction, using mapCursor("tranline")
	// and LineData.toJson. No isdel condition is applied, so flagged lines are included. Errors
	// are logged and whatever was collected so far is returned; getTransactions attaches the
	// result to each TransactionData.
	private JSONArray getTransactionLinesJson(long tranId) {
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			String where = "tl.tl_parent=" + tranId;
			cursor = getDatabase().query("tranline tl ", tranlineColumns(), where, null, null, null, null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					LineData line = (LineData) mapCursor("tranline", cursor);
					if (line != null) {
						array.put(line.toJson());
					}
				}
			}
		} catch (Exception e) {
			Log.e("DBService", "Failed to get transactionLines: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return array;
	}

	private void putTransactionIds(ContentValues cv, boolean useId, long tranId) {
		String tranType = cv.getAsString("tran_type");
		long tranNo;
		String tranIdText;
		synchronized (this) {
			tranNo = (!useId ? getMaxTranNo(tranType, tranId) : 0L) + 1L;
			tranIdText = AppUtils.getDocumentPrefix(getContext(), tranType) + tranNo;
		}
		cv.put("tran_id", tranIdText);
		cv.put("tran_no", tranNo);
	}

	// Sums the transaction's lines and stores the rounded totals on the transaction
	private void recalculateTransactionTotals(Company company, long tranId, boolean refresh, boolean roundFlag, int roundParam, boolean taxInclusive) {
		int scale = company.getFractionDigits();
		// getRoundingMode(roundFlag, roundParam); no such method exists and its result was unused
		BigDecimal zero = BigDecimal.ZERO;
		BigDecimal hundred = new BigDecimal(100);
		BigDecimal gross = zero;
		BigDecimal tax1 = zero;
		BigDecimal tax2 = zero;
		BigDecimal cost = zero;
		BigDecimal discount = zero;
		// Lines come from getTranlinesByParent, which inner-joins the header, in tl_no order; a
		// transaction without lines leaves every sum at zero.
		Cursor cur = getTranlinesByParent(tranId);
		if (cur.moveToFirst()) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				BigDecimal lineTax1 = new BigDecimal(readDouble(cur, "tl_tax1"));
				BigDecimal lineTax2 = new BigDecimal(readDouble(cur, "tl_tax2"));
				BigDecimal lineCost = new BigDecimal(readDouble(cur, "tl_cost"));
				BigDecimal lineDisc = new BigDecimal(readDouble(cur, "tl_disc"));
				BigDecimal lineAmount = new BigDecimal(readDouble(cur, "tl_amount"));
				BigDecimal lineGross = new BigDecimal(readDouble(cur, "tl_grossamt"));
				BigDecimal lineTax1Rate = new BigDecimal(readDouble(cur, "tl_tax1rate"));
				BigDecimal lineTax2Rate = new BigDecimal(readDouble(cur, "tl_tax2rate"));
				gross = gross.add(lineGross);
				tax1 = tax1.add(lineTax1);
				tax2 = tax2.add(lineTax2);
				cost = cost.add(lineCost);
				discount = discount.add(lineDisc);
			}
		}
		cur.close();
		// Example at scale 2: gross 80, discount 5 and tax1 6 give amount 81 when taxes are
		// exclusive and 75 when they are inclusive, because inclusive taxes are already inside the
		// gross.
		BigDecimal grossTotal = gross.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal discTotal = discount.setScale(scale, RoundingMode.HALF_EVEN);
		// Shipping is always zero here; it is still added and stored so tran_shipping stays
		// consistent with tran_amt.
		BigDecimal shipping = zero.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal tax1Total = tax1.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal tax2Total = tax2.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal amount;
		// When gross minus discount is exactly zero the taxes are forced to zero, so a fully
		// discounted transaction carries no tax and its amount is zero plus shipping.
		if (grossTotal.subtract(discTotal).doubleValue() != 0.0) {
			amount = grossTotal.subtract(discTotal).add(shipping);
			if (!taxInclusive) {
				amount = amount.add(tax1Total).add(tax2Total);
			}
		} else {
			amount = grossTotal.subtract(discTotal).add(shipping);
			tax2Total = zero;
			tax1Total = zero;
		}
		// Putting _id makes updateTransaction update this row; prepareTransaction then sees an
		// existing row and, with no tl_taxtype in the values, only stamps audit columns.
		ContentValues cv = new ContentValues();
		cv.put("_id", tranId);
		// Totals are stored as BigDecimal text such as "81.00", carrying exactly the company's
		// fraction digits.
		cv.put("tran_amt", amount.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_gross", grossTotal.toString());
		cv.put("tran_disc", discTotal.toString());
		cv.put("tran_tax1", tax1Total.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_tax2", tax2Total.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_cost", cost.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_shipping", shipping.toString());
		updateTransaction(cv);
	}

	// Projection for "location loc" joined to "company c", with the location's audit and sync
	// columns prefixed loc_ for mapCursor("location").
	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] locationColumns() {
		return new String[]{"loc_co", "loc_name", "loc_address", "loc_phone", "loc_email", "c.idext as c_idext", "loc.isdel as loc_isdel", "loc.isinactive as loc_isinactive", "loc._id as loc__id", "loc.sid as loc_sid", "loc.idext as loc_idext", "loc.sti as loc_sti", "loc.cby as loc_cby", "loc.ctime as loc_ctime", "loc.utime as loc_utime", "loc.uby as loc_uby"};
	}

	// Delete by primary key through deleteOrMarkDeleted, so rows already synced are flagged rather
	// than removed.
	private int deleteById(String table, long id) {
		return deleteOrMarkDeleted(table, "_id=" + id);
	}


	// Long counterpart of getIntColumn, with the same null-cursor rule and the same need for a
	// positioned cursor.
	public static long getLongColumn(Cursor cursor, String columnName) {
		if (cursor != null) {
			return cursor.getLong(cursor.getColumnIndex(columnName));
		}
		return 0;
	}

	// Synced rows are flagged as deleted so the deletion can be synced; others are removed
	private int deleteOrMarkDeleted(String table, String where, String... whereArgs) {
		int count = 0;
		// The where clause is raw SQL from the caller, with whereArgs for its "?" placeholders.
		Cursor cur = getDatabase().query(table, new String[]{"_id", "sid"}, where, whereArgs, null, null, null);
		if (cur.moveToFirst()) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				long id = getLongColumn(cur, "_id");
				String sid = getStringValue(cur, "sid");
				// Both conditions are needed: a table outside SyncTables, or a row never given a
				// sid, has nothing remote to tell, so it is removed physically.
				if (SyncTables.isSyncTable(table) && !TextUtils.isEmpty(sid)) {
					ContentValues cv = new ContentValues();
					cv.put("isdel", 1);
					cv.put("utime", System.currentTimeMillis());
					// utime is bumped together with isdel so that utime exceeds sti and the load
					// methods pick the flagged row up again.
					count += getDatabase().update(table, cv, "_id=" + id, null);
					AppPrefs.setPurchased(getContext(), true);
				} else
					count += getDatabase().delete(table, "_id=" + id, null);
			}
		}
		cur.close();
		return count;
	}

	// Loads one prefs row with its company idext. An id of 0, as getIdByIdext returns for an
	// unknown idext, matches nothing and gives null.
	private DataRecord findPrefById(long id) {
		String where = "prefs._id=" + id;
		Cursor c = getDatabase().query("prefs prefs inner join company co on co._id=prefs.p_co", prefColumns(), where, null, null, null, null);
		DataRecord result = null;
		if (c.moveToFirst()) {
			result = (PrefsRecord) mapCursor("prefs", c);
		}
		c.close();
		return result;
	}


	// Returns the first local _id whose idext equals the argument, or 0 when none does;
	// resolveForeignKey treats 0 as no match. Flagged rows are not excluded.
	private long getIdByIdext(String table, String idext) {
		Cursor cur = getDatabase().query(table, new String[]{"_id"}, "idext=?", new String[]{idext}, null, null, null);
		long result = 0;
		if (cur.moveToNext()) {
			result = getLongColumn(cur, "_id");
		}
		cur.close();
		return result;
	}


	// Projection for "prefs prefs" joined to "company co"; the prefs_ aliases are what
	// mapCursor("prefs") reads.
	@SuppressWarnings("SpellCheckingInspection")
	private String[] prefColumns() {
		return new String[]{"p_co", "p_group", "p_key", "p_label", "p_ref", "p_reftype", "p_value", "co.idext as co_idext", "prefs._id as prefs__id", "prefs.idext as prefs_idext", "prefs.isdel as prefs_isdel", "prefs.utime as prefs_utime", "prefs.ctime as prefs_ctime", "prefs.uby as prefs_uby", "prefs.cby as prefs_cby", "prefs.sid as prefs_sid", "prefs.sti as prefs_sti"};
	}

	// Reverse of getIdByIdext. Ids of 0 or below return null without a query, so a project whose
	// pr_parent is 0 gets a null parent id from getProject.
	private String getIdextById(String table, long id) {
		if (id <= 0) return null;
		Cursor cur = getDatabase().query(table, new String[]{"idext"}, "_id=" + id, null, null, null, null, null);
		String result = null;
		if (cur.moveToFirst()) {
			result = getStringValue(cur, "idext");
		}
		cur.close();
		return result;
	}

	// Removes or flags every payment pointing at the transaction, whatever its pay_type.
	private void deletePaymentsOfTran(long tranId) {
		deleteOrMarkDeleted("payment", "pay_tran=" + tranId);
		AppPrefs.setPurchased(getContext(), true);
	}

	// Transaction lookup by external id. The inner joins with entity, project and company mean a
	// transaction missing any of those rows is not returned.
	private TransactionData findTransactionByIdext(String idext) {
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("transactions tran  inner join entity e on e._id = tran.tran_en_id inner join project p on p._id = tran.tran_proj_id inner join company c on c._id = tran.tran_co_id", transactionColumns(), "tran.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (TransactionData) mapCursor("transactions", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	// Entity id of a transaction, or 0 when the transaction is not found; preparePaymentForCompany
	// copies it into pay_entity.
	private long getTranEntityId(long tranId) {
		Cursor cur = getDatabase().query("transactions", new String[]{"tran_en_id"}, "_id=" + tranId, null, null, null, null);
		long result = 0;
		if (cur.moveToFirst()) {
			result = getLongColumn(cur, "tran_en_id");
		}
		cur.close();
		return result;
	}


	// Projection for "tpl_notes tpl" joined to "company co", with tpl_ aliases for
	// mapCursor("tpl_notes").
	@SuppressWarnings("SpellCheckingInspection")
	private String[] templateColumns() {
		return new String[]{"tn_co_id", "tn_type", "tn_text", "tn_name", "tn_cat", "co.idext as co_idext", "tpl._id as tpl__id", "tpl.idext as tpl_idext", "tpl.isdel as tpl_isdel", "tpl.utime as tpl_utime", "tpl.ctime as tpl_ctime", "tpl.uby as tpl_uby", "tpl.cby as tpl_cby", "tpl.sid as tpl_sid", "tpl.sti as tpl_sti"};
	}

	// Projection for "tpl_print tpp" joined to "company co", with tpp_ aliases for
	// mapCursor("tpl_print").
	@SuppressWarnings("SpellCheckingInspection")
	private String[] termsTemplateColumns() {
		return new String[]{"tp_co_id", "tp_type", "tp_text", "tp_name", "co.idext as co_idext", "tpp._id as tpp__id", "tpp.idext as tpp_idext", "tpp.isdel as tpp_isdel", "tpp.utime as tpp_utime", "tpp.ctime as tpp_ctime", "tpp.uby as tpp_uby", "tpp.cby as tpp_cby", "tpp.sid as tpp_sid", "tpp.sti as tpp_sti"};
	}


	// Same statement as deletePaymentsOfTran; deleteTransaction calls both for an invoice.
	private void deletePaymentsOfTransaction(long tranId) {
		deleteOrMarkDeleted("payment", "pay_tran=" + tranId);
		AppPrefs.setPurchased(getContext(), true);
	}



    // Projection for "tranline tl" without a join; the tl_ aliases are what mapCursor("tranline")
    // reads.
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

    // Writes the values to the line whose _id they carry. No audit columns are stamped here, so
    // the caller's values are stored exactly as given.
    private void updateTranline(ContentValues values, String who) {
        String id = values.getAsString("_id");
        getDatabase().update("tranline", values, "_id=" + id, null);
    }

    // Only invoices with an _id are acted on: their status is recomputed from the balance, with a
    // missing tran_amt taken as 0. The stored status comes from updateTransactionStatus alone, not
    // from the tran_status in the values.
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

    // Adds a new line and then reworks the whole transaction. updateLineCount gives it tl_no equal
    // to the number of lines already there, so the first line gets 0 and a transaction with three
    // lines gives the new one 3; it also stamps cby and ctime. The idext is set here because
    // updateLineCount stamps without a table name. Returns the new row id, or -1 when the insert
    // fails.
    private long insertTranline(Company company, long tranId, Long itemId, String title, String description, Measurements measurements) {
        long companyId = company.getId();
        long tranline = -1;
        ContentValues newValues = new ContentValues();
        newValues.put("tl_co_id", companyId);
        newValues.put("tl_parent", tranId);
        newValues.put("tl_title", title);
        // Only a positive item id links the line to an item; otherwise tl_item stays empty and the
        // title appears as a free-text suggestion in queryTitleSuggestions.
        if (itemId != null && itemId > 0L)
            newValues.put("tl_item", itemId);

        newValues.put("tl_description", description);
        putLineValues(newValues, measurements);
        updateLineCount(newValues);
        newValues.put("idext", AppUtils.generateCode("tranline"));
        tranline = getDatabase().insert("tranline", null, newValues);
        AppPrefs.setPurchased(getContext(), true);

        // Every line of the transaction is recalculated, not just the new one, because header
        // settings such as discount-before-tax or the tax type affect all lines.
        recalculateLines(company, tranId);
        return tranline;
    }

    // Projection for transactions aliased tran, joined to entity e, project p and company c; the
    // tran_ audit aliases and the c_, e_ and p_ idext aliases are what mapCursor("transactions")
    // reads.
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

    // Reloads the header through getTransactionDetails, which skips flagged rows, and passes type,
    // amount and status on to postTransaction. A transaction that is missing or flagged deleted is
    // left alone.
    private void refreshTransactionStatus(Company company, Long id, Integer status) {
        Cursor cursor = getTransactionDetails(id);
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("_id", getStringValue(cursor, "_id"));
            values.put("tran_type", getStringValue(cursor, "tran_type"));
            values.put("tran_amt", readDouble(cursor, "tran_amt"));
            values.put("tran_status", getStringValue(cursor, "tran_status"));
            if (status != null) {
                values.put("tran_status", status);
            }
            postTransaction(company, values);
        }
        cursor.close();
    }

    // Turns external ids that arrive in reference columns into local ids before a synced record is
    // written. Simple tables have only their company column resolved; project, transactions,
    // tranline and payment resolve each listed reference, and tables not listed are left
    // untouched. A value whose idext matches no local row stays as it came.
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

    // Reads the header and recomputes its totals from the lines. The transaction must exist and
    // not be flagged, since the header cursor is read as if it sat on a row.
    private void updateTaxes(Company company, long id) {
        Cursor details = this.getTransactionDetails(id);
        boolean isdiscb4tax = readBoolean(details, "tran_applydiscb4tax");
        boolean istaxTaxable = readBoolean(details, "tran_taxable");
        int taxtype = getIntColumn(details, "tl_taxtype");
        double tax1rate = readDouble(details, "tran_tax1rate");
        double tax2rate = readDouble(details, "tran_tax2rate");
        boolean isTaxInc = readBoolean(details, "tran_taxinc");
        recalculateTransactionTotals(company, id, isdiscb4tax, istaxTaxable, taxtype, isTaxInc);
        details.close();
    }

    // Payment rows for sync: with isSync true every payment, otherwise only those changed since
    // the last sync. For example utime 17 and sti 15 is selected, sti null is selected, and utime
    // 15 with sti 17 is not. The inner joins drop payments whose entity, transaction or company is
    // missing; errors are logged and the rows gathered so far are returned.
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

    // Lines of the transaction are removed or flagged only when at least one line exists.
    private void deleteTranlinesByParent(long oldtranid, String tranUUID) {
        Cursor cursor = getTranlinesByParent(oldtranid);
        if (cursor.moveToFirst()) {
            int n = cursor.getCount();

            for (int i = 0; i < n; i++) {
                cursor.moveToPosition(i);
            }

            deleteOrMarkDeleted("tranline", "tl_parent=" + oldtranid);
        }
    }

    // Attachment rows for sync, selected by the same utime-versus-sti rule as the other load
    // methods; attachments without a matching company are dropped by the inner join.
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



    // Text of the named column at the current row, or null for a null cursor or a NULL value.
    public static String getStringValue(Cursor c, String column) {
        String presult = null;
        if (c != null) {
            presult = c.getString(c.getColumnIndex(column));
        }

        return presult;
    }

    // Company rows for sync in _id order. mapCursor("company") reads plain column names, which
    // this projection supplies without aliases.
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

    // Projection for payments aliased accttrans, with c_, e_ and t_ idext aliases for company,
    // entity and transaction; mapCursor("payment") reads these names.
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

    // Entity rows for sync. The left outer join keeps entities without a company, in which case
    // their co_idext is null.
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

    // Item rows for sync, left-joined to company like loadEntities.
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

    // Project list projection used by searchProjects and getProjectsByDate; it names the joined
    // tables v, e, s and l and returns only the columns the lists need.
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

    // Location rows for sync; the utime test is grouped in parentheses before the OR, which gives
    // the same result as the other load methods.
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

    // Full project projection used by getProject, getProjectByExtId and getProjectsLocations. It
    // supplies every name mapCursor("project") reads, including v_idext, c_idext, l_idext, e_idext
    // and STATUS_EXTERNAL_ID, so the query it is used with must alias project v, entity e, company
    // c, status s and location l.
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
                "en_code",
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

    // Prefs rows for sync, in the same shape as findPrefById.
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
        putAuditInfo(values);
        values.getAsLong("pay_entity");
        values.getAsLong("pay_parent");
        if (AppUtils.isBlank(values.getAsString("pay_date"))) {
            values.put("pay_date", AppUtils.formatDateTimeSql(new Date()));
        }
    }

    /*-----------------------------------------------------------------------------------------------
     * TRANLINE    misc
     *-----------------------------------------------------------------------------------------------*/
    private void updateLineCount(ContentValues parameters) {
        //calculate tl_no value before storing to DB
        boolean isCreate = AppUtils.isBlank(parameters.getAsString("_id"));
        // Only new lines are numbered; an update carrying _id keeps its tl_no so the line keeps
        // its place in the tl_no ordering of getTranlinesByParent.
        if (isCreate) {
            String tranId = parameters.getAsString("tl_parent");
            Cursor cursor = getDatabase().query(
                    "tranline",
                    new String[]{" COUNT (" + "_id" + ") as TOTAL_LINES "},
                    "tl_parent=" + tranId,
                    null, null, null, null);
            boolean hasItem = cursor.moveToFirst();
            // The count includes lines flagged deleted, since only tl_parent is tested.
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
                selection = "(tpl.utime > tpl.sti)  or ifnull(length(tpl.sti), 0)=0 ";
            }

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

    // Print templates for sync, selected the same way as getTemplateNotes.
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

    // Exact, case-sensitive match on "invoice"; null or any other spelling is false.
    public static boolean isInvoice(String transactionName) {
        return "invoice".equals(transactionName);
    }

    // Fills the columns a payment takes from its context: the entity comes from the paid
    // transaction, the company from the argument, the date defaults to now, and a fresh number
    // comes from putPaymentIds. updatePayment also calls this, so an edited payment is given the
    // next number too.
    private void preparePaymentForCompany(long companyId, ContentValues values) {
        // the payment's entity is taken from the transaction it pays
        if (values.containsKey("pay_tran")) {
            values.put("pay_entity", getTranEntityId(values.getAsLong("pay_tran")));
        }
        values.put("pay_co", companyId);
        preparePayment(values);
        putPaymentIds(values, false, companyId);
        putAuditInfo(values);
    }

    // Prepares transaction values before a write. A missing tran_co_id is filled from the default
    // company. A new row, one without _id, takes its tax settings, idext and number from the
    // current company. An existing row with tl_taxtype set has its tax columns brought in line
    // with that type.
    private void prepareTransaction(ContentValues values) {
        Long companyId = values.getAsLong("tran_co_id");
        if (companyId == null) {
            companyId = getDefaultCompanyId();
            values.put("tran_co_id", companyId);
        }
        boolean isCreate = AppUtils.isBlank(values.getAsString("_id"));
        boolean taxable = true;
        if (isCreate) {
            // new transactions take their tax settings from the current company
            Company company = getCurrentCompany();
            // Tax type code 1 makes a new transaction non-taxable; any other code leaves it
            // taxable with both rates at "0".
            if (1 != company.getTaxTypeCode()) {
                // company.getTax1Rate(); Company has no tax rates; the result was unused
                // company.getTax2Rate(); Company has no tax rates; the result was unused
            } else {
                taxable = false;
            }
            // For a new row the current company replaces whatever tran_co_id the caller supplied,
            // but the number from putTransactionIds is looked up under the companyId taken from
            // the values.
            values.put("tran_co_id", company.getId());
            values.put("tran_taxable", taxable);
            values.put("tran_tax1rate", "0");
            values.put("tran_tax2rate", "0");
            values.put("tran_taxinc", company.isTaxInclusive());
            values.put("idext", AppUtils.generateCode("transactions"));
            putTransactionIds(values, false, companyId);
        } else {
            String taxTypeText = values.getAsString("tl_taxtype");
            values.getAsString("tl_taxtype");
            if (AppUtils.isNotBlank(taxTypeText)) {
                Integer taxTypeValue = values.getAsInteger("tl_taxtype");
                if (taxTypeValue != null) {
                    int taxType = taxTypeValue;
                    // Type 1 means no tax, so both rates are zeroed; type 2 uses tax1 only, so the
                    // second rate is zeroed; types 3 and 4 use both rates.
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
                    // A blank tax1 rate becomes "0". tran_tax2rate is put back as it was read, so
                    // when the values do not carry it the column is written as NULL.
                    values.put("tran_tax1rate", !AppUtils.isBlank(tax1Rate) ? tax1Rate : "0");
                    values.put("tran_tax2rate", tax2Rate);
                }
            }
        }
        putAuditInfo(values);
    }

    // Transactions for sync, each with its lines attached as JSON, which costs one extra query per
    // transaction. The inner joins drop transactions missing their entity, project or company.
    private Collection<? extends DataRecord> getTransactions(boolean loadAll) {
        ArrayList<DataRecord> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!loadAll) {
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
                        tranData.setLines(getTransactionLinesJson(tranData.getId()));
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

    // Payment lookup by external id; the inner joins mean the payment's company, entity and
    // transaction must all exist.
    private PaymentData findPayment(String idext) {
        if (idext == null) {
            return null;
        }
        Cursor cursor = null;
        PaymentData item = null;
        try {
            String selection = "accttrans.idext=?";

            cursor = getDatabase().query(
                    "payment accttrans  inner join company c on c._id = accttrans.pay_co inner join entity e on e._id = accttrans.pay_entity inner join transactions t on t._id = accttrans.pay_tran",
                    entityColumnsForPayments(), selection, new String[]{idext},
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

    // Projects for sync, each given its parent project's external id. mapCursor puts pr_parent
    // into the project's update time, and the map links each such parent id to the list index of
    // its project; a second query then fetches those parents' idext values.
    private Collection<? extends DataRecord> getProjectsLocations(boolean loadAll) {
        ArrayList<DataRecord> recordList = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = null;
            if (!loadAll) {
                selection = "(v.utime > v.sti)  or ifnull(length(v.sti), 0)=0 ";
            }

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

                    // mapCursor returns a ProjectData for every row, so cursor position i is also
                    // the index of the item in recordList.
                    ProjectData item = (ProjectData) mapCursor("project", cursor);
                    if (item != null) {
                        recordList.add(item);
                        if (item.getUpdateTime() > 0) {
                            // The map holds one index per parent id, so when several projects
                            // share a parent only the last of them seen receives setParentId.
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

    // Attachment lookup by external id, inner-joined to company.
    private Attachment findAttachment(String idext) {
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

    // Projection for "attachment att" joined to "company c", with att_ aliases for
    // mapCursor("attachment").
    private String[] attachmentColumns() {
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
        // Only the value 1 counts as true, so 2 or -1 read as false.
        return cursor.getInt(cursor.getColumnIndex(field)) == 1;
    }


    // Recomputes each line from its stored quantity, rate and discount, using the header's taxable
    // flag, tax type, tax-inclusive flag and discount-before-tax flag. Each line goes through
    // insertLine, which also recomputes the totals and status, so a transaction with n lines has
    // its totals recomputed n times. Returns the last insertLine result, or false when the header
    // or the lines are missing.
    private boolean recalculateLines(Company myCompany, long transactionId) {
        boolean flag = false;
        Cursor headerCursor = getTransactionDetails(transactionId);
        //the given id is for transaction header
        boolean hashItem = headerCursor.moveToFirst();
        if (hashItem) {
            boolean isTaxIncluded = readBoolean(headerCursor, "tran_taxinc");
            boolean isTaxable = readBoolean(headerCursor, "tran_taxable");
            // A stored tax type of 0 is resolved from the header's taxable flag: taxable gives 2,
            // otherwise 1.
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
                    // For a fixed discount the amount stored in tl_disc is passed in the rate
                    // slot, since calculateLineAmounts takes a single discount figure and
                    // discountIsPercent says how to read it.
                    if (!isDiscPct) {
                        enteredDiscRate = enteredDisc;
                    }
                    // The line's own taxable flag is passed for both tax switches. Example,
                    // discount before tax: quantity 2, rate 50, 10% discount, tax1 5, type 2 and
                    // exclusive pricing give discount 10, tax 4.5 and amount 94.5, with gross 100.
                    Measurements amounts = calculateLineAmounts(qty, unitAmount,
                            tl_taxable, tl_taxable
                            , tl_tax1rate, tl_tax2rate, enteredDiscRate, isDiscPct,
                            doesApplyDiscBeforeTax

                            , null, null, isTaxable, taxType, isTaxIncluded);
                    // measureD is the line amount after discount and tax and measureF is quantity
                    // times rate; they go to tl_amount and tl_grossamt, the same pairing
                    // putLineValues uses.
                    double grossLineAmount = amounts.measureD;
                    double totalAmount = amounts.measureF;
                    double totalDisc = amounts.measureC;
                    double totalTax1 = amounts.measureA;
                    double totalTax2 = amounts.measureB;

                    values.clear();
                    values.put("_id", lineId);
                    values.put("tl_item", itemId);
                    values.put("tl_parent", transactionId);

                    values.put("tl_amount", AppUtils.formatAmount8(grossLineAmount));
                    values.put("tl_disc", AppUtils.formatAmount8(totalDisc));
                    values.put("tl_grossamt", AppUtils.formatAmount8(totalAmount));
                    // When the header is not taxable the line's taxes and rates are stored as "0"
                    // and tl_taxable as 0, whatever the line had before.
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
            linesCursor.close();
        }
        headerCursor.close();
        return flag;
    }

    // The column value is read as text and looked up as an idext in tableName; on a match it is
    // replaced by the local _id, otherwise left as it was. A value such as 12 that no idext equals
    // therefore stays 12.
    private void resolveForeignKey(ContentValues values, String columnId, String tableName) {
        String code = values.getAsString(columnId);
        if (code != null) {
            long linkedCatId = getIdByIdext(tableName, code);
            if (linkedCatId > 0) {
                values.put(columnId, linkedCatId);
            }
        }
    }

    // Context captured by the first getInstance call.
    private Context getContext() {
        return context;
    }

    // a tax type of 0 is unset: derive it from the taxable flag
    public static int resolveTaxType(boolean taxable, int taxType) {
        // Any non-zero type is returned unchanged: (true, 0) gives 2, (false, 0) gives 1 and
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

    // Delegates to AppUtils.getCalendar for the named column.
    public static Calendar readCalendar(Cursor cursor, String field) {
        return AppUtils.getCalendar(cursor, field);
    }

    // A null cursor gives 0 instead of throwing; otherwise the value at the current row.
    public static double readDouble(Cursor c, String field) {
        return c != null ? c.getDouble(c.getColumnIndex(field)) : 0d;
    }

    // Customer lookup by external id with the entity projection; a null idext returns null without
    // a query.
    public Customer findEntity(String idext) {
        if (idext == null) {
            return null;
        }
        Cursor cursor = null;
        Customer item = null;
        try {
            String selection = "en.idext=?";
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

    // Adds one line inside its own database transaction. The amount argument is passed to
    // insertTranline as the parent transaction id. When insertTranline throws, endTransaction runs
    // without setTransactionSuccessful and the insert is rolled back.
    public long saveInTransaction(Company myCompany, long amount, Long serviceId, String
            originalLineText, String sLineDesc, Measurements measurements) {
        long tranlineId;
        try {
            getDatabase().beginTransaction();
            tranlineId = insertTranline(myCompany, amount, serviceId, originalLineText, sLineDesc, measurements);
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();

        }

        return tranlineId;
    }


    // Finds the first entity equal on every listed key present in the values, each bound as an
    // argument. With en_fname and en_email given, the clause is "en.en_fname=? and en.en_email=?".
    // At least one listed key must be present, because the clause is cut after its first five
    // characters.
    public Customer findEntityByValues(ContentValues parameters) {
        ArrayList<String> whereArgs = new ArrayList<>(2);
        Customer result = null;
        Cursor cursor = null;
        boolean hasRow = false;
        try {
            String sCond = "";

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


    // Member variables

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

            if (cPayments.moveToFirst()) {
                paid = readDouble(cPayments, "PAIDAMT");
            }
            cPayments.close();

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
            cAmt.close();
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
        cSold.close();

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
        cEntityPaid.close();

        BigDecimal sellprice = new BigDecimal(amount);
        BigDecimal pamt = new BigDecimal(paid);
        BigDecimal newDue = sellprice.subtract(pamt);

        newDue.setScale(cur_fractiondigits, BigDecimal.ROUND_HALF_EVEN);

        newDue = new BigDecimal(0.0);
        newDue.setScale(cur_fractiondigits, BigDecimal.ROUND_HALF_EVEN);

        return new FeeInfo(cur_fractiondigits, amount, paid, sold, entityPaid, newDue.doubleValue());
    }

    // Saves a project, first inserting its customer when the customer id is 0, all in one database
    // transaction. The new customer's en_name is first and last name joined by a space. The
    // project's parent comes from project.getUpdateTime() into pr_parent, and a new idext is
    // generated. If anything throws before setTransactionSuccessful, both inserts are rolled back.
    public long saveProject(ProjectData project, Company company) {
        long ret_id=0;
        try {
            //TRANSACTION START *********************************************************
            getDatabase().beginTransaction();

            ContentValues values = new ContentValues();
            Customer customer = project.getEntity();
            long custId = customer.getId();

            if( custId == 0 ) {
                // save new customer
                values.put("en_fname", customer.getFirstName());
                values.put("en_lname", customer.getLastName());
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
            values.put("pr_date", AppUtils.formatDateTimeSql(project.getAppointmentDate().getTime()));
            values.put("pr_entity_id",custId);
            values.put("pr_name",project.getPurpose());
            values.put("pr_cat",project.getCategory());
            values.put("pr_status",project.getStatus());
            values.put("pr_parent",project.getUpdateTime());
            SyncItem location = project.getLocation();
            if( location != null )  values.put("pr_loc",location.getId());

            putAuditInfoWithExternalId(values, "project");

            ret_id = getDatabase().insert("project", null, values);
            AppPrefs.setPurchased(getContext(),true);

            // If the new project has a parent project, update the parent's status
            long parentId = getProject(ret_id).getUpdateTime();
            if (parentId > 0 && getProject(parentId).getAppointmentDate2() == null) {
                values.clear();
                values.put("_id", parentId);
                values.put("pr_status", getStatusId(company.getId(), 2));
                updateProject(values);
            }

            getDatabase().setTransactionSuccessful();
            //TRANSACTION END ***********************************************************
        } finally {
            getDatabase().endTransaction();
        }

        return ret_id;
    }

    // Loads one customer by local id with its company idext; null when absent.
    public Customer getEntity(long entityId) {
        String selection = "en._id=" + entityId;
        Cursor c = getDatabase().query("entity en LEFT OUTER JOIN company co on en.en_co_id=co._id", entityColumns(), selection, null, null, null, null);
        Customer ret = null;
        if( c.moveToFirst() )   ret = (Customer) mapCursor("entity", c);
        c.close();

        return ret;
    }

    // Stores the flag as 1 or 0 and reworks every line, since applying the discount before or
    // after tax changes each line's tax and amount; the update and the recalculation commit
    // together.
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

    // Matches on lower(en_name) against the trimmed argument and skips flagged entities. Only the
    // column is lower-cased, so callers must pass a lower-case name.
    public Customer getEntityByName(String name) {
        String[] args = {name.trim(), "1"};

        String selection = "lower(en.en_name)=? and en.isdel!=?";
        Cursor c = getDatabase().query("entity en LEFT OUTER JOIN company co on en.en_co_id=co._id", entityColumns(), selection, args, null, null, null);
        Customer ret = null;
        if( c.moveToFirst() )   ret = (Customer) mapCursor("entity", c);
        c.close();

        return ret;
    }

    // Prefix matching: presetOnly is false, so "ab" becomes the pattern "ab%".
    public Cursor getTitleSuggestions(long Id_in, String nameStartsWith) {

        Cursor c = queryTitleSuggestions(Id_in,nameStartsWith,false);
	    return c;
    }

    // Inserts one payment for each selected line, paying that line's balance on its transaction,
    // all inside one outer database transaction so the batch commits or rolls back as a whole. The
    // result is true whenever no exception escapes.
    public boolean saveAcceptedPayments(Company company, ArrayList<AcceptPaymentFragment.PaymentLine> lines) {
        try {
            //TRANSACTION START *********************************************************
            getDatabase().beginTransaction();
            company.getId();

            for (AcceptPaymentFragment.PaymentLine line : lines) {
                if( line.selected ) {
                    insertPayment(company, line.recordId, line.balance, line.date.getTime(), line.paymentMethod, line.memo);
                }
            }
            getDatabase().setTransactionSuccessful();
            //TRANSACTION END ***********************************************************
        } finally {
            getDatabase().endTransaction();
        }
        return true;
    }

    // Cursor over the item's columns, not yet positioned; the caller closes it.
    public Cursor getItem(long id) {
        Cursor c = getDatabase().query("item", new String[]{"i_barcode", "i_retailprice", "i_code", "i_name",
                "i_co_id", "i_description", "i_flagged", "i_picurl"}, "_id=" + id, null, null, null, null);
        return c;
    }

    /*********************
     * Title suggestions
     *********************/
    public Cursor queryTitleSuggestions(long Id_in, String constraint, boolean presetOnly) {
        // With presetOnly true the pattern is "%x%", a substring match; with false it is "x%", a
        // prefix match. A blank constraint adds no WHERE and returns everything.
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
        // Unions free-text line titles, which carry _id 0 and empty price and description, with
        // the company's trimmed item names, which carry their ids and prices. UNION also removes
        // identical rows. Ordering by title and then _id descending puts an item ahead of a
        // free-text title with the same text.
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

    // Computes one line's money figures with BigDecimal. Returned fields: measureA and measureB
    // the taxes, measureC the discount, measureD the amount, measureF quantity times rate,
    // measureG the entered amount, all rounded to 8 places. measureK and measureL echo quantity
    // and rate, countH the resolved tax type, flagI taxable, flagJ the price-inclusive flag,
    // measureM and measureN the rates, flagO and measureP the discount inputs.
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
        // When ratePriceIsExclusive is true the rate is treated as already containing the taxes
        // and is divided back: rate 107 with tax1 7 gives 107 / 1.07 = 100. For type 3, with
        // taxable2, the two rates are added first; for type 4 the second rate is divided out
        // afterwards.
        if( ratePriceIsExclusive ) {
            BigDecimal taxrate = taxable2 && enableTax2 && !compoundTax2 ? ttax1.add(ttax2) : ttax1;
            // Dividing by 100 always terminates, so the unscaled divide cannot throw, but 100 /
            // 1.07 does not terminate; it therefore gets scale 8, giving 93.45794393.
            netRate = trate.divide(new BigDecimal(1).add(taxrate.divide(proportion)), 8, BigDecimal.ROUND_HALF_EVEN);
            if( enableTax2 && compoundTax2 ) {
                netRate = netRate.divide(new BigDecimal(1).add(ttax2.divide(proportion)), 8, BigDecimal.ROUND_HALF_EVEN);
            }
        } else {
            netRate = null;
        }

        int taxtype = resolveTaxType(taxCalculationFormula, defaultTaxType);

        // The gross uses the rate as entered, so measureF stays quantity times rate even when the
        // taxes are divided out of the base.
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
        // Discount before tax: a percentage is taken from the base, a fixed value used as is, and
        // the taxes are worked out on what remains.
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
            // Type 3 charges each tax only on its own switch: taxable alone gives tax1 only,
            // taxable2 alone gives tax2 only, both give both, each on the discounted amount.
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
            // Type 4 compounds: tax2 is charged on the discounted amount plus tax1. On 100 with
            // 10% and 5%, tax1 is 10 and tax2 5.5.
            if( enableTax2 && compoundTax2 ) {
                if( taxable && taxable2 ) {
                    itax = discounted.multiply(ttax1.divide(proportion));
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
            // Taxes are added to the amount only when they were not already inside the rate; with
            // inclusive prices the amount is the discounted net.
            if( !ratePriceIsExclusive ) {
                iamount = iamount.add(itax.add(itax2));
            }
        } else {
            // All four results start at zero so that the no-discount-first branch below begins
            // from clean values.
            iamount = zero;
            itax = iamount;
            idiscount = itax;
            itax2 = idiscount;
        }

        // Taxes on the full base, with the discount taken off the taxed total: base 100 with tax1
        // 5 gives 105, and a 10% discount takes 10.5, leaving 94.5.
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
            // A percentage discount is converted to an amount on the taxed subtotal, and idiscount
            // then holds that amount.
            if( discountIsPercent ) {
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
        // BigDecimal values built from doubles carry the double's exact binary value, so 0.1
        // becomes 0.1000000000000000055...; rounding to 8 places trims that before the values go
        // back to double.
        BigDecimal roundedTax2 = itax2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedDiscount = idiscount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedAmount = iamount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedGross = grossAmount.setScale(8, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal roundedEntered = enteredAmount.setScale(8, BigDecimal.ROUND_HALF_EVEN);

        Measurements measurements = new Measurements();
        measurements.measureA = roundedTax1.doubleValue();
        measurements.measureB = roundedTax2.doubleValue();
        measurements.measureC = roundedDiscount.doubleValue();
        measurements.measureD = roundedAmount.doubleValue();
        measurements.measureF = roundedGross.doubleValue();
        measurements.measureG = roundedEntered.doubleValue();
        measurements.measureK = qty;
        measurements.measureL = rate;
        measurements.countH = taxtype;
        measurements.flagI = taxable;
        measurements.flagJ = ratePriceIsExclusive;
        measurements.measureM = tax1;
        measurements.measureN = tax2;
        measurements.flagO = discountIsPercent;
        measurements.measureP = Discount;
        return measurements;
    }

    // Location by local id; the inner join with company means a location without a company returns
    // null.
    public LocationData getLocation(long id) {
        Cursor c = getDatabase().query(
                "location loc inner join company c on c._id=loc.loc_co",
                locationColumns(),
                "loc._id=" + id, null, null, null, null);

        LocationData ret = null;
        if( c.moveToFirst() )   ret = (LocationData) mapCursor("location", c);
        c.close();

        return ret;
    }

    // Non-deleted transactions of a project with their entity name and status name, newest id
    // first; the caller closes the cursor.
    public Cursor getProjectTransactions(long projectId) {
        String selection = "tran_proj_id=" + projectId;
        selection += " and COALESCE(t.isdel, 0) =0";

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

    // Case-insensitive only on the column side, as in getEntityByName, so the name argument must
    // be lower-case; flagged locations are skipped.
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

    // Cursor over one payment's row, not yet positioned; the caller closes it.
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
     * Closes the shared handle: openDatabase sets the count to one, so one close releases it.
     */
    public void close() {
        // A second close takes the counter below zero without closing again; any later getDatabase
        // call reopens the handle through openDatabase.
        if( counter.decrementAndGet() == 0 ) {
            // Closing database
            database.close();
        }
    }

    // All non-deleted payments of the transaction, of any pay_type, newest first. The cursor comes
    // back already moved to its first row, and the caller closes it.
    public Cursor getTransactionPayments(long id) {
        String selection = "pay_tran=? ";
        selection += " and COALESCE(isdel, 0) =0";
        String[] args = {"" + id};
        Cursor c = getDatabase().query("payment", new String[]{"_id",
                        "pay_date","pay_memo","pay_amt"
                },
                selection, args, null, null, "pay_date desc ");
        c.moveToFirst();
        return c;
    }

    // Counts the project's transactions not flagged deleted.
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

    // Prefix matching on the payment method, as presetOnly is false.
    public Cursor getPaymentMethodSuggestions(long Id_in, String constraint) {

        Cursor c = queryPaymentMethodSuggestions(Id_in,constraint,false);
        return c;
    }

    public boolean updateCompany(long co_id, ContentValues cv) {

	    // Audit columns are stamped into the caller's values before the update; the result is true
	    // when the company row was changed.
	    putAuditInfo(cv);
	    int n = getDatabase().update("company", cv, "_id=" + co_id, null);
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
        Cursor c = getDatabase().rawQuery(query, null);
        c.moveToFirst();
        ret = c.getInt(0);
        c.close();
        return ret;
    }

    // Loads the company's first print template of the given type. When none exists an empty
    // ClinicalRecord comes back rather than null.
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
            ret.setTitle(getStringValue(c, "tp_name"));
            ret.setKind(getIntColumn(c, "tp_type"));
            ret.setId(getLongColumn(c, "_id"));
            ret.setParentId(co_id_in);
        }
        c.close();

        return ret;
    }

    public Cursor queryPaymentMethodSuggestions(long Id_in, String constraint, boolean presetOnly) {

        String[] constraintArray = null;
        String selectionClause = "";
        // As in queryTitleSuggestions, presetOnly chooses a substring match over a prefix match,
        // and a blank constraint applies no filter.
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
        // Each preset name from R.array.payment_types is added as its own UNION row with an empty
        // _id, so presets show up even before any payment uses them.
        for( int i=0; i < ikeys.length; i++ ) {
            certs += " UNION SELECT '', '" + ikeys[i] + "' ";
        }

        query += certs + " ) ";
        query += selectionClause;
        // Grouping by method merges a preset with a used method of the same name into one row.
        query += " group by pay_method order by pay_method asc";

        Cursor c = getDatabase().rawQuery(query, constraintArray);

        return c;
    }


    // Upsert of one company setting in the shape loadCompanyPrefs reads. The update is tried
    // first; when it changes no row a new one is inserted with a generated idext. True when a row
    // was updated or inserted; a failed insert returns -1.
    public boolean setCompanyPref(long companyId, String prefName, String value) {
        ContentValues values = new ContentValues();
        values.put("p_group", Integer.valueOf(Defaults.value));
        values.put("p_key", prefName);
        values.put("p_value", value);
        values.put("p_ref", companyId);
        values.put("p_reftype", "company");
        values.put("p_co", companyId);
        String where = "p_key=? and p_group='" + Defaults.value + "' and p_co="
                + companyId + " and p_reftype='company'";
        putAuditInfo(values);
        long rows = getDatabase().update("prefs", values, where, new String[]{String.valueOf(prefName)});
        if (rows == 0) {
            values.put("idext", AppUtils.generateCode("prefs"));
            rows = getDatabase().insert("prefs", null, values);
        }
        AppPrefs.setPurchased(getContext(), true);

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
            // Project values are saved through updateProject with the project id under _id.
            if (attributeName != null) {
                ContentValues values = new ContentValues();
                values.put("_id", ref);
                values.put(attributeName, value);
                updateProject(values);
            }
        }

        // Customer values go through updateEntity with the entity id under _id, which also stamps
        // audit columns.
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
            if (attributeName != null) {
                ContentValues values = new ContentValues();
                values.put("_id", ref);
                values.put(attributeName, value);
                updateEntity(values);
            }
        }
    }

    // Highest tran_no for the type within the company, flagged rows included, so a deleted
    // transaction's number is not handed out again. With none, MAX gives NULL and the result is 0.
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

    // Cursor over one status row, not yet positioned; the caller closes it. updateProject reads
    // st_type from it.
    public Cursor getStatusById(String id) {
        return getDatabase().query("status", new String[]{"st_cat",
                        "st_color",
                        "st_co",
                        "st_name",
                        "st_type"},
                "_id=" + id, null, null, null, null);
    }

    // Updates an entity by the _id in the values. When either name part is present, en_name is
    // rebuilt through Customer.getFullName; an email value is parsed by EmailUtils.parseAddresses
    // and stored comma-joined. True when the row changed.
    public boolean updateEntity(ContentValues cv) {
        putAuditInfo(cv);
        String id = cv.getAsString("_id");
        if (cv.containsKey("en_fname") || cv.containsKey("en_lname")) {
            String fname = cv.getAsString("en_fname");
            String lname = cv.getAsString("en_lname");
            Customer entity = new Customer();
            entity.setFirstName(fname);
            entity.setLastName(lname);
            cv.put("en_name", entity.getFullName());
        }
        if (cv.containsKey("en_email")) {
            String en_email = cv.getAsString("en_email");

            cv.put("en_email",
                    TextUtils.join(",", EmailUtils.parseAddresses(en_email)));
        }
        int rows = getDatabase().update("entity", cv, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }

    // Child entities of a parent, ordered by first name, flagged rows included; the caller closes
    // the cursor.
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

    // What is still owed on a transaction, rounded to two places. Non-deleted payments of any type
    // are summed and rounded to the company's fraction digits, and so is tran_amt. For example
    // 100.0 owed and payments of 30.1 and 19.9 at two digits give 50.0. A missing or flagged
    // transaction gives 0.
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
            // The amount goes through its Double.toString text, e.g. "100.0", so the BigDecimal
            // holds the short decimal form rather than the double's binary expansion.
            BigDecimal siDegree = new BigDecimal("" + pc.getDouble(pc.getColumnIndex("tran_amt")));
            BigDecimal total = new BigDecimal("" + siDegree).setScale(precision, BigDecimal.ROUND_HALF_EVEN);

            BigDecimal balance = new BigDecimal("" + total);
            double result = AppUtils.roundTo2Decimals(balance.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue() - totalPayment);
            pc.close();
            return result;
        }

        pc.close();
        return 0;
    }

    // Rewrites an existing line from the measurements and then recalculates every line of the
    // transaction, all in one database transaction. Because the values carry _id, updateLineCount
    // keeps tl_no. Returns true whenever no exception escapes.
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

    // Writes a record received from sync. sid takes the idext argument, references are mapped to
    // local ids, and ctime, utime and sti are all set to sti after the audit stamp. With utime
    // equal to sti and sti present, the row is not picked up again as a local change.
    public long insertRecord(String table, ContentValues cv, String idext, long sti) {

        long _id = 0;
        if (cv == null) {
            return _id;
        }

        cv.put("sid", idext);
        setCompanyColumn(table, cv);
        putAuditColumns(cv, table, true);
        cv.put("ctime", sti);
        cv.put("utime", sti);
        cv.put("sti", sti);

        // Transactions carry their lines as a JSON array under "tranline".
        if ("transactions".equals(table)) {
            // Lines travel as JSON text in "tranline", which is not a column, so it is removed
            // before the insert; each array element is inserted as a line with the new
            // transaction's id and company.
            String tranlines = (String) cv.get("tranline");
            cv.remove("tranline");
            _id = getDatabase().insert(table, null, cv);
            Long tran_co_id = (Long) cv.get("tran_co_id");
            JSONParser parser = new JSONParser();
            try {
                Object obj = parser.parse(tranlines);
                org.json.simple.JSONArray lines = (org.json.simple.JSONArray) obj;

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

    // Collects every table's records in a fixed order: entities, items, locations, prefs,
    // companies, projects, transactions, payments, note templates, print templates, attachments.
    // With true every row is returned, with false only rows changed since the last sync.
    public List<DataRecord> getAllItems(boolean includeInactive) {
        List<DataRecord> items = new ArrayList<>(loadEntities(includeInactive));

        items.addAll(loadItems(includeInactive));
        items.addAll(loadLocations(includeInactive));
        items.addAll(loadPrefs(includeInactive));
        items.addAll(loadCompanies(includeInactive));
        items.addAll(getProjectsLocations(includeInactive));
        items.addAll(getTransactions(includeInactive));
        items.addAll(loadPayments(includeInactive));
        items.addAll(getTemplateNotes(includeInactive));
        items.addAll(getTemplatePrints(includeInactive));
        items.addAll(loadAttachments(includeInactive));
        return items;
    }

    // Same computation as getBalance, but returns three values: the rounded total, the rounded sum
    // of payments and the balance. When the transaction is missing or flagged, total and balance
    // stay 0 while the payments are still summed.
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
            balance = AppUtils.roundTo2Decimals(balanceBD.setScale(precision, BigDecimal.ROUND_HALF_EVEN).doubleValue() - totalPayment);
        }
        double[] out = new double[]{total, totalPayment, balance};

        pc.close();
        return out;
    }

    // Stamps audit columns and updates the item by the id argument; true when the row changed.
    public boolean updateItem(long id, ContentValues values) {

        normalizeValues(values);

        int rows = getDatabase().update("item", values, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }

    // Dispatches by record type to the matching lookup. "customer" reads the entity table and
    // "tpl_note" the tpl_notes table. Company, note template and print template lookups return an
    // empty object rather than null when the idext is unknown; an unknown type gives null.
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

    // The company's status of the given type with the lowest _id, as a LabelValue of name and id
    // text, or null when none exists.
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

    // Sets the inactive flag on an entity and, first, on all its children, in one database
    // transaction. The values must carry isinactive, since its value is copied to the children.
    // When the parent row is not changed, false is returned before setTransactionSuccessful, so
    // the children's update is rolled back too.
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

    // Note template by id; an empty TemplateNoteData comes back when none matches. tn_seq_no goes
    // into setId2.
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
            entity.setDate(readCalendar(tc, "tn_last_access"));
            entity.setCtime(getLongColumn(tc, "ctime"));
            entity.setUtime(getLongColumn(tc, "utime"));
            entity.setId2(getLongColumn(tc, "tn_seq_no"));
        }

        tc.close();
        return entity;
    }

    // Id of the company's status of the given type with the lowest _id, or 0 when none exists.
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

    // Rewrites a payment's date, memo, method and amount and recomputes the transaction's status,
    // all in one database transaction. Returns the number of updated rows, or the payment id
    // unchanged when the payment does not exist.
    public long updatePayment(Company curCompany, long paymentId, double paymentAmount, Date paymentDate, String memo, String method) {
        try {
            getDatabase().beginTransaction();
            long rows = paymentId;
            Cursor vc = getPayment(paymentId);
            if (vc.moveToFirst()) {
                long tranId = getLongColumn(vc, "pay_tran");
                getBalance(curCompany, tranId);
                ContentValues cv = new ContentValues();
                cv.put("pay_date", AppUtils.formatDateTimeSql(paymentDate));
                cv.put("pay_co", curCompany.getId());
                cv.put("pay_memo", memo);
                cv.put("pay_method", method);
                // The amount is stored as the text produced by AppUtils.formatAmount8, not as the
                // raw double.
                cv.put("pay_amt", AppUtils.formatAmount8(paymentAmount));
                cv.put("pay_tran", tranId);

                // This also sets the entity from the transaction and gives the payment a new
                // number.
                preparePaymentForCompany(curCompany.getId(), cv);
                rows = getDatabase().update("payment", cv, "_id=" + paymentId, null);
                if (rows > 0) {
                    AppPrefs.setPurchased(getContext(), true);
                }
                // The status reflects the new amount because getBalance reads the payments after
                // the update.
                refreshTransactionStatus(curCompany, tranId, null);
            }
            vc.close();
            getDatabase().setTransactionSuccessful();
            return rows;
        } finally {
            getDatabase().endTransaction();
        }
    }

    // Print template by id; an empty TemplatePrintData comes back when none matches.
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

    // The company's statuses in one category, by ascending id, as LabelValue pairs; the loop goes
    // by position, so an empty result gives an empty list.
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

    // Stamps audit columns and updates by the _id in the values.
    public boolean updateTemplatePrint(ContentValues cv) {
        putAuditInfo(cv);
        Long id = cv.getAsLong("_id");
        int rows = getDatabase().update("tpl_print", cv, "_id=" + id, null);
        if (rows > 0) {
            AppPrefs.setPurchased(getContext(), true);
        }
        return rows > 0;
    }


	// Deletes an entity with everything hanging off it, in one database transaction. The cursor
	// supplies the ids of the entity's child entities, whose projects are removed. Any exception
	// is swallowed: the transaction rolls back and false is returned.
	public boolean deleteEntity(long id) {

		Cursor c  =  getEntitiesByParent(id);
		String projectids = "";
		if(c.moveToFirst()) {
			for(int i=0;i<c.getCount();i++) {
				c.moveToPosition(i);
				long projectid = getLongColumn(c, "_id");
				if(projectids.isEmpty()) {
					projectids = String.valueOf(projectid);
				} else {
					projectids = projectids + "," + String.valueOf(projectid);
				}
			}
		}

		boolean ret = false;
		// The external id is read before anything is deleted, because a row removed outright can
		// no longer be read, and the attachment deletes need it.
		String entityextid = getIdextById("entity", id);
		try {
			getDatabase().beginTransaction();

			// Order: payments, then lines of the entity's transactions, the transactions, projects
			// of the children and of the entity, the entity and its children, and lastly
			// attachments referencing the entity.
			String delsql2 = "pay_entity = " + id;
			deleteOrMarkDeleted("payment", delsql2);

			String subquery1 = "select _id from transactions where tran_en_id="+id;
			// The subquery still sees the entity's transactions because they are deleted only in
			// the next step.
			deleteOrMarkDeleted( "tranline", "tl_parent in (" + subquery1 + ") ");
			String delsql3 = "tran_en_id=" + id;
			deleteOrMarkDeleted( "transactions", delsql3);
			if(!projectids.isEmpty()) {
				deleteOrMarkDeleted( "project", "pr_entity_id in (" + projectids + ")");
			}
			String delsql4 = "pr_entity_id=" + id;
			deleteOrMarkDeleted( "project", delsql4);

			String delsql5 = "_id=" + id;
			deleteOrMarkDeleted( "entity", delsql5);
			String delsql6 = "en_parent=" + id;
			deleteOrMarkDeleted( "entity", delsql6);

			deleteAttachments(entityextid);
			// The patient's own notes and its visits' notes carry the patient in att_bid.
			deleteOrMarkDeleted("attachment", "att_bid=?", entityextid);

			getDatabase().setTransactionSuccessful();

			AppPrefs.setPurchased(getContext(), true);
			ret = true;
		} catch(Exception ex) {

		} finally {
			getDatabase().endTransaction();
		}

		return ret;
	}

	// Queries the company's note templates. A text search matches name, text or category as
	// substrings. A null sortType orders by category and name, "template" orders by name, and any
	// other value leaves the order unset.
	public Cursor queryTemplates(long companyId, String type, String category, String inputString, String sortType, String templateType) {
		String sel = "tn_co_id="+companyId;
		List<String> arr = new ArrayList<>();
		if(!AppUtils.isBlank(type)) {
			sel = sel + " and tn_type=?";
			arr.add(type);
		}

		if(AppUtils.isNotBlank(inputString)) {
			sel = sel + " and ( tn_name like ?  OR tn_text like ?  OR tn_cat like ?  )";
			String str = "%" + inputString + "%";
			arr.add(str);
			arr.add(str);
			arr.add(str);
		}

		if(!AppUtils.isBlank(category)) {
			sel = sel + " AND tn_cat=? ";
			arr.add(category);
		}


		String orderBy = "";
		if(sortType != null) {
			if(sortType.equals("template")) {
				orderBy = "tn_name " + "";
			}
		} else {
			orderBy = "tn_cat asc, tn_name asc";
		}

		Cursor c = getDatabase().query("tpl_notes",
				new String[] {"_id", "tn_name", "tn_cat",
						"tn_text", "tn_type", "tn_last_access",
						"tn_seq_no", "ctime",
						"utime"},
				sel, arr.isEmpty()? null : arr.toArray(new String[0]), null, null, orderBy);

		return c;
	}

	// Updates a synced record by the _id in the values after mapping references to local ids;
	// values without _id write nothing. No audit stamp is added, so the timestamps passed in are
	// kept.
	public void updateRecord(DataRecord record, String table, ContentValues values, long id) {
		if(values == null) return;

		setCompanyColumn(table, values);
		String rowid = values.getAsString("_id");
		if(!AppUtils.isBlank(rowid)) {
			int rows = getDatabase().update(table, values,
					"_id=" + rowid,
					null);
			if(rows > 0) {
				AppPrefs.setPurchased(getContext(), true);
			}
		}
	}

	// Removes or flags an item and resets tl_item to 0 on the lines that used it, so those lines
	// become free-text lines and their titles show up in queryTitleSuggestions. The line update
	// commits even when no item row was affected; true only when one was.
	public boolean deleteItem(Company company, long todelete) {
		boolean ret = false;
		try {
			getDatabase().beginTransaction();

			String delwhere = "_id="+todelete;
			int id = deleteOrMarkDeleted("item", delwhere);

			// detach the deleted item from any transaction lines
			ContentValues tlvalues = new ContentValues();
			tlvalues.put("tl_item", 0);
			getDatabase().update("tranline", tlvalues, "tl_item=?",
					new String[]{todelete+""});
			getDatabase().setTransactionSuccessful();

			if(id > 0) {
				AppPrefs.setPurchased(getContext(), true);
				ret = true;

			}
		} finally {
			getDatabase().endTransaction();
		}
		return ret;
	}

	// Header of one transaction with its entity, project and both statuses, or an empty cursor.
	// Only rows with isdel exactly 0 match, so a NULL isdel is excluded too. The cursor comes back
	// moved to its first row and the caller closes it.
	public Cursor getTransactionDetails(long tranid) {
		String sel = "tnx._id="+tranid;
		String sel2 = sel+" and tnx.isdel=0";
		Cursor c = getDatabase().query("transactions tnx  INNER JOIN entity e ON ( e._id = tnx.tran_en_id)  LEFT OUTER JOIN project p ON (p._id = tnx.tran_proj_id)  LEFT OUTER JOIN status ts ON (ts._id = tnx.tran_status)  LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) ",
				new String[] {
						"tnx._id", "e._id as ENTITY_ID ", "en_name", "en_address", "en_age", "en_dob",
						"en_co_id", "en_contactid", "en_email", "en_fname", "en_name", "en_gender",
						"en_lname", "en_parent", "en_phone1", "en_phone2",
						"en_phone3", "en_refer", "en_text1", "en_text2",
						"en_text3", "en_text4", "en_text5", "en_text6",
						"en_text7", "en_text8", "en_text9", "en_text10",
						"en_text11", "en_text12", "en_text13", "en_text14",
						"en_text15", "en_text16", "en_text17", "en_text18",
						"en_text19", "en_text20",

								"ts._id as STATUS_ID", "ts.st_cat", "ts.st_color", "ts.st_co",
								"ts.st_name", "ts.st_type",
								"ps.st_name as PROJ_STATUSNAME", "ps.st_type as PROJ_STATUSTYPE",

								"tran_proj_id", "pr_co_id", "pr_date", "pr_date2",
								"pr_entity_id", "pr_ref", "pr_loc", "pr_locpt",
								"pr_name", "pr_parent", "pr_status", "pr_text1",
								"pr_text2", "pr_text3", "pr_text4", "pr_text5",
								"pr_text6", "pr_text7", "pr_text8", "pr_text9",
								"pr_text10", "pr_text11", "pr_text12", "pr_text13",
								"pr_text14", "pr_text15", "pr_text16", "pr_text17",
								"pr_text18", "pr_text19", "pr_text20",

						"tran_amt", "tran_co_id",
						"tran_date", "tran_disc", "tran_applydisc",
						"tran_applydisc_ispct", "tran_applydiscb4tax", "tran_applydiscpct", "tran_disctype",
						"tran_taxinc", "tran_duedate",
						"tran_en_id", "tran_gross", "tran_taxable",
						"tran_taxinc", "tran_proj_id", "tran_shipping",
						"tran_status", "tran_id", "tran_no", "tran_tax1",
								"tran_tax1rate", "tran_tax2", "tran_tax2rate",
								"tl_taxtype", "tran_cost",
								"tran_id", "tran_no", "tran_type",
								"tnx.utime", "tnx.ctime" },
				sel2, null, null, null, null);
		c.moveToFirst();

		return c;
	}

	// Sum of the transaction's non-deleted payments of type "payment"; 0 when there are none.
	public double getTotalPaid(long tranid) {
		String where = "pay_tran=? and pay_type in (?)";
		where = where + " and COALESCE(isdel, 0) =0";
		String[] args = new String[]{"" + tranid, "payment"};
		Cursor c = getDatabase().query("payment",
				new String[] {"sum (pay_amt) as TOTALPAID " },
				where, args, null, null, null);
		double ret = 0;
		if(c.moveToFirst()) {
			ret = readDouble(c, "TOTALPAID");
		}
		c.close();
		return ret;
	}

	// Records a successful send: sid takes the record's company id and sti the current time. utime
	// is left as it was, so the row drops out of the changed-only load results until the next edit
	// moves utime past sti.
	public void markSynced(DataRecord rec) {
		ContentValues values = new ContentValues();
		values.put("sid", rec.getCompanyId());
		values.put("sti", System.currentTimeMillis());

		getDatabase().update(rec.getKind(), values,
				"_id=" + rec.getId(), null);

	}

	// Removes or flags a location through deleteById.
	public void deleteLocation(long id) {
		int todelete = deleteById("location", id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
	}

	// Stamps audit columns and updates the note template by the id argument.
	public boolean updateTemplate(ContentValues values, long id) {
		putAuditInfo(values);
		int rows = getDatabase().update("tpl_notes", values,
				"_id=" + id,
				null);
		if(rows > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return rows >0;
	}

	// The parent transaction id is read before the payment is removed, because afterwards the row
	// may be gone. Once removed or flagged, the payment is no longer counted by
	// getTransactionPayments, so the refreshed status reflects its removal. An unknown payment id
	// gives 0, and the refresh does nothing.
	public boolean deletePayment(Company company, long id) {
		try {
			getDatabase().beginTransaction();

			Cursor c = getPayment(id);
			long tranid = 0;
			if(c.moveToFirst()) {
				tranid = getLongColumn(c, "pay_tran");
			}
			c.close();
			deleteOrMarkDeleted("payment", "_id="+id);

			refreshTransactionStatus(company, tranid, null);

			getDatabase().setTransactionSuccessful();
			AppPrefs.setPurchased(getContext(), true);
		} finally {
			getDatabase().endTransaction();
		}
		// A failure throws before this, so reaching here means the payment is gone.
		return true;
	}

	// One line joined to its header's discount and tax settings; the cursor is not positioned and
	// the caller closes it.
	public Cursor getTranline(long tlid) {
		String sql = "tl._id="+tlid;
		Cursor c = getDatabase().query("tranline tl  inner join transactions t on t._id=tl.tl_parent",
				new String[] {"tl._id",
						"tran_disctype", "tran_applydiscb4tax",
						"tl_taxtype", "tran_taxinc",

						"tl_amount", "tl_co_id",
						"tl_description", "tl_disc", "tl_discrate",
						"tl_discispct", "tl_grossamt", "tl_item",
						"tl_title", "tl_cost", "tl_no",
						"tl_parent", "tl_qty", "tl_rate",
						"tl_taxable", "tl_tax1", "tl_tax2",
						"tl_tax1rate", "tl_tax2rate" },
				sql, null, null, null, null);
		return c;
	}

	// Values without _id are ignored; otherwise prepareTransaction applies the tax rules and audit
	// stamp before the update.
	public void updateTransaction(ContentValues values) {
		Long id = values.getAsLong("_id");
		if(id != null) {
			prepareTransaction(values);
			int rows = getDatabase().update("transactions", values,
					"_id=" + id,
					null);
			if(rows > 0) {
				AppPrefs.setPurchased(getContext(), true);
			}
		}
	}

	// Lines of a transaction in tl_no order, with header settings on every row; the inner join
	// drops lines whose header is missing. The cursor is not positioned and the caller closes it.
	public Cursor getTranlinesByParent(long tranid) {
		String sql = "tl_parent="+tranid;
		Cursor c = getDatabase().query("tranline tl  inner join transactions t on t._id=tl.tl_parent",
				new String[] {"tl._id",

						"tl_amount", "tl_co_id",
						"tl_description", "tl_disc", "tl_discrate",
						"tl_discispct", "tl_grossamt", "tl_item",
						"tl_title", "tl_cost", "tl_no",
						"tl_parent", "tl_qty", "tl_rate",
						"tl_taxable", "tl_tax1", "tl_tax2",
						"tl_tax1rate", "tl_tax2rate",

						"tran_type",
						"tran_disctype", "tran_applydiscb4tax",
						"tran_applydisc", "tran_applydiscpct" },
				sql, null, null, null, "tl_no asc");
		return c;
	}

	// Physical delete by id, whatever the sync state of the row.
	public void deleteById2(String table, long id) {
		getDatabase().delete(table, "_id="+id, null);
	}

	// Project by external id, given its parent's idext; mapCursor stores pr_parent as the update
	// time, and that id is turned back into an external id here.
	public ProjectData getProjectByExtId(String extid) {
		Cursor c = getDatabase().query("project v  inner join entity e on e._id=v.pr_entity_id inner join company c on c._id=v.pr_co_id left outer join status s on s._id=v.pr_status left outer join location l on l._id=v.pr_loc",
				projectLocationColumns(),
				"v.idext=?", new String[]{String.valueOf(extid)}, null, null, null);
		ProjectData ret = null;
		if(c.moveToFirst()) {
			ret = (ProjectData) mapCursor("project", c);

			long proj_id = ret.getUpdateTime();
			String id = getIdextById( "project", proj_id);
			ret.setParentId(id);
		}
		c.close();
		return ret;
	}

	// Fills a ReportData for one transaction; the project_id argument is used as the transaction
	// id. Setters receive: email the tran_id, phone the short date, title and name the customer's
	// full name and address, id, code, notes and address the formatted tax1, gross, discount and
	// amount. Any exception prints its stack trace and null is returned.
	public ReportData buildInvoice(Company company, long project_id) {
		try {

			ReportData rdata = new ReportData();


			Cursor c = getTransactionDetails(project_id);
			if(c.moveToFirst()) {

				rdata.setEmail(getStringValue(c, "tran_id"));
				rdata.setPhone(AppUtils.formatDateShort(company, readCalendar(c, "tran_date").getTime()));

				long customerId = getLongColumn(c, "tran_en_id");
				Customer customer = getEntity(customerId);
				rdata.setTitle(customer.getFullName());
				rdata.setName(customer.getAddress());


				ProjectData project = getProject(getLongColumn(c, "tran_proj_id"));
				LocationData loc = project.getLocation();

				String userName = null;
				if(loc != null){
					userName = loc.getName();
					String userAddr = loc.getAddress();
					loc.getEmail();
					loc.getPhone();
					if(!AppUtils.isBlank(userName)) {
						AppUtils.isBlank(userAddr);
					} else {
						userName = null;
					}
				}
				if(AppUtils.isBlank(userName)) {
					company.getName();
					company.getAddress();
				}

				rdata.setId(AppUtils.formatCurrency(company, readDouble(c, "tran_tax1")));
				rdata.setCode(AppUtils.formatCurrency(company, readDouble(c, "tran_gross")));
				rdata.setNotes(AppUtils.formatCurrency(company, readDouble(c, "tran_disc")));

				rdata.setAddress(AppUtils.formatCurrency(company, readDouble(c, "tran_amt")));


			}
			c.close();


			rdata.setRemarks(company.getName());
			rdata.setDescription(company.getAddress());

			// getBalanceDetails returns {total, paid, balance}; category and signature receive
			// element 2 and status element 1.
			double[] vals = getBalanceDetails(company, project_id);

			double paid = vals[0];
			double amt1 = vals[1];
			double amt2 = vals[2];

			rdata.setCategory(AppUtils.formatCurrency(company, amt2));
			rdata.setStatus(AppUtils.formatCurrency(company, amt1));
			rdata.setSignature(AppUtils.formatCurrency(company, amt2));


			// One report entry per line with title, description, full-precision quantity, and
			// price, discount, tax1 rate and gross formatted without a currency symbol.
			c = getTranlinesByParent(project_id);
			if(c.moveToFirst()) {

				for(int i=0;i<c.getCount();i++) {

					c.moveToPosition(i);

					double gross = readDouble(c, "tl_grossamt");
					String desc = getStringValue(c, "tl_description");
					String title = getStringValue(c, "tl_title");
					double qty = readDouble(c, "tl_qty");
					double price = readDouble(c, "tl_rate");
					double discountAmt = readDouble(c, "tl_disc");
					double taxAmt = readDouble(c, "tl_tax1rate");
					DecimalFormat df = AppUtils.buildCurrencyFormatNoSymbol(company);
					rdata.addEntry(title, desc, AppUtils.formatFullPrecision(qty),
							df.format(price), df.format(discountAmt), df.format(taxAmt), df.format(gross));
				}
			}
			c.close();
			return rdata;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	// Removes or flags a note template; true when a row was affected.
	public boolean deleteTemplate(long id) {
		int todelete = deleteById("tpl_notes", id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}

		return todelete >0;
	}



	// Project by local id with its parent's idext; null when the project or its entity or company
	// row is missing.
	public ProjectData getProject(long proj_id) {
		Cursor c = getDatabase().query("project v  inner join entity e on e._id=v.pr_entity_id inner join company c on c._id=v.pr_co_id left outer join status s on s._id=v.pr_status left outer join location l on l._id=v.pr_loc",
				projectLocationColumns(),
				"v._id="+proj_id, null, null, null, null);
		ProjectData ret = null;
		if(c.moveToFirst()) {
			ret = (ProjectData) mapCursor("project", c);

			long id = ret.getUpdateTime();
			String extid = getIdextById( "project", id);
			ret.setParentId(extid);
		}
		c.close();
		return ret;
	}

	// Deletes a transaction with its lines and payments in one database transaction. A missing or
	// flagged transaction gives false. Type, id and amount are copied out before the row is
	// removed, because postTransaction runs afterwards and needs them.
	public boolean deleteTransaction(Company company, long tranid) {
		try {
			getDatabase().beginTransaction();

			Cursor cur = getTransactionDetails(tranid);
			if(!cur.moveToFirst()) {
				return false;
			}

			String TYPE = getStringValue(cur, "tran_type");

			if(isInvoice(TYPE)) {
				deleteTranlinesByParent( tranid, TYPE);
				deletePaymentsOfTransaction( tranid);
			}
			deletePaymentsOfTran(tranid);



			ContentValues values = new ContentValues();
			values.put("_id", cur.getLong(cur.getColumnIndex("_id")));
			values.put("tran_type", cur.getString(cur.getColumnIndex("tran_type")));
			values.put("tran_amt", cur.getDouble(cur.getColumnIndex("tran_amt")));

			deleteOrMarkDeleted( "transactions", "_id=" + tranid);

			postTransaction(company, values);

			getDatabase().setTransactionSuccessful();
			AppPrefs.setPurchased(getContext(), true);
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}



	// Distinct project categories, optionally starting with the input text. A positive proj_id is
	// compared with pr_entity_id, so it restricts the list to one entity's projects. The cursor
	// comes back at its first row.
	public Cursor queryProjectCategories(long companyId, long proj_id, String inputString) {
		String[] arr = null;
		String where;

		String colCat = "pr_cat";
		if(AppUtils.isNotBlank(inputString)) {
			arr = new String[]{inputString +"%"};
			where = colCat+" LIKE ? ";
		} else {
			where =  " ("+colCat+" IS NOT NULL and trim("+colCat+")<>'' )";
		}

		if(proj_id > 0) {
			where = where + " AND "+ "pr_entity_id="+proj_id+" ";
		}


		if(AppUtils.isBlank(where)) where = null;

		Cursor c = getDatabase().query("project", new String[]{"DISTINCT "+colCat+" as TITLE", "_id"},
				where, 
				arr, 
				"TITLE", null, 
				"TITLE ASC");

		c.moveToFirst();

		return c;
	}

	// Type of the transaction, or null when the id matches no row.
	public String getTransactionType(long tranid) {
		Cursor c = getDatabase().query("transactions", new String[]{"tran_type"},
				"_id="+tranid, null, null, null, null);
		String type = null;
		if(c.moveToFirst()) {
			type = getStringValue(c, "tran_type");
		}
		c.close();
		return type;
	}

	// Categories across all entities.
	public Cursor queryCategories(long companyId, String inputString) {
		return queryProjectCategories(companyId, 0, inputString);
	}

	// Each non-deleted transaction of a customer with its balance: the amount minus non-deleted
	// payments, grouped per transaction. For example 100 with a live payment of 30 and a flagged
	// one of 20 gives 70. The left join keeps unpaid transactions at their full amount; HAVING
	// keeps balances above zero, newest date first.
	public Cursor queryTransactionBalances(long customerId) {
		String where = "tran_en_id=? ";

		where = where + " and COALESCE(t.isdel, 0) =0";

		String[] args = new String[]{customerId+""};
		String from = "transactions t "
				+ " left outer join payment p on p.pay_tran=t._id";
		Cursor c = getDatabase().query(from,
				new String[] {"t._id", "t.tran_date", "t.tran_id", "t.tran_proj_id", "t.tran_amt",
						"t.tran_amt - SUM(COALESCE(CASE WHEN (p.isdel=0 or p.isdel is null) THEN p.pay_amt ELSE null END, 0)) as BALANCE "},
				where, args, "t._id", "BALANCE > 0 ", "tran_date desc");
		return c;
	}

	// Updates a project by the _id in the values, which must be present and name a project
	// getProject can load. When a status is given, its st_type is compared with the project's
	// current type, which mapCursor puts in FileNo; only a change of type touches pr_date2.
	public boolean updateProject(ContentValues values) {
		putAuditInfo(values);
		long rowid = values.getAsLong("_id");
		String statusId = values.getAsString("pr_status");

		ProjectData existing = getProject(rowid);

		if(AppUtils.isNotBlank(statusId)) {
			Cursor c = getStatusById(statusId);
			if(c.moveToFirst()) {
				int statusType = getIntColumn(c, "st_type");
				// the closing date only changes when the status type changes
				if(!(""+statusType).equals(existing.getFileNo())) {
					// Types 1 and 3 clear the second date, type 2 sets it to now, and other types
					// leave it alone. A project going from a type-1 status to a type-2 status
					// therefore gets pr_date2 set to now.
					switch (statusType) {
						case 1:
							values.putNull("pr_date2");
							break;
						case 2:
							values.put("pr_date2", AppUtils.formatDateTimeSql(new Date()));
							break;
						case 3:
							values.putNull("pr_date2");
							break;
					}
				}
			}
			c.close();
		}


		int rows = getDatabase().update("project", values,
				"_id=" + rowid,
				null);
		if(rows > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return rows >0;
	}

	// The project's external id is read first, because attachments reference the project by that
	// id in att_refid; they are removed only when the project row was affected. Always returns
	// true.
	public boolean deleteProject(long todelete) {
		String idext = getIdextById("project", todelete);
		int count = deleteById("project", todelete);

		if(count > 0) {
			AppPrefs.setPurchased(getContext(), true);
			deleteAttachments(idext);
		}

		return true;
	}



	// Distinct project names, optionally starting with the input text, across all projects; the
	// cursor comes back at its first row.
	public Cursor queryProjectNames(long companyId, String inputString) {
		String[] arr = null;
		String where = null;

		String colCat = "pr_name";
		if(AppUtils.isNotBlank(inputString)) {
			arr = new String[]{inputString +"%"};
			where = colCat+" LIKE ? ";
		} 


		Cursor c = getDatabase().query("project", new String[]{"DISTINCT "+colCat+" as TITLE", "_id"},
				where,
				arr, 
				"TITLE", null,
				"TITLE ASC");

		c.moveToFirst();

		return c;
	}

	// A null location writes NULL into pr_loc, so the project no longer has a location.
	public boolean setProjectLocation(long projectId, Long locationId) {
		ContentValues values = new ContentValues();
		values.put("_id", projectId);
		if(locationId != null) {
			values.put("pr_loc", locationId);
		} else {
			values.putNull("pr_loc");
		}

		return updateProject(values);
	}

	// Removes or flags one attachment; returns the number of rows affected.
	public int deleteAttachment(long att_id) {
		int todelete = deleteById("attachment", att_id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return todelete;
	}



	// Returns getEntityProjects for the customer with no category or date filter.
	public Cursor queryPayments(long customerId) {
		return getEntityProjects(customerId, null, null);
	}

	// Uses the company's first status of the given type; updateProject then adjusts pr_date2 for
	// that type.
	public boolean setProjectStatus(long companyId, long projectId, int statusType) {
		long statusId = getStatusId(companyId, statusType);
		ContentValues values = new ContentValues();
		values.put("_id", projectId);
		values.put("pr_status", statusId);

		return updateProject(values);
	}

	// Removes or flags every attachment whose att_refid equals the given reference; the reference
	// is written into the SQL inside quotes.
	public void deleteAttachments(String refid) {
		deleteOrMarkDeleted( "attachment", "att_refid='" + refid + "'");
	}



    // Per-entity outstanding invoice totals for the filter. Amounts and payments are summed in
    // separate subqueries because a join with payments would repeat each transaction's amount once
    // per payment. For example invoices of 100 and 50 with live payments of 120 give 30; entities
    // whose balance is exactly 0 are left out.
    public Cursor getOutstandingBalances(long companyId, TransactionFilter f) {
        String sql = f.buildSqlClause() + " and t.tran_type = 'invoice'";

        //skip deleted
        sql += " and t.isdel=0";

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

    // Projects of an entity, optionally dated before a time and in one category, newest first. The
    // left join with transactions gives one row per transaction, so a project with two
    // transactions appears twice; TRAN_ID is null for a flagged transaction.
    public Cursor getEntityProjects(long entityId, String projCat, Long before) {

        ArrayList<String> args = new ArrayList<>();
        String queryString = "e._id=" + entityId;

        if (before != null) {

            queryString += " and v.pr_date < ?";
            args.add(AppUtils.formatDateTimeSql(new Date(before)));
        }

        if (AppUtils.isNotBlank(projCat)) {

            queryString += " and pr_cat=? ";
            args.add(projCat);
        }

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
                        "pr_parent", "en_address", "en_code", "en_age", "en_dob", "en_co_id", "en_email", "en_fname", "en_parent",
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

    // Copies app.db into backupDirectory. The handle is closed first and reopened in finally, even
    // when the copy fails. backupTime is a SimpleDateFormat pattern, "yyyyMMdd-HHmm" when null; a
    // name "clinic" with pattern "HHmm" at 09:30 gives "V7-CLINIC-0930.db". I/O errors are printed
    // and the file object is still returned.
    public File backupDatabase(File backupDirectory, String backupTime, String backupName, boolean backupFileNameAsName) {

        File backupFile = null;

        try {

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
            // An empty pattern gives an empty time text, which is replaced by "backup", so the
            // name is never just "V7-".
            if (AppUtils.isBlank(backupTimeFormatted)) backupTimeFormatted = "backup";

            String backupFileName = "V7-" + (AppUtils.isNotBlank(backupNameTrimmed) ? (backupNameTrimmed + "-" + backupTimeFormatted) : backupTimeFormatted);

            backupFileName = backupFileName.toUpperCase();
            backupFileName += ".db";

            //backup file name
            String backupFilePath = backupFileNameAsName ? backupNameTrimmed : backupFileName;

            //create backup directory
            backupFile = new File(backupDirectory, backupFilePath);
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

        return backupFile;
    }

    // Turns title suggestions into Item objects. The inactive flag is passed on as presetOnly, so
    // true gives a substring match and false a prefix match. Rows with a blank price get -1.0.
    // With mustHaveId only item rows, those with _id above 0, are kept; otherwise free-text titles
    // too.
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
            i1.setRetailPrice(AppUtils.isBlank(prString) ? -1.0 : Double.parseDouble(prString));
            i1.setDescription(desc);

            if (mustHaveId ? (!AppUtils.isBlank(nm) && id > 0) : !AppUtils.isBlank(nm)) {

                results.add(i1);
            }
        }

        return results;
    }

    // Updates an existing line and then recomputes the transaction's totals and status, inside its
    // own database transaction; when a caller already holds one, this nests inside it. The values
    // must carry tl_parent. Returns true whenever no exception escapes.
    public boolean insertLine(Company cor, ContentValues linevalues) {

        try {

            getDatabase().beginTransaction();

            //data integrity
            long tid = linevalues.getAsLong("tl_parent");
            String tran_type = getTransactionType(tid);

            //perform regular steps
            updateTranline(linevalues, tran_type);
            updateTaxes(cor, tid);
            refreshTransactionStatus(cor, tid, null);

            getDatabase().setTransactionSuccessful();

        } finally {
            getDatabase().endTransaction();
        }

        return true;
    }

    // The transaction's non-deleted payments of type "payment", newest first; the cursor is not
    // positioned.
    public Cursor getPayments(long tranID) {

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

    // Payment rows for a report. The filter builds on the payment date or the transaction date. An
    // entityId of -1 means all entities. Payments and transactions must have isdel exactly 0.
    // GROUP_LABEL is the payment's month as two-digit month, a dash and four-digit year, for
    // grouping in the caller.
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

    // Projects of the company whose entity is active and which are not flagged, newest first
    // unless sortDir says otherwise. A search term is matched as a substring against nine name,
    // contact, category and status columns, bound once per column. A month text is turned into a
    // range by DateRange and matched inclusively.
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

            searchTerm = "%" + searchTerm + "%";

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

    // One row per non-deleted transaction matching the filter, with its balance after non-deleted
    // payments; the GROUP BY on t._id makes the SUM run per transaction.
    public Cursor getTransactionReport(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildQuery();
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //only un-deleted transactions
        sql += " and COALESCE(t.isdel, 0) =0";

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

    // Projects of the company on one day, or in an inclusive day range when dateEnd is given,
    // earliest first; only the date parts are compared. A null start returns null rather than a
    // cursor.
    public Cursor getProjectsByDate(Company c, Date dateStart, Date dateEnd) {

        if (dateStart == null) return null;

        String sql = " e.isinactive<>1" + " AND  " +
                "v.pr_co_id=" + c.getId();

        ArrayList<String> sqlArgs = new ArrayList<String>();

        if (dateStart != null && dateEnd == null) {
            sql += " AND DATE(v.pr_date) = DATE(?) ";
            sqlArgs.add(AppUtils.formatDateTimeSql(dateStart));
        }

        if (dateStart != null && dateEnd != null) {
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

    // Summary figures for the filter: non-deleted payments, the sum and count of non-deleted
    // transactions, and the count of unbilled projects. The figures are worked out in Java and
    // returned as a one-row cursor built from literal numbers, e.g. due 500 and paid 320 give
    // TOTAL_BALANCE 180.0.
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
        Cursor payCursor = getDatabase().query("payment p " +
                        " inner join transactions t on t._id=p.pay_tran" +
                        " inner join entity e on e._id=t.tran_en_id" +
                        " left outer join status s on s._id=t.tran_status",
                new String[]{
                        "sum(pay_amt) as TOTAL_PAID"
                }, paySql, argArray, null, null, null);
        double totalPay = payCursor.moveToFirst() ? readDouble(payCursor, "TOTAL_PAID") : 0;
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
                    tranCursor.moveToFirst() ? readDouble(tranCursor, "TOTAL_DUE") : 0;
            invoiceCount =
                    tranCursor.moveToFirst() ? readDouble(tranCursor, "TOTAL_COUNT") : 0;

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
            q = f.buildParameterizedQuery(true);
            // Unbilled means a project that is not flagged, whose pr_status is not 3, and that has
            // no transaction; the left join leaves tran_proj_id NULL exactly for those.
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
            countCursor.close();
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

    // Same summary as getSummary, except that the filter may build on payment dates; with
    // groupByPayment false it builds on transaction dates.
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
        Cursor payCursor = getDatabase().query("payment p " +
                        " inner join transactions t on t._id=p.pay_tran" +
                        " inner join entity e on e._id=t.tran_en_id" +
                        " left outer join status s on s._id=t.tran_status",
                new String[]{
                        "sum(pay_amt) as TOTAL_PAID",
                        "pay_date"
                }, paySql, argArray, null, null, null);
        double totalPay = payCursor.moveToFirst() ? readDouble(payCursor, "TOTAL_PAID") : 0;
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
                    tranCursor.moveToFirst() ? readDouble(tranCursor, "TOTAL_DUE") : 0;
            invoiceCount =
                    tranCursor.moveToFirst() ? readDouble(tranCursor, "TOTAL_COUNT") : 0;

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
            q = f.buildParameterizedQuery(true);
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

    // True when the transaction exists and is not flagged deleted.
    public boolean hasRows(long tranID) {

        Cursor tranCursor = getTransactionDetails(tranID);
        boolean hasRows = tranCursor.moveToFirst();
        tranCursor.close();

        return hasRows;
    }

    // One aggregate row counting the filter's unbilled projects; without a GROUP BY, SQLite fills
    // the other columns from one of the counted rows.
    public Cursor getUnbilledProjects(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildParameterizedQuery(true);
        String sql = q.sql;
        ArrayList<String> args = q.args;

        //NOT DELETED
        sql += " and COALESCE(p.isdel, 0) =0";

        //skip projects with status 3
        sql += " and p.pr_status!=3";

        //only projects without a transaction
        sql += " and t.tran_proj_id is NULL";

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

    // True when getProject can load the project, which needs its entity and company rows too.
    public boolean hasProject(long id) {

        return getProject(id) != null;
    }

    // The unbilled projects themselves, one row per project, newest first.
    public Cursor getUnbilledProjectList(long companyId, TransactionFilter f) {

        //create SQL
        TransactionFilter.Query q = f.buildParameterizedQuery(true);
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
     * Only a caller that finds no open handle fetches the writable database and sets the counter
     * to one; later callers share the same handle, so a single close releases it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Synchronized, so the check and the reopen happen as one step for concurrent callers.
        if (database == null || !database.isOpen()) {
            counter.set(1);
            database = helper.getWritableDatabase();
        }
        return database;
    }


    // Turns the current row into a model object for the given type, reading the aliased names from
    // the matching projection: company uses plain names, entity entityColumns, project
    // projectLocationColumns, and so on. A null cursor or an unknown type gives null.
    public Object mapCursor(String type, Cursor c) {

        if(c == null) return null;

        if("company".equals(type)) {
            long id = getLongColumn(c, "_id");
            String coSid = getStringValue(c, "sid");
            String coAddress = getStringValue(c, "co_address");
            String coTitle = getStringValue(c, "co_title");
            String coSpecial = getStringValue(c, "co_special");
            String coLicense = getStringValue(c, "co_lic");
            String coSchedule = getStringValue(c, "co_sched");
            String coCurrency = getStringValue(c, "co_currency");
            String coEmail = getStringValue(c, "co_email");
            String coIdExt = getStringValue(c, "idext");
            boolean coDefault = readBoolean(c, "co_isdefault");
            String coLocale = getStringValue(c, "co_locale");
            String coPhone = getStringValue(c, "co_phone");
            String coName = getStringValue(c, "co_name");
            boolean coIssys = readBoolean(c, "issys");
            boolean coIsDel = readBoolean(c, "isdel");
            boolean coIsInactive = readBoolean(c, "isinactive");
            String coCBY = getStringValue(c, "cby");
            String coUBY = getStringValue(c, "uby");
            long coCDT = getLongColumn(c, "ctime");
            long coUDT = getLongColumn(c, "utime");


            Company co = new Company();
            // Address, email, name and phone default to "" when NULL; the other company texts keep
            // null.
            co.setAddress(coAddress !=  null ? coAddress : "");
            co.setSchedule(coSchedule);
            co.setCurrency(coCurrency);
            co.setDefault(coDefault);
            co.setEmail(coEmail != null ? coEmail : "");
            co.setId(id);
            co.setLocale(coLocale);
            co.setName(coName != null ? coName : "");
            co.setPhone(coPhone != null ? coPhone : "");
            co.setTitle(coTitle);
            co.setSpecial(coSpecial);
            co.setLicense(coLicense);
            co.setDeleted(coIsDel);
            co.setIdExt(coIdExt);
            co.setData(coSid);
            co.setInactive(coIsInactive);
            co.setSystem(coIssys);
            co.setCby(coCBY);
            co.setUby(coUBY);
            co.setCtime(coCDT);
            co.setUtime(coUDT);


            return co;
        }

        if("entity".equals(type)) {

            // Reads en__id, en_idext and the other en_ aliases, so the cursor must come from a
            // query using entityColumns.
            long id = getLongColumn(c, "en__id");
            long coId = getLongColumn(c, "en_co_id");
            String coIdExt = getStringValue(c, "co_idext");
            long parent = getLongColumn(c, "en_parent");
            String enfName = getStringValue(c, "en_fname");
            String enlName = getStringValue(c, "en_lname");
            getStringValue(c, "en_name");
            String age = getStringValue(c, "en_age");
            String phone1 = getStringValue(c, "en_phone1");
            String phone2 = getStringValue(c, "en_phone2");
            String referral = getStringValue(c, "en_refer");
            String email = getStringValue(c, "en_email");
            String pic = getStringValue(c, "en_pic");
            String pictureDetail = getStringValue(c, "en_picd");

            String code = getStringValue(c, "en_code");
            String gender = getStringValue(c, "en_gender");
            String address = getStringValue(c, "en_address");
            Calendar dob = readCalendar(c, "en_dob");
            String text1 = getStringValue(c, "en_text1");
            String text2 = getStringValue(c, "en_text2");
            String text3 = getStringValue(c, "en_text3");
            String text4 = getStringValue(c, "en_text4");
            String text5 = getStringValue(c, "en_text5");
            String text6 = getStringValue(c, "en_text6");
            String text7 = getStringValue(c, "en_text7");
            String text8 = getStringValue(c, "en_text8");
            String text9 = getStringValue(c, "en_text9");
            String text10 = getStringValue(c, "en_text10");
            String text11 = getStringValue(c, "en_text11");
            String text12 = getStringValue(c, "en_text12");
            String text13 = getStringValue(c, "en_text13");
            String text14 = getStringValue(c, "en_text14");
            String text15 = getStringValue(c, "en_text15");
            String text16 = getStringValue(c, "en_text16");
            String text17 = getStringValue(c, "en_text17");
            String text18 = getStringValue(c, "en_text18");
            String text19 = getStringValue(c, "en_text19");
            String text20 = getStringValue(c, "en_text20");
            Calendar since = readCalendar(c, "en_since");
            long cdt = getLongColumn(c, "en_ctime");
            long udt = getLongColumn(c, "en_utime");
            boolean eactive = readBoolean(c, "en_isinactive");
            boolean isdel = readBoolean(c, "en_isdel");

            Customer ld = new Customer(id, enfName, enlName);
            ld.setRemoteId(coId);
            ld.setCoId(coIdExt);
            // A NULL last name becomes "", as do most text fields below; gender defaults to "0"
            // and code stays as read.
            if(enlName == null) {
                ld.setLastName("");
            }

            ld.setAge(age != null ? age : "");
            ld.setEmail(email != null ? email : "");

            ld.setPhone1(phone1 != null ? phone1 : "");
            ld.setPhone2(phone2 != null ? phone2 : "");
            ld.setPicture(pic !=  null ? pic : "");
            ld.storePictureDetail(pictureDetail != null ? pictureDetail : "");
            ld.setReferral(referral != null ? referral : "");
            ld.setDateOfBirth(dob);
            ld.setGender(gender != null ? gender : "0");
            ld.setText1(text1 != null ? text1 : "");
            ld.setText2(text2 !=  null ? text2 : "");
            ld.setText3(text3 !=  null ? text3 : "");
            ld.setText4(text4 != null ? text4 : "");
            ld.setText5(text5 != null ? text5 : "");
            ld.setText6(text6 != null ? text6 : "");
            ld.setText7(text7 != null ? text7 : "");
            ld.setText8(text8 != null ? text8 : "");
            ld.setText9(text9 != null ?text9 : "");
            ld.setText10(text10 != null ? text10 : "");
            ld.setText11(text11 != null ? text11 : "");
            ld.setText12(text12 != null ? text12 : "");
            ld.setText13(text13 != null ? text13 : "");
            ld.setText14(text14 != null ? text14 : "");
            ld.setText15(text15 != null ? text15 : "");
            ld.setText16(text16 != null ? text16 : "");
            ld.setText17(text17 != null ? text17 : "");
            ld.setText18(text18 != null ? text18 : "");
            ld.setText19(text19 != null ? text19 : "");
            ld.setText20(text20 != null ? text20 : "");
            ld.setParentId(parent);
            ld.setAddress(address != null ? address : "");
            ld.setCtime(cdt);
            ld.setUtime(udt);
            ld.setActive(!eactive);
            ld.setCode(code);
            ld.setSince(since);
            ld.setId(getLongColumn(c, "en__id"));
            ld.setIdExt(getStringValue(c, "en_idext"));
            ld.setUtime(getLongColumn(c, "en_utime"));
            ld.setCtime(getLongColumn(c, "en_ctime"));
            ld.setSti(getLongColumn(c, "en_sti"));
            ld.setData(getStringValue(c, "en_sid"));
            ld.setCby(getStringValue(c, "en_cby"));
            ld.setUby(getStringValue(c, "en_uby"));
            ld.setDeleted(isdel);

            return ld;

        }

        // Builds a ProjectData with a nested Customer and LocationData from one joined row.
        // pr_parent goes into setUpdateTime, status name into setFileDate, status type into
        // setFileNo, color into setReserved1 and status idext into setReserved2; updateProject
        // compares FileNo with the new status type.
        if("project".equals(type)) {
            long id = getLongColumn(c, "_id");
            String v_IdExt = getStringValue(c, "v_idext");

            long co = getLongColumn(c, "pr_co_id");
            String c_idExt = getStringValue(c, "c_idext");

            String purpose = getStringValue(c, "pr_name");
            String category = getStringValue(c, "pr_cat");
            Calendar apptDate = readCalendar(c, "pr_date");
            Calendar apptDate2 = readCalendar(c, "pr_date2");

            String text1 = getStringValue(c, "pr_text1");
            String text2 = getStringValue(c, "pr_text2");
            String text3 = getStringValue(c, "pr_text3");
            String text4 = getStringValue(c, "pr_text4");
            String text5 = getStringValue(c, "pr_text5");
            String text6 = getStringValue(c, "pr_text6");
            String text7 = getStringValue(c, "pr_text7");
            String text8 = getStringValue(c, "pr_text8");
            String text9 = getStringValue(c, "pr_text9");
            String text10 = getStringValue(c, "pr_text10");
            String text11 = getStringValue(c, "pr_text11");
            String text12 = getStringValue(c, "pr_text12");
            String text13 = getStringValue(c, "pr_text13");
            String text14 = getStringValue(c, "pr_text14");
            String text15 = getStringValue(c, "pr_text15");
            String text16 = getStringValue(c, "pr_text16");
            String text17 = getStringValue(c, "pr_text17");
            String text18 = getStringValue(c, "pr_text18");
            String text19 = getStringValue(c, "pr_text19");
            String text20 = getStringValue(c, "pr_text20");

            long tlocationId = getLongColumn(c, "pr_loc");
            String tlocationName = getStringValue(c, "loc_name");
            String tlocationAddress = getStringValue(c, "loc_address");
            String tlocationEmail = getStringValue(c, "loc_email");
            String tlocationPhone = getStringValue(c, "loc_phone");
            String lIdExt = getStringValue(c, "l_idext");

            String statId = getStringValue(c, "pr_status");
            String statExtId = getStringValue(c, "STATUS_EXTERNAL_ID");
            String statName = getStringValue(c, "st_name");
            String statColor = getStringValue(c, "st_color");
            String statType = getStringValue(c, "st_type");

            String cby = getStringValue(c, "v_cby");
            long cdt = getLongColumn(c, "v_ctime");
            long udt = getLongColumn(c, "v_utime");
            String uby = getStringValue(c, "v_uby");
            boolean isDel = readBoolean(c, "v_isdel");

            long updateTime = getLongColumn(c, "pr_parent");

            //entity items
            long en__id = getLongColumn(c, "pr_entity_id");
            String en_Address = getStringValue(c, "en_address");
            String en_Code = getStringValue(c, "en_code");
            String en_Email = getStringValue(c, "en_email");

            String en_FirstName = getStringValue(c, "en_fname");
            String en_LastName = getStringValue(c, "en_lname");
            String en_Gender = getStringValue(c, "en_gender");
            String en_Age = getStringValue(c, "en_age");

            String en_Picture = getStringValue(c, "en_pic");
            String en_PictureDetail = getStringValue(c, "en_picd");


            Calendar en_Since = readCalendar(c, "en_since");
            Calendar en_DateOfBirth = readCalendar(c, "en_dob");
            String en_Phone1 = getStringValue(c, "en_phone1");
            String en_Phone2 = getStringValue(c, "en_phone2");

            String en_Text1 = getStringValue(c, "en_text1");
            String en_Text2 = getStringValue(c, "en_text2");
            String en_Text3 = getStringValue(c, "en_text3");
            String en_Text4 = getStringValue(c, "en_text4");
            String en_Text5 = getStringValue(c, "en_text5");
            String en_Text6 = getStringValue(c, "en_text6");
            String en_Text7 = getStringValue(c, "en_text7");
            String en_Text8 = getStringValue(c, "en_text8");
            String en_Text9 = getStringValue(c, "en_text9");
            String en_Text10 = getStringValue(c, "en_text10");
            String en_Text11 = getStringValue(c, "en_text11");
            String en_Text12 = getStringValue(c, "en_text12");
            String en_Text13 = getStringValue(c, "en_text13");
            String en_Text14 = getStringValue(c, "en_text14");
            String en_Text15 = getStringValue(c, "en_text15");
            String en_Text16 = getStringValue(c, "en_text16");
            String en_Text17 = getStringValue(c, "en_text17");
            String en_Text18 = getStringValue(c, "en_text18");
            String en_Text19 = getStringValue(c, "en_text19");
            String en_Text20 = getStringValue(c, "en_text20");

            String en_Referral = getStringValue(c, "en_refer");

            getStringValue(c, "ENTITY_CREATEDBY");
            long en_CreatedDate = getLongColumn(c, "ENTITY_DATECREATED");
            long en_LastUpdated = getLongColumn(c, "ENTITY_LASTUPDATED");
            getStringValue(c, "ENTITY_LASTUPDATEDBY");
            String enIdExt = getStringValue(c, "e_idext");

            Customer customerItem = new Customer();
            customerItem.setRemoteId(co);
            customerItem.setId(en__id);
            customerItem.setAddress(en_Address);
            customerItem.setCode(en_Code);
            customerItem.setAge(en_Age);
            customerItem.setIdExt(enIdExt);
            customerItem.setGender(en_Gender);
            customerItem.setDateOfBirth(en_DateOfBirth);

            customerItem.setCtime(en_CreatedDate);
            customerItem.setUtime(en_LastUpdated);
            customerItem.setEmail(en_Email);
            customerItem.setFirstName(en_FirstName);
            customerItem.setLastName(en_LastName);
            customerItem.setPhone1(en_Phone1);
            customerItem.setPhone2(en_Phone2);
            customerItem.setPicture(en_Picture);
            customerItem.storePictureDetail(en_PictureDetail);
            customerItem.setSince(en_Since);
            customerItem.setReferral(en_Referral);

            customerItem.setText1(en_Text1);
            customerItem.setText2(en_Text2);
            customerItem.setText3(en_Text3);
            customerItem.setText4(en_Text4);
            customerItem.setText5(en_Text5);
            customerItem.setText6(en_Text6);
            customerItem.setText7(en_Text7);
            customerItem.setText8(en_Text8);
            customerItem.setText9(en_Text9);
            customerItem.setText10(en_Text10);
            customerItem.setText11(en_Text11);
            customerItem.setText12(en_Text12);
            customerItem.setText13(en_Text13);
            customerItem.setText14(en_Text14);
            customerItem.setText15(en_Text15);
            customerItem.setText16(en_Text16);
            customerItem.setText17(en_Text17);
            customerItem.setText18(en_Text18);
            customerItem.setText19(en_Text19);
            customerItem.setText20(en_Text20);

            ProjectData info = new ProjectData();
            info.setRemoteId(co);

            info.setCoId(c_idExt);

            info.setId(id);
            info.setIdExt(v_IdExt);
            info.setAppointmentDate(apptDate);
            info.setAppointmentDate2(apptDate2);
            info.setStatus(statId);
            info.setText1(text1);
            info.setText2(text2);
            info.setText3(text3);
            info.setText4(text4);
            info.setText5(text5);
            info.setText6(text6);
            info.setText7(text7);
            info.setText8(text8);
            info.setText9(text9);
            info.setText10(text10);
            info.setText11(text11);
            info.setText12(text12);
            info.setText13(text13);
            info.setText14(text14);
            info.setText15(text15);
            info.setText16(text16);
            info.setText17(text17);
            info.setText18(text18);
            info.setText19(text19);
            info.setText20(text20);
            info.setEntity(customerItem);
            //END ENTITY SECTION

            LocationData tlocation;
            // pr_loc of 0 or NULL gives an empty LocationData with an empty idext rather than
            // null, so callers can always call getLocation on the result.
            if (tlocationId > 0) {
                //Location is given
                tlocation = new LocationData(tlocationName, tlocationAddress, tlocationPhone, tlocationEmail);
                tlocation.setId(tlocationId);
            } else {
                //Project without location
                tlocation = new LocationData();
                lIdExt = "";
            }
            tlocation.setIdExt(lIdExt);
            info.setUpdateTime(updateTime);
            info.setPurpose(purpose);
            info.setCategory(category);

            info.setFileDate(statName);
            info.setStatus(statId);

            info.setReserved2(statExtId);
            info.setFileNo(statType);
            info.setReserved1(statColor);
            info.setUtime(udt);
            info.setCtime(cdt);
            info.setCby(cby);
            info.setUby(uby);
            info.setDeleted(isDel);
            info.setLocation(tlocation);

            return info;
        }

        // Absent location texts become "" so callers never see null in them.
        if("location".equals(type)) {
            String locName = getStringValue(c, "loc_name");
            String locAddress = getStringValue(c, "loc_address");
            String locPhone = getStringValue(c, "loc_phone");
            String locEmail = getStringValue(c, "loc_email");
            LocationData l = new LocationData(locName, locAddress, locPhone, locEmail);
            if(locName == null) {
                l.setName("");
            }
            if(locAddress == null) {
                l.setAddress("");
            }
            if(locPhone == null) {
                l.setPhone("");
            }
            if(locEmail == null) {
                l.setEmail("");
            }

            l.setCoId(getStringValue(c, "c_idext"));

            l.setRemoteId(getLongColumn(c, "loc_co"));
            l.setId(getLongColumn(c, "loc__id"));
            l.setIdExt(getStringValue(c, "loc_idext"));
            l.setUtime(getLongColumn(c, "loc_utime"));
            l.setCtime(getLongColumn(c, "loc_ctime"));
            l.setSti(getLongColumn(c, "loc_sti"));
            l.setData(getStringValue(c, "loc_sid"));
            l.setCby(getStringValue(c, "loc_cby"));
            l.setUby(getStringValue(c, "loc_uby"));

            return l;
        }

        if("prefs".equals(type)) {
            long id = getLongColumn(c, "prefs__id");
            String cby = getStringValue(c, "prefs_cby" );
            String uby = getStringValue(c, "prefs_uby" );
            long ctime = getLongColumn(c, "prefs_ctime" );
            long utime = getLongColumn(c, "prefs_utime");
            String idExt = getStringValue(c, "prefs_idext" );
            String sid = getStringValue(c, "prefs_sid" );
            long sti = getLongColumn(c, "prefs_sti" );
            boolean isDel = readBoolean(c, "prefs_isdel");

            long coId = getLongColumn(c, "p_co");
            String coIdExt = getStringValue(c, "co_idext");

            String group = getStringValue(c, "p_group");
            String key = getStringValue(c, "p_key");
            String label = getStringValue(c, "p_label");
            String ref = getStringValue(c, "p_ref");
            String refType = getStringValue(c, "p_reftype");
            String value = getStringValue(c, "p_value");

            PrefsRecord prefs = new PrefsRecord();
            prefs.setId(id);
            prefs.setCby(cby);
            prefs.setUby(uby);
            prefs.setCtime(ctime);
            prefs.setUtime(utime);
            prefs.setSti(sti);
            prefs.setDeleted(isDel);
            prefs.setData(sid);

            prefs.setIdExt(idExt);
            prefs.setRemoteId(coId);
            prefs.setCoId(coIdExt);

            prefs.setGroup(group);
            prefs.setKey2(key);
            prefs.setLabel(label);
            prefs.setRef(ref);
            prefs.setRefType(refType);
            prefs.setValue(value);

            return prefs;
        }

        if("tpl_notes".equals(type)) {
            long id = getLongColumn(c, "tpl__id");
            String cby = getStringValue(c, "tpl_cby" );
            String uby = getStringValue(c, "tpl_uby" );
            long ctime = getLongColumn(c, "tpl_ctime" );
            long utime = getLongColumn(c, "tpl_utime");
            String idExt = getStringValue(c, "tpl_idext" );
            String sid = getStringValue(c, "tpl_sid" );
            long sti = getLongColumn(c, "tpl_sti" );
            boolean isDel = readBoolean(c, "tpl_isdel");

            long coId = getLongColumn(c, "tn_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String category = getStringValue(c, "tn_cat");
            String name = getStringValue(c, "tn_name");
            String text = getStringValue(c, "tn_text");
            String type2 = getStringValue(c, "tn_type");

            TemplateNoteData tn = new TemplateNoteData();
            tn.setId(id);
            tn.setCby(cby);
            tn.setUby(uby);
            tn.setCtime(ctime);
            tn.setUtime(utime);
            tn.setSti(sti);
            tn.setDeleted(isDel);
            tn.setData(sid);

            tn.setIdExt(idExt);
            tn.setRemoteId(coId);
            tn.setCoId(coIdExt);

            tn.setCategory(category);
            tn.setName(name);
            tn.setText(text);
            tn.setType(type2);

            return tn;
        }

        if("item".equals(type)) {
            long id = getLongColumn(c, "i__id");
            String cby = getStringValue(c, "i_cby" );
            String uby = getStringValue(c, "i_uby" );
            long ctime = getLongColumn(c, "i_ctime" );
            long utime = getLongColumn(c, "i_utime");
            String idExt = getStringValue(c, "i_idext" );
            String sid = getStringValue(c, "i_sid" );
            long sti = getLongColumn(c, "i_sti" );
            boolean isDel = readBoolean(c, "i_isdel");
            boolean isInactive = readBoolean(c, "i_isinactive");

            long coId = getLongColumn(c, "i_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String name = getStringValue(c, "i_name");
            String itemCode = getStringValue(c, "i_code");
            String description = getStringValue(c, "i_description");
            double price = readDouble(c, "i_retailprice");
            String pictureBarcode = getStringValue(c, "i_barcode");
            String picUrl = getStringValue(c, "i_picurl");
            boolean flagged = readBoolean(c, "i_flagged");

            Item i = new Item(id, name);

            i.setId(id);
            i.setCby(cby);
            i.setUby(uby);
            i.setCtime(ctime);
            i.setUtime(utime);
            i.setSti(sti);
            i.setDeleted(isDel);
            i.setData(sid);

            i.setIdExt(idExt);
            i.setInactive(isInactive);
            i.setRemoteId(coId);
            i.setCoId(coIdExt);

            i.setDescription(description);
            i.setCode(itemCode);
            i.setRetailPrice(price);
            i.setBarcode(pictureBarcode);
            i.setPicUrl(picUrl);
            i.setFlagged(flagged);

            return i;
        }

        // The entity's idext goes into setEmployeeId and the project's idext into setProjectId;
        // sync matches them with the local ids again through setCompanyColumn.
        if("transactions".equals(type)) {
            long id = getLongColumn(c, "tran__id");
            String cby = getStringValue(c, "tran_cby" );
            String uby = getStringValue(c, "tran_uby" );
            long ctime = getLongColumn(c, "tran_ctime" );
            long utime = getLongColumn(c, "tran_utime");
            String idExt = getStringValue(c, "tran_idext");
            String sid = getStringValue(c, "tran_sid" );
            long sti = getLongColumn(c, "tran_sti" );
            boolean isDel = readBoolean(c, "tran_isdel");
            boolean isInactive = readBoolean(c, "tran_isinactive");

            getLongColumn(c, "tran__id");
            getStringValue(c, "tran_idext");
            long coId = getLongColumn(c, "tran_co_id");
            String coIdExt = getStringValue(c, "c_idext");
            long tranStatus = getLongColumn(c, "tran_status");

            getLongColumn(c, "tran_en_id");
            String entityIdExt = getStringValue(c, "e_idext");

            getLongColumn(c, "tran_proj_id");
            String projectIdExt = getStringValue(c, "p_idext");

            Calendar date = readCalendar(c, "tran_date");
            String tranType = getStringValue(c, "tran_type");
            Calendar tranDueDate = readCalendar(c, "tran_duedate");
            String tranId = getStringValue(c, "tran_id");
            long tranNo = getLongColumn(c, "tran_no");
            double tranAmt = readDouble(c, "tran_amt");
            double tranGross = readDouble(c, "tran_gross");
            double tranCost = readDouble(c, "tran_cost");
            double tranDisc = readDouble(c, "tran_disc");
            long tranDiscType = getLongColumn(c, "tran_disctype");
            double tranShipping = readDouble(c, "tran_shipping");
            boolean tranTaxable = readBoolean(c, "tran_taxable");
            double tranTax1 = readDouble(c, "tran_tax1");
            double tranTax2 = readDouble(c, "tran_tax2");
            double tranTax1Rate = readDouble(c, "tran_tax1rate");
            double tranTax2Rate = readDouble(c, "tran_tax2rate");

            long tranTaxType = getLongColumn(c, "tl_taxtype");

            readBoolean(c, "tran_taxinc");

            double tranApplyDisc = readDouble(c, "tran_applydisc");
            double tranApplyDiscPct = readDouble(c, "tran_applydiscpct");
            boolean tranApplyDiscIsPct = readBoolean(c, "tran_applydisc_ispct");
            boolean tranApplyDiscBeforeTax = readBoolean(c, "tran_applydiscb4tax");

            TransactionData transaction = new TransactionData();
            transaction.setId(id);
            transaction.setCby(cby);
            transaction.setUby(uby);
            transaction.setCtime(ctime);
            transaction.setUtime(utime);
            transaction.setSti(sti);
            transaction.setDeleted(isDel);
            transaction.setData(sid);

            transaction.setIdExt(idExt);
            transaction.setInactive(isInactive);

            transaction.setStatus(tranStatus);
            transaction.setCoId(coIdExt);
            transaction.setEmployeeId(entityIdExt);
            transaction.setProjectId(projectIdExt);
            transaction.setRemoteId(coId);

            transaction.setDate(date);
            transaction.setType(tranType);
            transaction.setDueDate(tranDueDate);
            transaction.setTransactionId(tranId);
            transaction.setTransactionNo(tranNo);
            transaction.setAmount(tranAmt);
            transaction.setGross(tranGross);
            transaction.setCost(tranCost);
            transaction.setShipping(tranShipping);
            transaction.setTax1(tranTax1);
            transaction.setTax2(tranTax2);
            transaction.setTax1Rate(tranTax1Rate);
            transaction.setTax2Rate(tranTax2Rate);
            transaction.setTaxType(tranTaxType);
            transaction.setTaxable(tranTaxable);
            transaction.setDiscount(tranDisc);
            transaction.setDiscountType(tranDiscType);

            // With the percentage flag set only setApplyDiscountIsPct(true) is called; otherwise
            // only the amount is set and the flag stays at its default.
            if(tranApplyDiscIsPct) {
                transaction.setApplyDiscountIsPct(tranApplyDiscIsPct);
            } else {
                transaction.setApplyDiscount(tranApplyDisc);
            }
            transaction.setApplyDiscountBeforeTax(tranApplyDiscBeforeTax);
            transaction.setApplyDiscountPct(tranApplyDiscPct);

            return transaction;
        }

        // Reads the tl_ aliases of tranlineColumns; getTransactionLinesJson turns the result into
        // JSON.
        if("tranline".equals(type)) {
            long id = getLongColumn(c, "tl__id");
            String tlIdExt = getStringValue(c, "tl_idext");
            String tlCBY = getStringValue(c, "tl_cby");
            String tlUBY = getStringValue(c, "tl_uby");
            long tlCDT = getLongColumn(c, "tl_ctime");
            long tlUDT = getLongColumn(c, "tl_utime");
            boolean tlDel = readBoolean(c, "tl_isdel");
            boolean tlInactive = readBoolean(c, "tl_isinactive");
            String tlTitle = getStringValue(c, "tl_title");
            String tlDesc = getStringValue(c, "tl_description");
            double tlQty = readDouble(c, "tl_qty");
            double tlRate = readDouble(c, "tl_rate");
            double tlAmount = readDouble(c, "tl_amount");
            double tlGross = readDouble(c, "tl_grossamt");
            double tlCost = readDouble(c, "tl_cost");
            boolean tlTaxable = readBoolean(c, "tl_taxable");
            double tlTax1 = readDouble(c, "tl_tax1");
            double tlTax2 = readDouble(c, "tl_tax2");
            double tlTax1Rate = readDouble(c, "tl_tax1rate");
            readDouble(c, "tl_tax2rate");
            double tlDisc = readDouble(c, "tl_disc");
            boolean tlDiscIsPct = readBoolean(c, "tl_discispct");
            double tlDiscRate = readDouble(c, "tl_discrate");
            long tlNo = getLongColumn(c, "tl_no");

            LineData tranLine = new LineData();
            tranLine.setCreatedBy(tlCBY);
            tranLine.setUpdatedBy(tlUBY);
            tranLine.setCreatedTime(tlCDT);
            tranLine.setUpdatedTime(tlUDT);
            tranLine.setDeleted(tlDel);
            tranLine.setInactive(tlInactive);

            tranLine.setId(id);
            tranLine.setIdExt(tlIdExt);
            tranLine.setLineNo(tlNo);

            tranLine.setTitle(tlTitle);
            tranLine.setDescription(tlDesc);
            tranLine.setQty(tlQty);
            tranLine.setRate(tlRate);
            tranLine.setAmount(tlAmount);
            tranLine.setGrossAmt(tlGross);
            tranLine.setCost(tlCost);
            tranLine.setTaxable(tlTaxable);
            tranLine.setTax1(tlTax1);
            tranLine.setTax2(tlTax2);
            tranLine.setTax1Rate(tlTax1Rate);
            tranLine.setDisc(tlDisc);
            tranLine.setDiscIsPct(tlDiscIsPct);
            tranLine.setDiscRate(tlDiscRate);


            return tranLine;
        }

        // Reads the accttrans_ aliases of entityColumnsForPayments; entity and transaction are
        // stored as their external ids.
        if("payment".equals(type)) {
            long id = getLongColumn(c, "accttrans__id");
            String cby = getStringValue(c, "accttrans_cby" );
            String uby = getStringValue(c, "accttrans_uby" );
            long ctime = getLongColumn(c, "accttrans_ctime" );
            long utime = getLongColumn(c, "accttrans_utime");
            String idExt = getStringValue(c, "accttrans_idext" );
            String sid = getStringValue(c, "accttrans_sid" );
            long sti = getLongColumn(c, "accttrans_sti" );
            boolean isDel = readBoolean(c, "accttrans_isdel");
            boolean isInactive = readBoolean(c, "accttrans_isinactive");

            long coId = getLongColumn(c, "pay_co");
            String coIdExt = getStringValue(c, "c_idext");

            String entityIdExt = getStringValue(c, "e_idext");
            String transIdExt = getStringValue(c, "t_idext");

            String type2 = getStringValue(c, "pay_type");
            double amount = readDouble(c, "pay_amt");
            Calendar date2 = readCalendar(c, "pay_date");
            String memo = getStringValue(c, "pay_memo");
            String tranId = getStringValue(c, "pay_tranid");
            long tranNo = getLongColumn(c, "pay_tranno");
            String method = getStringValue(c, "pay_method");

            PaymentData pd = new PaymentData();
            pd.setId(id);
            pd.setCby(cby);
            pd.setUby(uby);
            pd.setCtime(ctime);
            pd.setUtime(utime);
            pd.setSti(sti);
            pd.setDeleted(isDel);
            pd.setData(sid);

            pd.setIdExt(idExt);
            pd.setInactive(isInactive);

            pd.setCoId(coIdExt);
            pd.setEntity(entityIdExt);
            pd.setTransaction(transIdExt);
            pd.setRemoteId(coId);


            pd.setAmount(amount);
            pd.setDate(date2);
            pd.setMemo(memo);
            pd.setMethod(method);
            pd.setTranId(tranId);
            pd.setTranNo(tranNo);
            pd.setType(type2);


            return pd;
        }

        if("tpl_print".equals(type)) {
            long id = getLongColumn(c, "tpp__id");
            String cby = getStringValue(c, "tpp_cby" );
            String uby = getStringValue(c, "tpp_uby" );
            long ctime = getLongColumn(c, "tpp_ctime" );
            long utime = getLongColumn(c, "tpp_utime");
            String idExt = getStringValue(c, "tpp_idext" );
            String sid = getStringValue(c, "tpp_sid" );
            long sti = getLongColumn(c, "tpp_sti" );
            boolean isDel = readBoolean(c, "tpp_isdel");

            long coId = getLongColumn(c, "tp_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String name = getStringValue(c, "tp_name");
            String text = getStringValue(c, "tp_text");
            String type2 = getStringValue(c, "tp_type");

            TemplatePrintData pd = new TemplatePrintData();
            pd.setId(id);
            pd.setCby(cby);
            pd.setUby(uby);
            pd.setCtime(ctime);
            pd.setUtime(utime);
            pd.setSti(sti);
            pd.setDeleted(isDel);
            pd.setData(sid);

            pd.setIdExt(idExt);

            pd.setRemoteId(coId);
            pd.setCoId(coIdExt);

            pd.setName(name);
            pd.setText(text);
            pd.setType(type2);

            return pd;
        }

        // att_date and att_type are read as numbers; att_bid, att_refid, att_reftype and
        // att_reftag are kept as text.
        if("attachment".equals(type)) {
            long id = getLongColumn(c, "att__id");
            String cby = getStringValue(c, "att_cby" );
            String uby = getStringValue(c, "att_uby" );
            long ctime = getLongColumn(c, "att_ctime" );
            long utime = getLongColumn(c, "att_utime");
            String idExt = getStringValue(c, "att_idext" );
            String sid = getStringValue(c, "att_sid" );
            long sti = getLongColumn(c, "att_sti" );
            boolean isDel = readBoolean(c, "att_isdel");
            boolean isInactive = readBoolean(c, "att_isinactive");
            boolean pub = readBoolean(c, "att_pub");

            long coId = getLongColumn(c, "att_co_id");
            String coIdExt = getStringValue(c, "c_idext");

            long date = getLongColumn(c, "att_date");
            String title = getStringValue(c, "att_title");
            String desc = getStringValue(c, "att_desc");
            String text = getStringValue(c, "att_text");
            String path = getStringValue(c, "att_path");
            long type2 = getLongColumn(c, "att_type");

            String bid = getStringValue(c, "att_bid");

            String refId = getStringValue(c, "att_refid");
            String refType = getStringValue(c, "att_reftype");
            String refTag = getStringValue(c, "att_reftag");
            String cat = getStringValue(c, "att_cat");
            String fileId = getStringValue(c, "att_file_id");

            Attachment p = new Attachment();
            p.setId(id);
            p.setCby(cby);
            p.setUby(uby);
            p.setCtime(ctime);
            p.setUtime(utime);
            p.setSti(sti);
            p.setDeleted(isDel);
            p.setData(sid);

            p.setIdExt(idExt);
            p.setInactive(isInactive);

            p.setPub(pub);

            p.setCoId(coIdExt);
            p.setRemoteId(coId);

            p.setDate(date);
            p.setTitle(title);
            p.setDesc(desc);
            p.setText(text);

            p.setBid(bid);
            p.setPath(path);
            p.setType(type2);
            p.setFileId(fileId);

            p.setRefId(refId);
            p.setRefType(refType);
            p.setRefTag(refTag);
            p.setCategory(cat);

            return p;
        }

        return null;
    }

    // Reads the columns listed by AttachmentCursorMapper and maps them with its fromCursor; null
    // when the id matches no row.
    public AttachmentData getAttachment(long attachId) {
        AttachmentData retval = null;
        Cursor c = getDatabase().query("attachment", AttachmentCursorMapper.allColumns, "_id=" + attachId, null, null, null, null);
        if (c.moveToFirst()) {
            retval = AttachmentCursorMapper.fromCursor(c);
        }
        c.close();
        return retval;
    }

    // Distinct non-blank attachment categories of the company in ascending order; the GROUP BY
    // yields one row per value.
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

    // Distinct note categories of the company, optionally of one type. orderBy "category" sorts by
    // name in orderDir, null sorts by tn_seq_no descending and then by name, and other values
    // leave the order unset. A blank category is reported as "Default".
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
                if (AppUtils.isBlank(noteCategory)) {
                    noteCategory = "Default";
                }
                retval.add(noteCategory);
            }
        }
        cursor.close();
        return retval;
    }

    // Clears the entity's picture column and then deletes the picture file under the app root
    // directory when it exists. The result is that of the column update; an entity that does not
    // exist gives false.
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

    // Writes the value, or NULL for a null value, into the column named by record.getTableName()
    // of the table named by record.getKind(), on the row with the record's id.
    public void updateColumn(DataRecord record, String value) {
        ContentValues values = new ContentValues();
        if (value == null) {
            values.putNull(record.getTableName());
        } else {
            values.put(record.getTableName(), value);
        }
        getDatabase().update(record.getKind(), values, "_id=" + record.getId(), null);
    }

    // Counts the company's attachments per category for one att_bid, optionally narrowed by
    // reference id and type. A blank category is shown under the title_uncategorised string.
    // Categories listed in the company's "ac" setting but not found get a count of 0; e.g. rows
    // X(3) and blank(2) with setting ["X","Y"] give X 3, uncategorised 2 and Y 0, then sorted.
    public ArrayList<SortItem> getAttachmentCategoryCounts(Company company, String refType, String refId, String bt) {
        ArrayList<SortItem> retval = new ArrayList<>();
        String[] projection = new String[]{"att_cat", "count(_id) as count"};
        ArrayList<String> whereArgs = new ArrayList<>();
        String whereClause = "att_co_id=" + company.getId() + " AND att_bid=? ";
        whereArgs.add(String.valueOf(bt));
        if (!TextUtils.isEmpty(refId)) {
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
                    category = getContext().getString(R.string.title_uncategorised);
                }
                int count = getIntColumn(cursor, "count");
                SortItem item = new SortItem(category, count);
                retval.add(item);
                catMap.put(category, category);
            }
        }
        cursor.close();
        try {
            // A setting that is not a valid JSON array is printed and skipped; the counted
            // categories are still returned.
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
     * Builds a Customer for each entity under the given parent entity, in cursor order.
     */
    public ArrayList<Customer> getEntities(long parentId) {
        ArrayList<Customer> retval = new ArrayList<>();

        // Only a subset of the columns is copied, and isinactive is turned into the active flag.
        Cursor cursor = getEntitiesByParent(parentId);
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
                Calendar dob = readCalendar(cursor, "en_dob");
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
                customer.setActive(!isInactive);
                retval.add(customer);
            }
        }
        cursor.close();
        return retval;
    }

    // Removes or flags one line and then recomputes the parent's totals and status, in one
    // database transaction. When the line is not found or nothing was affected, the transaction
    // ends without commit and false is returned.
    public boolean deleteTranline(long id, String currencySymbol, Company company) {
        boolean retval = false;
        try {
            getDatabase().beginTransaction();
            long masterId = -1;
            Cursor cursorFind = getTranline(id);
            boolean canDelete = cursorFind.moveToFirst();
            if (canDelete) {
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
                refreshTransactionStatus(company, masterId, null);

                getDatabase().setTransactionSuccessful();

                AppPrefs.setPurchased(getContext(), true);
            }
        } finally {
            getDatabase().endTransaction();
        }
        return retval;
    }

    // Inserts an entity. A name part present rebuilds en_name, the email list is normalized as in
    // updateEntity, en_since defaults to now, and a new idext is generated. Returns the row id, or
    // -1 when the insert fails.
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

    // Attachments for one att_bid, newest utime first. A null category means any category, while
    // an empty one matches only empty categories; an empty refId or refType is not used as a
    // condition.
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
        cursor.close();
        return retval;
    }

    // Renames a category across all of the company's attachments; true when any row changed.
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

    // Creates an invoice for the project's entity, dated and due now, plus its first line, in one
    // database transaction. personId is passed as the line's item id, trantype as its title and
    // title as its description. When the header or the line insert fails, 0 is returned without a
    // commit, so the header is rolled back too.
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
            // No _id is present, so prepareTransaction takes the create path: it numbers the
            // invoice and replaces tran_taxable and tran_taxinc with the current company's
            // settings.
            prepareTransaction(values);
            retval = getDatabase().insert("transactions", null, values);

            AppPrefs.setPurchased(getContext(), true);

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

    // The company's locations ordered by name.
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

    // All contacts of the company in the given order, with no text, location, parent, child or
    // active filter.
    public Cursor queryFiltered(Company company, SortOrder sortOrder) {
        return queryContacts(company, null, null, null, null, null, sortOrder);
    }

    // Moves the project to the company's first type-1 status with a new date; updateProject clears
    // pr_date2 when the status type changes to 1.
    public boolean updateProjectStatus(long companyId, long projectId, Calendar occured) {
        long statusId = getStatusId(companyId, 1);
        ContentValues values = new ContentValues();
        values.put("_id", projectId);
        values.put("pr_date", AppUtils.formatDateTimeSql(occured.getTime()));
        values.put("pr_co_id", companyId);
        values.put("pr_status", statusId);
        return updateProject(values);
    }

    // The default company is the most recently updated row with co_isdefault 1; with none, an
    // empty Company for id 0 comes back.
    public Company getCurrentCompany() {
        return getCompany(getDefaultCompanyId());
    }

    // showCompanAsPerson is passed in the onlyActive slot, so true restricts the result to active
    // contacts.
    public Cursor queryWithListFilter(Company company, String pattern,
                                      ContactFilter contactFilter,
                                      SortOrder listOrder, boolean showCompanAsPerson) {
        return queryContacts(company, pattern, contactFilter, null, null, showCompanAsPerson, listOrder);
    }

    // Drops the fourteen listed tables and has the helper run onCreate again; a table that does
    // not exist makes DROP TABLE throw. A hard reset also recreates company from
    // DbSchema.companyTableSql and then deletes all rows of each sync table, including any
    // onCreate put there.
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
        if (hardReset) {
            db.execSQL("DROP TABLE company");
            db.execSQL(DbSchema.companyTableSql);

            for (String tableName : SyncTables.TABLES) {
                db.execSQL("DELETE FROM " + tableName);
            }
        }
    }

    // Inserts an item and, in the same database transaction, links every free-text line of the
    // company whose title equals the item name: lines titled Consult with tl_item 0 get the new
    // item's id. Returns the new row id.
    public long insertItem(Company company, ContentValues values) {
        long id;
        try {
            getDatabase().beginTransaction();
            this.normalizeValues(values);

            String itemTitle = values.getAsString("i_name");
            values.put("idext", AppUtils.generateCode("item"));
            id = getDatabase().insert("item", null, values);
            AppPrefs.setPurchased(getContext(), true);

            // Update tranlines in transactions with null or blank items
            values.clear();
            values.put("tl_item", id);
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

    // Always loads the company's prefs along with the row.
    public Company getCompany(long companyId) {
        return loadCompany(companyId, true);
    }



    // Contacts of the company with their parent's fields under PARENT aliases and sort keys;
    // company tabs from TabEntry.getCustomerTabs add their columns. DISTINCT collapses the repeats
    // caused by the project and location joins. A null isParent or isChild adds no condition, and
    // only a true onlyActive filters.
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
        columns.add(" (case when e.en_parent<>'' then (pe.en_fname || ' ' || pe.en_lname) else (e.en_fname || ' ' || e.en_lname) end)  as parentsort_first,  (case when e.en_parent is null then ('1'||e.en_fname || ' ' || e.en_lname) else (e.en_fname || ' ' || e.en_lname) end) as childsort_first,  (case when e.en_parent<>'' then (pe.en_lname || ' ' || pe.en_fname) else (e.en_lname || ' ' || e.en_fname) end)  as parentsort_last,  (case when e.en_parent is null then ('1'||e.en_lname || ' ' || e.en_fname) else (e.en_lname || ' ' || e.en_fname) end) as childsort_last ");

        for (TabEntry customerTab : TabEntry.getCustomerTabs(company)) {
            columns.add("e." + customerTab.getId());
        }


        String where = " AND e.isdel<>1";
        List<String> selectArgs = new ArrayList();
        // A text filter is matched as a substring against twelve columns, including the parent's
        // names, so the same pattern is bound twelve times.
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

        // An "id=" filter replaces the whole condition text built so far with a single id match.
        // Because this runs after the parent, child and active conditions, it replaces them as
        // well as the text and isdel conditions.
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

        if (locationFilter != null && "location".equals(locationFilter.getType())) {
            where += " AND pr.pr_loc in (?)";
            selectArgs.add(locationFilter.getValue());
        }

        // A parent sorts as its own name followed by "1" and its name, a child as the parent's
        // name followed by its own. For "Ann Lee" and her child "Bob Lee" the keys are "ann
        // lee1ann lee" and "ann leebob lee"; "1" sorts before letters, so each parent comes right
        // before its children.
        String sort = "lower(parentsort_first || childsort_first)";
        if (sortOrder != null && "en_lname".equals(sortOrder.column)) {
            sort = "lower(parentsort_last || childsort_last)";
        } else if (sortOrder != null) {
            sort = "lower(e." + sortOrder.column + ")";
        }
        return getDatabase().query("entity e "
                        + " LEFT OUTER JOIN entity pe on pe._id = e.en_parent"
                        + " LEFT OUTER JOIN project pr on pr.pr_entity_id = e._id"
                        + " LEFT OUTER JOIN location l on l._id = pr.pr_loc"
                , columns.toArray(new String[0]), "e.en_co_id=" + company.getId() + where, selectArgs.toArray(new String[0]), null, null,
                sort + (sortOrder != null ? " " + sortOrder.direction : " "));
    }


    // Inserts a payment of type "payment" with a formatted amount, a new idext and isdel 0, then
    // recomputes the transaction's status, all in one database transaction.
    // preparePaymentForCompany fills in the entity and a new number. Returns the new row id.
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
            preparePaymentForCompany(coId, data);
            id = getDatabase().insert("payment", null, data);
            AppPrefs.setPurchased(getContext(), true);

            refreshTransactionStatus(company, tranId, null);

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return id;
    }


    // Returns an empty Company when the id matches no row; prefs are then looked up with that
    // empty company's id.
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

    // Closes the handle, copies the file over the current database file and replaces the
    // singleton. getDatabase always goes through the static instance, so code still holding the
    // old object is served by the new one. A null file returns false without closing anything.
    public boolean restoreFromFile(File file) {

        if (file == null) {
            return false;
        }

        instance.close();
        boolean result = AppUtils.copyFile(file, getDatabaseFile());
        instance = null;
        instance = getInstance(context);
        return result;
    }

    // Inserts a note template with audit columns and a generated idext; returns the row id.
    public long insertTemplateNote(ContentValues data) {
        putAuditInfoWithExternalId(data, "tpl_notes");
        long id = getDatabase().insert("tpl_notes", null, data);
        AppPrefs.setPurchased(getContext(), true);
        return id;
    }

    // The company's columns in the names companyFromCursor reads; the cursor is not positioned and
    // the caller closes it.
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

    public SQLiteDatabase getDatabase() {
        // Every query goes through the static instance's openDatabase, so a closed handle is
        // reopened before use.
        return instance.openDatabase();
    }

    // Inserts an attachment when the values have no _id, otherwise updates that row and returns
    // its id. A blank att_reftag is stored as NULL, and a missing att_date becomes the current
    // time in milliseconds.
    public long saveAttachment(ContentValues data) {
        String id = data.getAsString("_id");
        putAuditInfoWithExternalId(data, "attachment");

        if (data.containsKey("att_reftag") && AppUtils.isBlank(data.getAsString("att_reftag"))) {
            data.putNull("att_reftag");
        }

        if (!data.containsKey("att_date")) {
            data.put("att_date", System.currentTimeMillis());
        }
        long rowId;
        if (AppUtils.isBlank(id)) {
            rowId = getDatabase().insert("attachment", null, data);
        } else {
            getDatabase().update("attachment", data, "_id=" + id, null);
            rowId = new Long(id);
        }
        AppPrefs.setPurchased(getContext(), true);
        return rowId;
    }

    public long getDefaultCompanyId() {
        long coId = 0;
        // Ordering by utime descending picks the most recently updated default company when
        // several are flagged; 0 when none is.
        Cursor coscur = getDatabase().query("company", new String[]{"_id"}, "co_isdefault=1", null, null, null, "utime desc");
        if (coscur.moveToFirst()) {
            coId = getLongColumn(coscur, "_id");
        }
        coscur.close();
        return coId;
    }

    public File getDatabaseFile() {
        // Null until openDatabase has run once.
        return database != null ? new File(database.getPath()) : null;
    }

    public long saveLocation(ContentValues data) {
        String id = data.getAsString("_id");
        putAuditInfoWithExternalId(data, "location");
        // A new location returns its row id; an existing one returns the number of rows updated,
        // not its id.
        long rowId = AppUtils.isBlank(id) ? getDatabase().insert("location", null,
                data) : getDatabase().update("location", data, "_id=" + id, null);
        AppPrefs.setPurchased(getContext(), true);
        return rowId;
    }

    public long findEntityId(long coId, long contactId) {
        // Local entity id for a company and en_contactid pair, or 0 when none matches.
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
        // isNew is true for a positive templateId, and that case updates the existing template;
        // any other id inserts a new one. tn_type is always written as an empty string.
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
            noError = rowId > 0;
        }
        return noError;
    }
}
