/*
 * Holds a print template's name, text and type and converts it between server JSON and database
 * ContentValues. toJson writes the base JSON plus the tp_ fields. toContentValues copies the
 * server's columns into a new row whose _id is set to null. toContentValuesWithId builds a row
 * keyed by this object's id and passes each present column to typed helpers together with the
 * matching field of this object.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class TemplatePrintData extends SyncItem implements Serializable {
	private String	name;
	private String	text;
	private String	type;

	/**
	 * Writes only columns present in the JSON. "isinactive" and "isdel" become 1 or 0 through
	 * Boolean.valueOf, which is true only for "true" in any case, so "1" is stored as 0. Every
	 * other column is stored as the string getString returns.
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
	 * Every present column goes first to putBaseField and then to at most one typed branch. Each
	 * branch receives this object's current value as the last argument, and tp_co_id is paired
	 * with getRemoteId rather than getCoId.
	 */
	private void putTypedColumn(String dbfield, JSONObject json, ContentValues values) throws JSONException {
		if (json.has(dbfield)) {
			super.putBaseField(dbfield, json, values);
			String val = json.getString(dbfield);
			if (dbfield.equals("tp_co_id")) {
				putLong(values, val, dbfield, getRemoteId());
			}
			if (dbfield.equals("tp_type")) {
				putString(values, val, dbfield, getType());
			}
			if (dbfield.equals("tp_text")) {
				putString(values, val, dbfield, getText());
			}
			if (dbfield.equals("tp_name")) {
				putString(values, val, dbfield, getName());
			}
		}
	}
		
	/**
	 * Server data as JSON
	 */
	@Override
	public String toJson() {
		// Any JSONException while building falls through to the literal "{}" below, so callers
		// always get parseable JSON text.
		JSONObject jobj;
		try {
			jobj = super.toBaseJson();
			jobj.put("tp_co_id", this.getCoId());
			jobj.put("tp_name", this.getName());
			jobj.put("tp_text", this.getText());
			jobj.put("tp_type", this.getType());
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
		// getTypeName and getKind return the same string for this type.
		return "tpl_print";
	}
	
	@Override
	/**
	 * Return kind
	 */
	public String getKind() {
		return "tpl_print";
	}

	/**
	 * Return file name to be used for given data type
	 */
	@Override
	public String getFileName() {
		// Name alone, with no category prefix; it is null when the name was never set.
		return this.getName();
	}
	
	@Override
	/**
	 * Create ContentValues from given server json values
	 */
	public ContentValues toContentValues(String coId, String json) {
		// A blank payload yields null rather than an empty row, and a malformed one is logged and
		// also yields null.
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();
			
			// Columns from server
			String columns[] = super.withBaseColumns(new String[] {"tp_co_id", "tp_type", "tp_text", "tp_name"});

			JSONObject jobj = new JSONObject(json);
			// The column list returned by withBaseColumns is iterated in full; absent keys are
			// skipped inside putColumn.
			for (String dbfield : columns) {
				this.putColumn(dbfield, jobj, cval);
			}
			
			// Add standard columns used internally in app
			cval.putNull("_id");
			
			return cval;		
		} catch (JSONException e) {
			Log.v("TplPrintData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}	

	/**
	 * Update application template data to given ContentValues
	 */
	@Override
	public ContentValues toContentValuesWithId(String json) {
		if (AppUtils.isBlank(json)) {
			return null;
		}
		try {
			ContentValues cval = new ContentValues();
			
			// The update row is keyed by the id this object already holds, not by anything in the
			// JSON.
			cval.put("_id", getId());
			
			// Columns from server
			String columns[] = super.withUpdateColumns(new String[] {"tp_co_id", "tp_type", "tp_text", "tp_name"});

			JSONObject jobj = new JSONObject(json);
			for (String dbfield : columns) {
				// putTypedColumn is used here, unlike the insert path, so base fields go through
				// putBaseField and tp_ fields go through the typed helpers.
				this.putTypedColumn(dbfield, jobj, cval);
			}
			
			return cval;		
		} catch (JSONException e) {
			Log.v("TplPrintData", "Failed to parse json: " + e.getMessage());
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
	 * Set application text field
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set application name field
	 */
	public void setName(String name2) {
		this.name = name2;
	}

	/**
	 * Generate description of the object
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Set application type field
	 */
	public void setType(String type2) {
		this.type = type2;
	}

}
