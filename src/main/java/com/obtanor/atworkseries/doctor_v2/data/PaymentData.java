/*
 * Holds a payment (amount, date, type, method, memo and links to a transaction and an entity) on
 * top of SyncItem's shared sync fields, with its own id kept in id2. toJson writes the date as
 * epoch milliseconds; toContentValues turns such JSON into an insert row and reformats pay_date
 * through AppUtils.formatDateTimeSql, while toContentValuesWithId builds an update row keyed by
 * id2 through SyncItem's typed putters.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentData extends SyncItem implements Serializable {

	private String companyId;
	private String transaction;
	private String entity;
	private String type;
	private double amount;
	/**
	 * May be null; getDateMillis then reports 0, but getFileName needs it set.
	 */
	private Calendar date;
	private String memo;
	private String tranId;
	private long tranNo;
	private String method;
	/**
	 * Backs the getId and setId overrides; toContentValuesWithId uses it as _id.
	 */
	private long id2;
	/**
	 * A null date gives 0, which toJson writes as pay_date and toContentValues would turn back
	 * into the epoch start.
	 */
	public long getDateMillis() {
		return date != null ? date.getTimeInMillis() : 0;
	}
	
	private static final long serialVersionUID = 7856863421237955105L;

    /**
     * Copies a present key into cv: flags as 1 or 0 from Boolean.valueOf, pay_date parsed as epoch
     * milliseconds and stored as the SQL date-time text from AppUtils.formatDateTimeSql,
     * everything else as its text. pay_date must be a whole number; Long.parseLong throws
     * NumberFormatException for text like "12.5", and the JSONException handler in toContentValues
     * does not catch it.
     */
    private void putPaymentField(String field, JSONObject json, ContentValues cv) throws JSONException {
        if (json.has(field)) {
            String value = json.getString(field);
            if (field.equals("isinactive") || field.equals("isdel")) {
                cv.put(field, (Boolean.valueOf(value) ? 1 : 0));
            } else if (field.equals("pay_date")) {
                if (value != null) {
                    cv.put(field, AppUtils.formatDateTimeSql(new Date(Long.parseLong(value))));
                }
            } else {
                cv.put(field, value);
            }
        }
    }

    /**
     * Every present key first passes through SyncItem.putBaseField; each update-list key whose
     * name is matched below is then handed, with its JSON text and this object's current value, to
     * SyncItem's typed putter (putString, putDouble, putLong or putDate).
     */
    private void putPaymentLinkedField(String field, JSONObject json, ContentValues cv) throws JSONException {
        if (json.has(field)) {
            super.putBaseField(field, json, cv);
            String value = json.getString(field);
            if (field.equals("i_co_id")) {
                putLong(cv, value, field, getRemoteId());
            }
            if (field.equals("pay_tran")) {
                putString(cv, value, field, getTransaction());
            }
            if (field.equals("pay_entity")) {
                putString(cv, value, field, getEntity());
            }
            if (field.equals("pay_type")) {
                putString(cv, value, field, getType());
            }
            if (field.equals("pay_amt")) {
                putDouble(cv, value, field, getAmount());
            }
            if (field.equals("pay_date")) {
                putDate(cv, value, field, getDate());
            }
            if (field.equals("pay_memo")) {
                putString(cv, value, field, getMemo());
            }
            if (field.equals("pay_tranid")) {
                putString(cv, value, field, getTranId());
            }
            if (field.equals("pay_tranno")) {
                putLong(cv, value, field, getTranNo());
            }
            if (field.equals("pay_method")) {
                putString(cv, value, field, getMethod());
            }
        }
    }

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * pay_parent is copied when present, although toJson never writes it; the result has a NULL
	 * _id, and null comes back for blank or unparsable JSON.
	 */
	@Override
	public ContentValues toContentValues(String parentId, String json) {

        if (AppUtils.isBlank(json)) return null;

        try {
            ContentValues cv = new ContentValues();
            String[] fields = withBaseColumns("pay_co", "pay_parent", "pay_tran", "pay_entity", "pay_type", "pay_amt", "pay_date", "pay_memo", "pay_tranid", "pay_tranno", "pay_method");
            JSONObject obj = new JSONObject(json);
            for (String field : fields) {
                putPaymentField(field, obj, cv);
            }
            cv.putNull("_id");
            return cv;
        } catch (JSONException e) {
            Log.v("PaymentHolder", "Failed to parse json: "+e.getMessage());
            return null;
        }
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	@Override
	public String getTypeName() {
		return "payment";
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	public void setTranNo(long i) {
		this.tranNo = i;
	}

	public void setTransaction(String transaction) {
		this.transaction = transaction;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	@Override
	public String getCoId() {
		return companyId;
	}

	@Override
	public void setCoId(String coId) {
		this.companyId = coId;
	}

	/**
	 * pay_date goes out as getDateMillis, so a missing date becomes 0; null String fields are
	 * dropped by put, and "{}" comes back if a put fails, e.g. for a NaN amount.
	 */
	@Override
	public String toJson() {
		try {
			JSONObject j = toBaseJson();
			j.put("pay_co", getCoId());
			j.put("pay_tran", getTransaction());
			j.put("pay_entity", getEntity());
			j.put("pay_type", getType());
			j.put("pay_amt", getAmount());
			j.put("pay_date", getDateMillis());
			j.put("pay_memo", getMemo());
			j.put("pay_tranid", getTranId());
			j.put("pay_tranno", getTranNo());
			j.put("pay_method", getMethod());
			return j.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}

	/**
	 * Needs date to be set, since date.getTime() is called without a null check. Formats with the
	 * default locale's short date style, then " - " and the type, which shows as "null" when
	 * unset.
	 */
	@Override
	public String getFileName() {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date.getTime()) + " - " + type;
	}

	@Override
	public long getId() {
		return id2;
	}

	@Override
	public void setId(long id) {
		this.id2 = id;
	}

	public double getAmount() {
		return amount;
	}

	public Calendar getDate() {
		return date;
	}

	@Override
	public String getKind() {
		return "payment";
	}

	public String getMemo() {
		return memo;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public String getMethod() {
		return method;
	}

    /**
     * _id comes from getId, which returns id2, so setId must have been called for the row to carry
     * the intended id.
     */
    @Override
    public ContentValues toContentValuesWithId(String json) {
        if (AppUtils.isBlank(json)) return null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("_id", getId());
            JSONObject obj = new JSONObject(json);
            String[] fields = withUpdateColumns("pay_co", "pay_parent", "pay_tran", "pay_entity", "pay_type", "pay_amt", "pay_date", "pay_memo", "pay_tranid", "pay_tranno", "pay_method");
            for (String field : fields) {
                putPaymentLinkedField(field, obj, cv);
            }
            return cv;
        } catch (JSONException e) {
            Log.v("PaymentHolder", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    public String getTranId() {
		return tranId;
	}

	public long getTranNo() {
		return tranNo;
	}

	public String getTransaction() {
		return transaction;
	}

	public String getType() {
		return type;
	}

	public String getEntity() {
		return entity;
	}

}
