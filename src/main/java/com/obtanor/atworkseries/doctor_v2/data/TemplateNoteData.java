package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Sync item for note templates. Server columns carry the "tn_" prefix.
 */
public class TemplateNoteData extends SyncItem implements Serializable {
	private String	name;
	private String	text;
	private String	category;
	private String	type;
	/**
	 * Not written by toJson and not read from server columns. It is set only through setInactive2.
	 */
	public boolean	inactive2;

	/**
	 * Copies one server field as text and skips absent keys. isinactive and isdel become 1 or 0,
	 * and only a case-insensitive "true" gives 1.
	 */
	private void putColumn(String dbfield, JSONObject json, ContentValues values) throws JSONException {
		if (json.has(dbfield)) {
			String sval = json.getString(dbfield);
			if (dbfield.equals("isinactive") || dbfield.equals("isdel")) {
				Boolean bval = Boolean.valueOf(sval);
				values.put(dbfield, bval ? 1 : 0);
			} else {
				values.put(dbfield, sval);
			}
		}
	}
	
	/**
	 * Base columns go through putBaseField first. Each tn_ column is then handed to putString or
	 * putLong with this object's current value. tn_co_id is paired with getRemoteId(), not
	 * getCoId() as in toJson.
	 */
	private void putTypedColumn(String dbfield, JSONObject json, ContentValues values) throws JSONException {
		if (json.has(dbfield)) {
			super.putBaseField(dbfield, json, values);
			String val = json.getString(dbfield);
			if (dbfield.equals("tn_co_id")) {
				putLong(values, val, dbfield, getRemoteId());
			}
			if (dbfield.equals("tn_type")) {
				putString(values, val, dbfield, getType());
			}
			if (dbfield.equals("tn_text")) {
				putString(values, val, dbfield, getText());
			}
			if (dbfield.equals("tn_name")) {
				putString(values, val, dbfield, getName());
			}
			if (dbfield.equals("tn_cat")) {
				putString(values, val, dbfield, getCategory());
			}
		}
	}
	
	/**
	 * Does nothing, so a note template keeps no id2.
	 */
	public void setId2(long id2) {
		// ignored
	}
		
	/**
	 * Does nothing, so a note template keeps no date.
	 */
	public void setDate(Calendar when) {
		// ignored
	}
	
	/**
	 * Set application text field
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set application category field
	 */
	public void setCategory(String category2) {
		this.category = category2;
	}

	/**
	 * Set application name field
	 */
	public void setName(String name2) {
		this.name = name2;
	}

	/**
	 * Set application type field
	 */
	public void setType(String type2) {
		this.type = type2;
	}

	/**
	 * Set application inactive2 field
	 */
	public void setInactive2(boolean inactive22) {
		this.inactive2 = inactive22;
	}

	/**
	 * Server data as JSON
	 */
	@Override
	public String toJson() {
		JSONObject jobj;
		try {
			jobj = super.toBaseJson();
			jobj.put("tn_co_id", this.getCoId());
			jobj.put("tn_name", this.getName());
			jobj.put("tn_cat", this.getCategory());
			jobj.put("tn_text", this.getText());
			jobj.put("tn_type", this.getType());
			return jobj.toString();			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}
		
	@Override
	/**
	 * Return type name
	 */
	public String getTypeName() {
		return "tpl_note";
	}
	
	@Override
	/**
	 * Return kind
	 */
	public String getKind() {
		return "tpl_notes";
	}

	/**
	 * Return file name to be used for given data type
	 */
	@Override
	public String getFileName() {
		// A null category gives an empty prefix. Category "Eye" with name "Exam" yields "Eye:
		// Exam", and no category yields ": Exam".
		return ((this.getCategory() != null) ? this.getCategory() : "") + ": " + this.getName();
	}
	
	@Override
	/**
	 * Create ContentValues from given server json values
	 */
	public ContentValues toContentValues(String coId, String json) {
		// Returns null for blank or unparsable JSON, and coId is not used. _id is put as null so
		// no row id is taken from the server.
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();
			
			// Columns from server
			String columns[] = super.withBaseColumns(new String[] {"tn_co_id", "tn_type", "tn_text", "tn_name", "tn_cat"});

			JSONObject jobj = new JSONObject(json);
			for (String dbfield : columns) {
				this.putColumn(dbfield, jobj, cval);
			}
			
			// Add standard columns used internally in app
			cval.putNull("_id");
			
			return cval;		
		} catch (JSONException e) {
			Log.v("TemplateData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}	

	/**
	 * Update application template data to given ContentValues
	 */
	@Override
	public ContentValues toContentValuesWithId(String json) {
		// Unlike the insert path, _id comes from getId(). Columns from withUpdateColumns go
		// through the typed puts, which also pass this object's fields.
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();
			
			cval.put("_id", getId());
			
			// Columns from server
			String columns[] = super.withUpdateColumns(new String[] {"tn_co_id", "tn_type", "tn_text", "tn_name", "tn_cat"});

			JSONObject jobj = new JSONObject(json);
			for (String dbfield : columns) {
				this.putTypedColumn(dbfield, jobj, cval);
			}
			
			return cval;		
		} catch (JSONException e) {
			Log.v("TemplateData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Return application name field
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return application category field
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Return application text field
	 */
	public String getText() {
		return text;
	}

	/**
	 * Return application type field
	 */
	public String getType() {
		return type;
	}

	/**
	 * Return application inactive2 field
	 */
	public boolean isInactive2() {
		return inactive2;
	}

	/**
	 * Generate description of the object
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
