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

@SuppressWarnings("unused")
public class AppDatabase implements Serializable {
	private static final long serialVersionUID = 1L;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private Context context;
	private static AppDatabase instance;
	private AtomicInteger counter;


	private AppDatabase(Context context) {
		this.context = context;

		PreferenceManager.getDefaultSharedPreferences(context);
	}

	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] entityColumns() {
		// Shared column names are aliased with the en_ prefix so the entity's _id, idext and audit
		// fields stay distinct from the joined company's. The query must alias the tables as en
		// and co.
		return new String[]{"en_co_id", "en_fname", "en_lname", "en_name", "en_email", "en_age", "en_refer", "en_gender", "en_dob", "en_since", "en_phone1", "en_phone2", "en_phone3", "en_pic", "en_picd", "en_text1", "en_text2", "en_text3", "en_text4", "en_text5", "en_text6", "en_text7", "en_text8", "en_text9", "en_text10", "en_text11", "en_text12", "en_text13", "en_text14", "en_text15", "en_text16", "en_text17", "en_text18", "en_text19", "en_text20", "en_address", "en_code", "en_parent", "co.idext as co_idext"
				, "en.isdel as en_isdel", "en.isinactive as en_isinactive", "en._id as en__id", "en.sid as en_sid", "en.idext as en_idext", "en.sti as en_sti", "en.ctime as en_ctime", "en.cby as en_cby", "en.utime as en_utime", "en.uby as en_uby"};
	}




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
		company.setCtime(getLongColumn(cursor, "utime"));
		company.setSti(getLongColumn(cursor, "ctime"));
		company.setSti(getLongColumn(cursor, "sti"));
		return company;

	}

	@SuppressWarnings("SpellCheckingInspection")
	private void loadCompanyPrefs(Company company) {
		// Only rows whose p_ref equals the company id as quoted text and whose p_reftype is
		// 'company' are loaded.
		Cursor cursor = getDatabase().query("prefs", new String[]{"p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype"}, "p_co=" + company.getId() + " and p_group=" + Defaults.value + " and p_ref='" + company.getId() + "' and p_reftype='company' ", null, null, null, null);
		if (cursor.moveToFirst()) {
			Map<String, String> settings = company.getSettings();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// If a key appears twice, the later row overwrites the earlier value in the
				// settings map.
				settings.put(getStringValue(cursor, "p_key"), getStringValue(cursor, "p_value"));
			}
		}
		cursor.close();
	}

	/**
	 * The first Context passed is kept for the life of the singleton. Contexts passed in later
	 * calls are ignored.
	 */
	public synchronized static AppDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppDatabase(context);
			instance.helper = DatabaseHelper.getHelper(context);
			instance.counter = new AtomicInteger();
		}
		return instance;
	}

	private void updateTransactionStatus(Company company, double transactionAmount, long tranId) {
		double balanceAmount = getBalance(company, tranId);
		double totalAmount = Double.valueOf(AppUtils.formatRounded2(transactionAmount));
		// status code is picked from the remaining balance against the total
		long statusId;
		// For example, with a total of 100, a balance of 0 or less picks code 10, a balance of 40
		// picks 9, and a balance of 100 or more picks 8.
		if (balanceAmount <= 0) {
			statusId = getStatusId(company.getId(), 10);
		} else if (balanceAmount > 0 && balanceAmount < totalAmount) {
			statusId = getStatusId(company.getId(), 9);
		} else {
			statusId = getStatusId(company.getId(), 8);
		}
        ContentValues cv = new ContentValues();
        // _id is set before putAuditInfo so the row counts as existing. It then only gets uby and
        // utime, and its cby and ctime stay untouched.
        cv.put("_id", tranId);
		cv.put("tran_status", statusId);
		putAuditInfo(cv);
		int count = getDatabase().update("transactions", cv, "_id=" + tranId, null);
		// The purchased flag is only set when the update changed at least one row.
		if (count > 0) AppPrefs.setPurchased(getContext(), true);
	}

	/**
	 * A null cursor yields 0 rather than an exception.
	 */
	public static int getIntColumn(Cursor cursor, String columnName) {
		if (cursor != null) {
			return cursor.getInt(cursor.getColumnIndex(columnName));
		}
		return 0;
	}

	private void putLineValues(ContentValues cv, Measurements trLine) {
		cv.put("tl_rate", trLine.rate);
		cv.put("tl_qty", trLine.qty);
		cv.put("tl_amount", AppUtils.formatAmount8(trLine.amount));
		cv.put("tl_grossamt", AppUtils.formatAmount8(trLine.grossAmount));
		// Non-taxable lines store "0" for both taxes and both rates, whatever the measurements
		// hold.
		cv.put("tl_tax1", trLine.taxable ? AppUtils.formatAmount8(trLine.tax1) : "0");
		cv.put("tl_tax2", trLine.taxable ? AppUtils.formatAmount8(trLine.tax2) : "0");
		cv.put("tl_disc", AppUtils.formatAmount8(trLine.discount));
		cv.put("tl_cost", trLine.cost);
		cv.put("tl_taxable", trLine.taxable);
		cv.put("tl_tax1rate", trLine.taxable ? AppUtils.formatAmount8(trLine.tax1Rate) : "0");
		cv.put("tl_tax2rate", trLine.taxable ? AppUtils.formatAmount8(trLine.tax2Rate) : "0");
		// tl_discrate is only written for percent discounts. Otherwise the key is absent, so an
		// update leaves the stored rate as it was.
		if (trLine.discountIsPercent) {
			cv.put("tl_discrate", trLine.discountRate);
		}
		int discIsPct = trLine.discountIsPercent ? 1 : 0;
		AppUtils.booleanToInt(discIsPct != 0);
		cv.put("tl_discispct", discIsPct);
	}


	private Item findItemByIdext(String idext) {
		// A null idext returns null without querying. Non-null values are bound as arguments, not
		// concatenated.
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			// The left join still finds items that have no company row; co_idext is then null.
			cursor = getDatabase().query("item i LEFT OUTER JOIN company co on i.i_co_id=co._id", itemColumns(), "i.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (Item) mapCursor("item", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}



	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] itemColumns() {
		return new String[]{"i_co_id", "i_name", "i_code", "i_description", "i_retailprice", "i_barcode", "i_picurl", "i_flagged", "co.idext as co_idext"
				, "i.isdel as i_isdel", "i.isinactive as i_isinactive", "i._id as i__id", "i.sid as i_sid", "i.idext as i_idext", "i.sti as i_sti", "i.ctime as i_ctime", "i.cby as i_cby", "i.utime as i_utime", "i.uby as i_uby"};
	}


	private void putPaymentIds(ContentValues cv, boolean useId, long tranId) {
		long maxTranNo = 0;
		String tranId1;
		// Payment numbering shares the same instance lock as transaction numbering. Here the
		// prefix and the number are joined with a single space.
		synchronized (this) {
			if (!useId) maxTranNo = getMaxPaymentTranNo(tranId);
			String prefix = AppUtils.getDocumentPrefix(getContext(), "payment");
			tranId1 = prefix + " " + maxTranNo;
		}
		cv.put("pay_tranid", tranId1);
		cv.put("pay_tranno", maxTranNo);
	}

	private void putAuditInfo(ContentValues cv) {
		putAuditInfoWithExternalId(cv, null);
	}


	private LocationData findLocationByIdext(String idext) {
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			// The inner join with company hides locations whose company row is missing.
			cursor = getDatabase().query("location loc  inner join company c on c._id = loc.loc_co", locationColumns(), "loc.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (LocationData) mapCursor("location", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private void putAuditInfoWithExternalId(ContentValues cv, String table) {
		putAuditColumns(cv, table, true);
	}

	// Stamps creator/updater and times; new rows (no _id) also get created-by fields and an idext
	private void putAuditColumns(ContentValues cv, String table, boolean flag) {
		String rowId = cv.getAsString("_id");
		long now = System.currentTimeMillis();
		String user = AppUtils.getCurrentUser(getContext());
		if (AppUtils.isBlank(rowId)) {
			cv.put("cby", user);
			cv.put("ctime", now);
			// putAuditInfo passes a null table, so rows stamped through it never get a generated
			// idext. An idext the caller already put is never replaced.
			if (table != null && !cv.containsKey("idext")) {
				cv.put("idext", AppUtils.newExternalId(table));
			}
		}
		cv.put("uby", user);
		cv.put("utime", now);
	}

	private JSONArray getTransactionLinesJson(long tranId) {
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			String where = "tl.tl_parent=" + tranId;
			cursor = getDatabase().query("tranline tl ", tranLineColumns(), where, null, null, null, null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					LineData line = (LineData) mapCursor("tranline", cursor);
					// Rows that mapCursor cannot map to a line are skipped rather than added as
					// null.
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
			// Numbering runs under the instance lock, so two saves of the same type cannot read
			// the same maximum. With useId the number is always 1. Otherwise a maximum of 41 gives
			// 42, and the text is the type's prefix followed directly by 42 with no space.
			tranNo = (!useId ? getMaxTranNo(tranType, tranId) : 0L) + 1L;
			tranIdText = AppUtils.getDocumentPrefix(getContext(), tranType) + tranNo;
		}
		cv.put("tran_id", tranIdText);
		cv.put("tran_no", tranNo);
	}

	// Sums the transaction's lines and stores the rounded totals on the transaction
	private void recalculateTransactionTotals(Company company, long tranId, boolean refresh, boolean roundFlag, int roundParam, boolean taxInclusive) {
		int scale = company.getDecimalDigits();
		getRoundingMode(roundFlag, roundParam);
		BigDecimal zero = BigDecimal.ZERO;
		BigDecimal hundred = new BigDecimal(100);
		BigDecimal gross = zero;
		BigDecimal tax1 = zero;
		BigDecimal tax2 = zero;
		BigDecimal cost = zero;
		BigDecimal discount = zero;
		Cursor cur = getTransactionLinesCursor(tranId);
		if (cur.moveToFirst()) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				// new BigDecimal(double) keeps the double's exact binary value, so sums can carry
				// long fractions until setScale rounds them.
				BigDecimal lineTax1 = new BigDecimal(getDoubleValue(cur, "tl_tax1"));
				BigDecimal lineTax2 = new BigDecimal(getDoubleValue(cur, "tl_tax2"));
				BigDecimal lineCost = new BigDecimal(getDoubleValue(cur, "tl_cost"));
				BigDecimal lineDisc = new BigDecimal(getDoubleValue(cur, "tl_disc"));
				BigDecimal lineAmount = new BigDecimal(getDoubleValue(cur, "tl_amount"));
				BigDecimal lineGross = new BigDecimal(getDoubleValue(cur, "tl_grossamt"));
				BigDecimal lineTax1Rate = new BigDecimal(getDoubleValue(cur, "tl_tax1rate"));
				BigDecimal lineTax2Rate = new BigDecimal(getDoubleValue(cur, "tl_tax2rate"));
				gross = gross.add(lineGross);
				tax1 = tax1.add(lineTax1);
				tax2 = tax2.add(lineTax2);
				cost = cost.add(lineCost);
				discount = discount.add(lineDisc);
			}
		}
		cur.close();
		// Totals are rounded HALF_EVEN to the company's decimal digits. With 2 digits, 10.125
		// becomes 10.12 and 10.135 becomes 10.14.
		BigDecimal grossTotal = gross.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal discTotal = discount.setScale(scale, RoundingMode.HALF_EVEN);
		// Shipping is always zero here, but it is still written so tran_shipping is reset on every
		// recalculation.
		BigDecimal shipping = zero.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal tax1Total = tax1.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal tax2Total = tax2.setScale(scale, RoundingMode.HALF_EVEN);
		BigDecimal amount;
		// When gross minus discount is zero, both taxes are forced to zero and left out of the
		// amount. Otherwise tax is added only when prices are not tax-inclusive. For example,
		// gross 100, discount 10 and tax1 5 give 95 when exclusive and 90 when inclusive.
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
		ContentValues cv = new ContentValues();
		cv.put("_id", tranId);
		cv.put("tran_amt", amount.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_gross", grossTotal.toString());
		cv.put("tran_disc", discTotal.toString());
		cv.put("tran_tax1", tax1Total.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_tax2", tax2Total.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_cost", cost.setScale(scale, RoundingMode.HALF_EVEN).toString());
		cv.put("tran_shipping", shipping.toString());
		updateTransaction(cv);
	}

	@NonNull
	@SuppressWarnings("SpellCheckingInspection")
	private String[] locationColumns() {
		return new String[]{"loc_co", "loc_name", "loc_address", "loc_phone", "loc_email", "c.idext as c_idext", "loc.isdel as loc_isdel", "loc.isinactive as loc_isinactive", "loc._id as loc__id", "loc.sid as loc_sid", "loc.idext as loc_idext", "loc.sti as loc_sti", "loc.cby as loc_cby", "loc.ctime as loc_ctime", "loc.utime as loc_utime", "loc.uby as loc_uby"};
	}

	private int deleteById(String table, long id) {
		return deleteOrMarkDeleted(table, "_id=" + id);
	}


	/**
	 * A null cursor yields 0 rather than an exception.
	 */
	public static long getLongColumn(Cursor cursor, String columnName) {
		if (cursor != null) {
			return cursor.getLong(cursor.getColumnIndex(columnName));
		}
		return 0;
	}

	// Synced rows are flagged as deleted so the deletion can be synced; others are removed
	private int deleteOrMarkDeleted(String table, String where) {
		int count = 0;
		// The where clause is raw SQL from the caller. Callers here only concatenate numeric ids
		// into it.
		Cursor cur = getDatabase().query(table, new String[]{"_id", "sid"}, where, null, null, null, null);
		if (cur.moveToFirst()) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				long id = getLongColumn(cur, "_id");
				String sid = getStringValue(cur, "sid");
				// A row is only flagged instead of deleted when its table is a sync table and it
				// has a non-empty sid. The count adds up rows flagged and rows removed.
				if (SyncTables.isSyncTable(table) && !TextUtils.isEmpty(sid)) {
					ContentValues cv = new ContentValues();
					cv.put("isdel", 1);
					cv.put("utime", System.currentTimeMillis());
					count += getDatabase().update(table, cv, "_id=" + id, null);
					AppPrefs.setPurchased(getContext(), true);
				} else
					count += getDatabase().delete(table, "_id=" + id, null);
			}
		}
		cur.close();
		return count;
	}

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


	/**
	 * Returns 0 when no row has the idext. If several rows match, only the first one read is used.
	 */
	private long getIdByIdext(String table, String idext) {
		Cursor cur = getDatabase().query(table, new String[]{"_id"}, "idext=?", new String[]{idext}, null, null, null);
		long result = 0;
		if (cur.moveToNext()) {
			result = getLongColumn(cur, "_id");
		}
		cur.close();
		return result;
	}


	@SuppressWarnings("SpellCheckingInspection")
	private String[] prefColumns() {
		return new String[]{"p_co", "p_group", "p_key", "p_label", "p_ref", "p_reftype", "p_value", "co.idext as co_idext", "prefs._id as prefs__id", "prefs.idext as prefs_idext", "prefs.isdel as prefs_isdel", "prefs.utime as prefs_utime", "prefs.ctime as prefs_ctime", "prefs.uby as prefs_uby", "prefs.cby as prefs_cby", "prefs.sid as prefs_sid", "prefs.sti as prefs_sti"};
	}

	private String getIdextById(String table, long id) {
		// Ids of zero or below return null without touching the database.
		if (id <= 0) return null;
		Cursor cur = getDatabase().query(table, new String[]{"idext"}, "_id=" + id, null, null, null, null, null);
		String result = null;
		if (cur.moveToFirst()) {
			result = getStringValue(cur, "idext");
		}
		cur.close();
		return result;
	}

	private void deletePaymentsOfTran(long tranId) {
		// The purchased flag is set even when no payment rows matched.
		deleteOrMarkDeleted("payment", "pay_tran=" + tranId);
		AppPrefs.setPurchased(getContext(), true);
	}

	private TransactionData findTransactionByIdext(String idext) {
		if (idext == null) return null;
		Cursor cursor = null;
		try {
			// Inner joins mean a transaction with no matching entity, project or company is
			// reported as not found.
			cursor = getDatabase().query("transactions tran  inner join entity e on e._id = tran.tran_en_id inner join project p on p._id = tran.tran_proj_id inner join company c on c._id = tran.tran_co_id", transactionColumns(), "tran.idext=?", new String[]{idext}, null, null, null);
			if (cursor.moveToFirst()) return (TransactionData) mapCursor("transactions", cursor);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private long getTranEntityId(long tranId) {
		Cursor cur = getDatabase().query("transactions", new String[]{"tran_en_id"}, "_id=" + tranId, null, null, null, null);
		long result = 0;
		if (cur.moveToFirst()) {
			result = getLongColumn(cur, "tran_en_id");
		}
		cur.close();
		return result;
	}


	@SuppressWarnings("SpellCheckingInspection")
	private String[] templateColumns() {
		return new String[]{"tn_co_id", "tn_type", "tn_text", "tn_name", "tn_cat", "co.idext as co_idext", "tpl._id as tpl__id", "tpl.idext as tpl_idext", "tpl.isdel as tpl_isdel", "tpl.utime as tpl_utime", "tpl.ctime as tpl_ctime", "tpl.uby as tpl_uby", "tpl.cby as tpl_cby", "tpl.sid as tpl_sid", "tpl.sti as tpl_sti"};
	}

	@SuppressWarnings("SpellCheckingInspection")
	private String[] termsTemplateColumns() {
		return new String[]{"tp_co_id", "tp_type", "tp_text", "tp_name", "co.idext as co_idext", "tpp._id as tpp__id", "tpp.idext as tpp_idext", "tpp.isdel as tpp_isdel", "tpp.utime as tpp_utime", "tpp.ctime as tpp_ctime", "tpp.uby as tpp_uby", "tpp.cby as tpp_cby", "tpp.sid as tpp_sid", "tpp.sti as tpp_sti"};
	}


	private void deletePaymentsOfTransaction(long tranId) {
		deleteOrMarkDeleted("payment", "pay_tran=" + tranId);
		AppPrefs.setPurchased(getContext(), true);
	}

}
