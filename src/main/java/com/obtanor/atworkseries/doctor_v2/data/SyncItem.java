package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;

import java.util.Calendar;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Base for synced records. It holds the ids, timestamps and flags, the shared JSON keys and column
 * lists, and the compare-and-put helpers. The helpers store the incoming text, not a typed value.
 */
public abstract class SyncItem implements DataRecord {
	private long id, remoteId, utime, ctime, sti;
	private String coId, idExt, sid, uby, cby;
	private boolean inactive, deleted;

	@Override
	public long getTimestamp() {
		return utime;
	}

	public String getCoId() {
		return coId;
	}

	@Override
	public String getTableName() {
		return null;
	}

    /**
     * The caller must check json.has(col) first, because getString throws for a missing key. Each
     * branch compares the incoming text with the current field.
     */
    protected void putBaseField(String col, JSONObject json, ContentValues values) throws JSONException {
        final String val = json.getString(col);
        if (col.equals("isinactive")) {
            putBoolean(values, val, col, isInactive());
        }
        if (col.equals("isdel")) {
            putBoolean(values, val, col, isDeleted());
        }
        if (col.equals("utime")) {
            putLong(values, val, col, getTimestamp());
        }
        if (col.equals("cby")) {
            putString(values, val, col, getCby());
        }
        if (col.equals("uby")) {
            putString(values, val, col, getUby());
        }
    }



    /**
     * These are the shared keys every subclass's toJson starts from. isdel is written from the
     * deleted flag.
     */
    protected JSONObject toBaseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idext", getParentId());
        json.put("sid", getCompanyId());
        json.put("isinactive", isInactive());
        json.put("cby", getCby());
        json.put("uby", getUby());
        json.put("sid", getCompanyId());
        json.put("sti", getSti());
        json.put("ctime", getCtime());
        json.put("utime", getTimestamp());
        json.put("isdel", isDeleted());

        return json;
    }

    /**
     * Column list for inserts. For example, the 14 attachment columns become 22.
     */
    protected String[] withBaseColumns(String... cols) {
        return ArrayUtils.addAll(cols, new String[]{
                "idext", "sid", "isinactive", "isdel",
                "cby", "uby", "utime", "ctime"});
    }

    /**
     * Column list for updates. It has only five of the eight base columns, so idext, sid and ctime
     * are insert-only.
     */
    protected String[] withUpdateColumns(String... cols) {
        return ArrayUtils.addAll(cols, new String[]{
                "isinactive", "utime", "cby", "uby",
                "isdel"});
    }



    /**
	 * @return the remoteId
	 */
	public long getRemoteId() {
		return remoteId;
	}

	/**
	 * @return the cby
	 */
	public String getCby() {
		return cby;
	}

	/**
	 * @return the ctime
	 */
	public long getCtime() {
		return ctime;
	}

	/**
	 * @return the sti
	 */
	public long getSti() {
		return sti;
	}

	/**
	 * @return the uby
	 */
	public String getUby() {
		return uby;
	}

	/**
	 * @return the inactive
	 */
	public boolean isInactive() {
		return inactive;
	}

	public void setCoId(String coId) {
		this.coId = coId;
	}

	/**
	 * @param remoteId
	 *            the remoteId to set
	 */
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}


	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void setKey(String key) {
	}

	/**
	 * @param cby the cby to set
	 */
	public void setCby(String cby) {
		this.cby = cby;
	}

	/**
	 * @param ctime
	 *            the ctime to set
	 */
	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	/**
	 * @param utime the utime to set
	 */
	public void setUtime(long utime) {
		this.utime = utime;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * If values is null puts null for the column; otherwise puts the given
	 * value when it differs from the current one.
	 *
	 * @param values container for the new value
	 * @param oldVal value to put
	 * @param col_name database column name for the new value 
	 * @param newBool value currently held
	 */
	protected void putBoolean(ContentValues values, String oldVal, String col_name, boolean newBool) {
		if (values == null) { // value was null
			values.putNull(col_name);
		} else if (!Boolean.toString(newBool).equals(oldVal)) {
			values.put(col_name, oldVal);
		}
	}

	@Override
	public void setData(String values) {
		// This value is what getCompanyId() and the "sid" JSON key return.
		sid = values;
	}
	
	public void setId(long id) {
		this.id = id;
    }
	
	/**
	 * oldVal must be a decimal millisecond count, or Long.parseLong throws NumberFormatException.
	 * A positive count is stored as a formatted SQL date-time, and zero or a negative count as
	 * null. When both the incoming value and newCal are null, nothing is put.
	 */
	protected void putDate(ContentValues values, String oldVal, String col_name, Calendar newCal) {
		if (values == null) { // value was null
			values.putNull(col_name);
		} else if ( (newCal != null && !Long.toString(newCal.getTimeInMillis()).equals(oldVal))
				|| (newCal == null && oldVal != null)) {
			if (Long.parseLong(oldVal) > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(Long.parseLong(oldVal));
				values.put(col_name, AppUtils.formatDateTimeSql(cal
						.getTime()));
			} else {
				values.putNull(col_name);
			}
		}
	}

	protected void putDouble(ContentValues values, String oldVal, String col_name, double newDouble) {
		if (values == null) { // value was null
			values.putNull(col_name);
		} else if (!Double.toString(newDouble).equals(oldVal)) {
			values.put(col_name, oldVal);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.obtanor.atworkseries.doctor_v2.data.DataRecord#getId()
	 */
	@Override
	public long getId() {
		return id;
	}

	protected void putLong(ContentValues values, String oldVal, String col_name, long newNum) {
		if (values == null) { // value was null
			values.putNull(col_name);
		} else if (!Long.toString(newNum).equals(oldVal)) {
			values.put(col_name, oldVal);
		}
	}

    /**
     * If values is null puts null for the column; otherwise puts the given
     * value when it differs from the current one.
     *
     * @param values container for the new value
     * @param oldVal value to put
     * @param col_name database column name for the new value
     * @param newStr value currently held
     */
    protected void putString(ContentValues values, String oldVal, String col_name, String newStr) {
        if (values == null) { // value is going to be null
            values.putNull(col_name);
        } else if ( (newStr == null && oldVal != null)
                || (newStr != null && !newStr.equals(oldVal))) {
            values.put(col_name, oldVal);
        }
    }
	
	/**
	 * @param idExt
	 *            the idExt to set
	 */
	public void setIdExt(String idExt) {
		this.idExt = idExt;
	}

	/**
	 * Returns the deleted flag. Both toBaseJson and putBaseField map it to isdel.
	 */
	@Override
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param inactive the inactive to set
	 */
	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	/**
	 * @param sti
	 *            the sti to set
	 */
	public void setSti(long sti) {
		this.sti = sti;
	}

	@Override
	public String getParentId() {
		return idExt;
	}

	/**
	 * @param uby the uby to set
	 */
	public void setUby(String uby) {
		this.uby = uby;
	}

    @Override
    public String getCompanyId() {
        return sid;
    }

    @Override
	public String getCreatedBy() {
		return null;
	}

	@Override
	public String getUpdatedBy() {
		return null;
	}
}
