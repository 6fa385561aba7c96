/*
 * Holds a location's name, address, phone, email and company id on top of the shared sync fields
 * of SyncItem. toJson adds the loc_ keys to SyncItem's base JSON; toContentValues turns such JSON
 * into a row for insert, and toContentValuesWithId into a row keyed by this object's current id.
 * The two ContentValues paths use different column lists (withBaseColumns versus
 * withUpdateColumns) and different per-field copiers.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationData extends SyncItem implements Serializable{

	private String companyId;
	private String name;
	private String address;
	private String phone;
	private String email;

	public LocationData() {}

	public LocationData(String name, String address, String phone, String email) {
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.email = email;
	}

    /**
     * Used by toContentValues: copies a present key as its text, except isinactive and isdel,
     * which become 1 when the text is "true" in any case and 0 otherwise; absent keys add nothing.
     */
    private void putField(String field, JSONObject json, ContentValues cv) throws JSONException {
        if (json.has(field)) {
            String value = json.getString(field);
            if (field.equals("isinactive") || field.equals("isdel")) {
                cv.put(field, (Boolean.valueOf(value) ? 1 : 0));
            } else {
                cv.put(field, value);
            }
        }
    }

    /**
     * Used by toContentValuesWithId: every present key first goes through SyncItem.putBaseField,
     * then each loc_ key is handed, with its JSON text and the matching value held by this object,
     * to SyncItem's typed putter.
     */
    private void putLocationField(String field, JSONObject json, ContentValues cv) throws JSONException {
        if (json.has(field)) {
            super.putBaseField(field, json, cv);
            String value = json.getString(field);
            if (field.equals("loc_co")) {
                putLong(cv, value, field, getRemoteId());
            }
            if (field.equals("loc_name")) {
                putString(cv, value, field, getName());
            }
            if (field.equals("loc_address")) {
                putString(cv, value, field, getAddress());
            }
            if (field.equals("loc_phone")) {
                putString(cv, value, field, getPhone());
            }
            if (field.equals("loc_email")) {
                putString(cv, value, field, getEmail());
            }
        }
    }

	/**
	 * Returns null on blank or unparsable JSON (logged at verbose level); otherwise _id is NULL
	 * and only keys present in the text become columns.
	 */
	@Override
	public ContentValues toContentValues(String parentId, String json) {

        if (AppUtils.isBlank(json)) return null;

        try {
            ContentValues cv = new ContentValues();
            String[] fields = withBaseColumns("loc_co", "loc_name", "loc_address", "loc_phone", "loc_email");
            JSONObject obj = new JSONObject(json);
            for (String field : fields) {
                putField(field, obj, cv);
            }
            cv.putNull("_id");
            return cv;

        } catch (JSONException e) {
            Log.v("LocationData", "Failed to parse json: " + e.getMessage());
            return null;
        }
	}

	@Override
	public String getTypeName() {
		return "location";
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
	 * Returns "{}" rather than a partial object if a put fails. Null fields are left out, because
	 * JSONObject.put removes the key for a null value.
	 */
	@Override
	public String toJson() {
		try {
			JSONObject j = super.toBaseJson();
			j.put("loc_co", getCoId());
			j.put("loc_name", getName());
			j.put("loc_address", getAddress());
			j.put("loc_phone", getPhone());
			j.put("loc_email", getEmail());
			return j.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}

	/**
	 * Falls back to "No name" whenever AppUtils.isBlank reports the name blank.
	 */
	@Override
	public String getFileName() {
		return AppUtils.isBlank(getName()) ? "No name" : getName();
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
	public String getEmail() {
		return email;
	}

	@Override
	public String getKind() {
		return "location";
	}

	public String getPhone() {
		return phone;
	}


	public void setAddress(String address) {
		this.address = address;
	}

	@Override public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public void setEmail(String email) {
		this.email = email;
	}

    /**
     * Puts _id first from getId, so the row is keyed by this object's id; returns null on blank or
     * unparsable JSON.
     */
    @Override
    public ContentValues toContentValuesWithId(String json) {

        if (AppUtils.isBlank(json)) return null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("_id", getId());
            String[] fields = withUpdateColumns("loc_co", "loc_name", "loc_address", "loc_phone", "loc_email");
            JSONObject obj = new JSONObject(json);
            for (String field : fields) {
                putLocationField(field, obj, cv);
            }
            return cv;

        } catch (JSONException e) {
            Log.v("LocationData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
