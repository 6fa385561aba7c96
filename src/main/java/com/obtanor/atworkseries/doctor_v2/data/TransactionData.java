/*
 * Models a transaction: amounts, taxes, discounts, due and issue dates, and a JSON array of lines.
 * It converts the transaction between server JSON and database ContentValues. toJson sends dates
 * as epoch milliseconds and flags as JSON booleans. toContentValues turns the same server JSON
 * into a new row, storing six flags as 1/0 and the two dates as SQL-formatted text.
 * toContentValuesWithId builds an update row keyed by this object's id and hands each present
 * column to typed helpers with the matching field value. The id and company id live in id3 and
 * companyId, which back overridden accessors.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class TransactionData extends SyncItem implements Serializable {

	private static final long	serialVersionUID	= 5556862645107955105L;


	/**
	 * Backs the overridden getId/setId, so _id in update rows comes from here.
	 */
	private long				id3;
	/**
	 * Backs the overridden getCoId/setCoId and is sent as "tran_co_id" by toJson.
	 */
	private String				companyId;
	private String				employeeId;
	private String				projectId;
	private long				status;
	/**
	 * May be null; getDateMillis then returns 0 and toJson passes null instead.
	 */
	private Calendar			date;
	private String				type;
	private Calendar			dueDate;
	private String				transactionId;
	private long				transactionNo;
	private double				amount;
	private double				gross;
	private double				cost;
	private double				discount;
	private long				discountType;
	private double				shipping;   
	private boolean				taxable;
	private double				tax1;
	private double				tax2;
	private double				tax1Rate;
	private double				tax2Rate;

	private long				taxType;    
	private boolean				taxInclusive;  

	private double				applyDiscount;  
	private double				applyDiscountPct;  
	private boolean				applyDiscountIsPct; 
	private boolean				applyDiscountBeforeTax;
	/**
	 * Line items, sent unchanged under "tranline" by toJson.
	 */
	private JSONArray lines;

	

	/**
	 * Only keys present in the JSON are written. Six flag columns become 1 or 0 through
	 * Boolean.valueOf, so "true" gives 1 and "1" or "yes" give 0.
	 */
	private void putColumn(String dbfield, JSONObject json, ContentValues values) throws JSONException {
		if (json.has(dbfield)) {
			String sval = json.getString(dbfield);
			if (dbfield.equals("isinactive") || dbfield.equals("isdel") || dbfield.equals("tran_taxable") || dbfield.equals("tran_taxinc") 
					||dbfield.equals("tran_applydisc_ispct") ||dbfield.equals("tran_applydiscb4tax")) {
				Boolean bval = Boolean.valueOf(sval);
				values.put(dbfield, bval ? 1 : 0);
			} else if (dbfield.equals("tran_date") || dbfield.equals("tran_duedate")) {
				// Dates arrive as epoch millis and are stored in SQL format
				if (sval!=null) {
				// The string must parse as a long, e.g. "0" becomes the epoch start, before
				// AppUtils formats it. A non-numeric value throws NumberFormatException, which the
				// JSONException handlers in the callers do not catch.
				values.put(dbfield,AppUtils.formatDateTimeSql(new Date(Long.parseLong(sval))));
				}
			} 
			
			else {
				// Amounts, ids, numbers and "tranline" all land here as the string getString
				// returns.
				values.put(dbfield, sval);
			}
		}
		
	}
	
	/**
	 * Every present column goes first to putBaseField, then to at most one typed branch given this
	 * object's value. "tran_co_id" pairs with getRemoteId rather than getCoId, and "tranline" has
	 * no branch, so only putBaseField sees it.
	 */
	private void putTypedColumn(String dbfield, JSONObject json, ContentValues values) throws JSONException {
		if (json.has(dbfield)) {
			super.putBaseField(dbfield, json, values);
			String val = json.getString(dbfield);
			if (dbfield.equals("tran_en_id")) {
				putString(values, val, dbfield, getEmployeeId());
			}
			if (dbfield.equals("tran_proj_id")) {
				putString(values, val, dbfield, getProjectId());
			}
			if (dbfield.equals("tran_status")) {
				putLong(values, val, dbfield, getStatus());
			}
			if (dbfield.equals("tran_co_id")) {
				putLong(values, val, dbfield, getRemoteId());
			}
			// Dates use putDate with the Calendar field, unlike putColumn, which parses epoch
			// millis itself.
			if (dbfield.equals("tran_date")) {
				putDate(values, val, dbfield, getDate());

			}
			if (dbfield.equals("tran_type")) {
				putString(values, val, dbfield, getType());

			}
			if (dbfield.equals("tran_duedate")) {
				putDate(values, val, dbfield, getDueDate());
			}
			if (dbfield.equals("tran_id")) {
				putString(values, val, dbfield, getTransactionId());

			}
			if (dbfield.equals("tran_no")) {
				putLong(values, val, dbfield, getTransactionNo());
			}
			if (dbfield.equals("tran_amt")) {
				putDouble(values, val, dbfield, getAmount());
			}
			if (dbfield.equals("tran_gross")) {
				putDouble(values, val, dbfield, getGross());
			}
			if (dbfield.equals("tran_cost")) {
				putDouble(values, val, dbfield, getCost());
			}
			if (dbfield.equals("tran_disc")) {
				putDouble(values, val, dbfield, getDiscount());
			}
			if (dbfield.equals("tran_disctype")) {
				putLong(values, val, dbfield, getDiscountType());
			}
			if (dbfield.equals("tran_shipping")) {
				putDouble(values, val, dbfield, getShipping());
			}
			if (dbfield.equals("tran_taxable")) {
				putBoolean(values, val, dbfield, isTaxable());
			}
			if (dbfield.equals("tran_tax1")) {
				putDouble(values, val, dbfield, getTax1());
			}
			if (dbfield.equals("tran_tax2")) {
				putDouble(values, val, dbfield, getTax2());
			}
			if (dbfield.equals("tran_tax1rate")) {
				putDouble(values, val, dbfield, getTax1Rate());
			}
			if (dbfield.equals("tran_tax2rate")) {
				putDouble(values, val, dbfield, getTax2Rate());
			}
			if (dbfield.equals("tl_taxtype")) {
				putLong(values, val, dbfield, getTaxType());
			}
			if (dbfield.equals("tran_taxinc")) {
				putBoolean(values, val, dbfield, isTaxInclusive());
			}
			if (dbfield.equals("tran_applydisc")) {
				putDouble(values, val, dbfield, getApplyDiscount());
			}
			if (dbfield.equals("tran_applydiscpct")) {
				putDouble(values, val, dbfield, getApplyDiscountPct());
			}
			if (dbfield.equals("tran_applydisc_ispct")) {
				putBoolean(values, val, dbfield, isApplyDiscountIsPct());
			}
			if (dbfield.equals("tran_applydiscb4tax")) {
				putBoolean(values, val, dbfield, isApplyDiscountBeforeTax());
			}
		}
	}
					
	public long getStatus() {
		return status;
	}

	@Override
	/**
	 * Create standard ContentValues from given server json values
	 */
	public ContentValues toContentValues(String companyId, String json) {
		// Blank input yields null; malformed JSON is logged at verbose level and also yields null.
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();

			// Columns from server
			String columns[] = super.withBaseColumns(new String[] {"tran_co_id", "tran_en_id", "tran_proj_id", "tran_date", "tran_type", "tran_duedate", "tran_id", "tran_no", "tran_amt", "tran_gross", "tran_cost", "tran_disc", "tran_disctype", "tran_shipping", 
					"tran_taxable", "tran_tax1", "tran_tax2", "tran_tax1rate", "tran_tax2rate", "tl_taxtype", "tran_taxinc", "tran_status", "tran_applydisc", "tran_applydiscpct", "tran_applydisc_ispct", "tran_applydiscb4tax", "tranline"});

			// Parsed once and read for every column in the list returned by withBaseColumns.
			JSONObject jobj = new JSONObject(json);
			for (String dbfield : columns) {
				this.putColumn(dbfield, jobj, cval);
			}

			// Add standard columns used internally in app
			cval.putNull("_id");

			return cval;		
		} catch (JSONException e) {
			Log.v("TransactionData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}	

	public double getTax1() {
		return tax1;
	}

	public double getTax1Rate() {
		return tax1Rate;
	}

	@Override
	/**
	 * Return type name
	 */
	public String getTypeName() {
		// Differs from getKind, which returns "item".
		return "transactions";
	}



	public double getTax2() {
		return tax2;
	}

	public double getTax2Rate() {
		return tax2Rate;
	}

	public long getTaxType() {
		return taxType;
	}

	@Override
	/**
	 * Return transaction id
	 */
	public long getId() {
		return id3;
	}

	public double getAmount() {
		return amount;
	}

	public double getCost() {
		return cost;
	}

	public Calendar getDate() {
		return date;
	}

	/**
	 * Return transaction date as long
	 */
	public long getDateMillis() {
		// Returns 0 when no date is set, e.g. an unset date serialises through toJson as null, not
		// as 0.
		return (this.date != null) ? this.getDate().getTimeInMillis() : 0;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public long getTransactionNo() {
		return transactionNo;
	}
	
	public String getType() {
		return type;
	}
	
	
	public String getProjectId() {
		return projectId;
	}

	@Override
	public String getCoId() {
		return companyId;
	}
	
	public boolean isApplyDiscountBeforeTax() {
		return applyDiscountBeforeTax;
	}
	
	public boolean isApplyDiscountIsPct() {
		return applyDiscountIsPct;
	}
	
	public boolean isTaxInclusive() {
		return taxInclusive;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setApplyDiscount(double applyDiscount) {
		this.applyDiscount = applyDiscount;
	}

	public void setApplyDiscountBeforeTax(boolean applyDiscountBeforeTax) {
		this.applyDiscountBeforeTax = applyDiscountBeforeTax;
	}

	public void setApplyDiscountIsPct(boolean applyDiscountIsPct) {
		this.applyDiscountIsPct = applyDiscountIsPct;
	}

	public void setApplyDiscountPct(double applyDiscountPct) {
		this.applyDiscountPct = applyDiscountPct;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	@Override
	/**
	 * Set co_id field
	 */
	public void setCoId(String coId) {
		this.companyId = coId;
	}

	public void setDiscountType(long discountType) {
		this.discountType = discountType;
	}

	public void setDueDate(Calendar dueDate) {
		this.dueDate = dueDate;
	}

	public void setGross(double gross) {
		this.gross = gross;
	}

	public void setLines(JSONArray lines) {
		this.lines = lines;
	}

	public void setShipping(double shipping) {
		this.shipping = shipping;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public void setTax1(double tax1) {
		this.tax1 = tax1;
	}

	public void setTax1Rate(double tax1Rate) {
		this.tax1Rate = tax1Rate;
	}

	@Override
	/**
	 * Server data as JSON
	 */
	public String toJson() {
		JSONObject jobj;
		try {
			jobj = this.toBaseJson();
			jobj.put("tran_co_id", 		this.getCoId());
			jobj.put("tran_en_id", 		this.getEmployeeId());
			jobj.put("tran_proj_id", 	this.getProjectId());
			jobj.put("tran_status", 	this.getStatus());
			// The ternary checks for null before calling getDateMillis, so a missing date is sent
			// as null rather than as epoch 0; the due date follows the same rule.
			jobj.put("tran_date", 		this.getDate() != null ? this.getDateMillis() : null);
			jobj.put("tran_type", 		this.getType());
			jobj.put("tran_duedate", 	this.getDueDate() != null ? this.getDueDateMillis() : null);
			jobj.put("tran_id", 		this.getTransactionId());
			jobj.put("tran_no", 		this.getTransactionNo());
			jobj.put("tran_amt", 		this.getAmount());
			jobj.put("tran_gross", 		this.getGross());
			jobj.put("tran_cost", 		this.getCost());
			jobj.put("tran_disc", 		this.getDiscount());
			jobj.put("tran_disctype", 	this.getDiscountType());
			jobj.put("tran_shipping", 	this.getShipping());
			jobj.put("tran_taxable", 	this.isTaxable());
			jobj.put("tran_tax1", 		this.getTax1());
			jobj.put("tran_tax2", 		this.getTax2());
			jobj.put("tran_tax1rate", 	this.getTax1Rate());
			jobj.put("tran_tax2rate", 	this.getTax2Rate());
			jobj.put("tl_taxtype", 		this.getTaxType());
			jobj.put("tran_taxinc", 	this.isTaxInclusive());
			jobj.put("tran_applydisc", 	this.getApplyDiscount());
			jobj.put("tran_applydiscpct", 	this.getApplyDiscountPct());
			jobj.put("tran_applydisc_ispct", 	this.isApplyDiscountIsPct());
			jobj.put("tran_applydiscb4tax", 	this.isApplyDiscountBeforeTax());
			// The lines array is sent as is and may be null if setLines was never called.
			jobj.put("tranline", 	this.getLines());
			return jobj.toString();			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws; callers then receive an empty JSON object.
		return "{}";
	}

	public void setTax2(double tax2) {
		this.tax2 = tax2;
	}
	@Override
	/**
	 * Return file name to be used for given data type
	 */
	public String getFileName() {
		// Requires a non-null date, since getTime() is called without the null guard used in
		// getDateMillis. The result is the transaction id, " - " and the date in the default
		// locale's short format.
		String date = DateFormat.getDateInstance(DateFormat.SHORT).format(this.getDate().getTime());
		return this.getTransactionId() + " - " + date;
	}

	@Override
	/**
	 * Set transaction id
	 */
	public void setId(long id) {
		this.id3 = id;
	}


	public void setTax2Rate(double tax2Rate) {
		this.tax2Rate = tax2Rate;
	}

	public void setTaxType(long taxType) {
		this.taxType = taxType;
	}


	public void setTaxable(boolean taxable) {
		this.taxable	 = taxable;
	}


	public void setAmount(double amount) {
		this.amount = amount;
	}


	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setTransactionNo(long transactionNo) {
		this.transactionNo = transactionNo;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getApplyDiscount() {
		return applyDiscount;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public double getApplyDiscountPct() {
		return applyDiscountPct;
	}

	@Override
/**
 * Return transaction kind
 */
public String getKind() {
	// Kind string differs from the type name "transactions".
	return "item";
}


	public String getEmployeeId() {
		return employeeId;
	}

	public double getDiscount() {
		return discount;
	}

	public long getDiscountType() {
		return discountType;
	}

	
	/**
	 * Generate description of the object
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	/**
	 * Update this transaction to given ContentValues
	 */
	public ContentValues toContentValuesWithId(String json) {
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();
			
			// The key comes from getId(), which reads id3.
			cval.put("_id", getId());

			JSONObject jobj = new JSONObject(json);
			
			// Columns from server
			String columns[] = super.withUpdateColumns(new String[] {"tran_co_id", "tran_en_id", "tran_proj_id", "tran_date", "tran_type", "tran_duedate", "tran_id", "tran_no", "tran_amt", "tran_gross", "tran_cost", "tran_disc", "tran_disctype", "tran_shipping", 
					"tran_taxable", "tran_tax1", "tran_tax2", "tran_tax1rate", "tran_tax2rate", "tl_taxtype", "tran_taxinc", "tran_status", "tran_applydisc", "tran_applydiscpct", "tran_applydisc_ispct", "tran_applydiscb4tax", "tranline"});

			for (String dbfield : columns) {
				// Uses the typed path, so values are checked against this object's fields rather
				// than copied raw as in toContentValues.
				this.putTypedColumn(dbfield, jobj, cval);
			}
			
			return cval;		
		} catch (JSONException e) {
			Log.v("TransactionData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}

	public Calendar getDueDate() {
		return dueDate;
	}

	/**
	 * Return transaction due date as long
	 */
	public long getDueDateMillis() {
		// Same guard as getDateMillis: an unset due date yields 0.
		return (this.dueDate != null) ? this.getDueDate().getTimeInMillis() : 0;
	}

	public double getGross() {
		return gross;
	}
	
	public JSONArray getLines() {
		return lines;
	}

	public double getShipping() {
		return shipping;
	}


}
