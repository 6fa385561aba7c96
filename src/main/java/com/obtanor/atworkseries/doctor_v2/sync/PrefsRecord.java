/*
 * Maps a prefs row between the JSON used for sync and ContentValues for the local database, using
 * the SyncItem base columns and helpers. toContentValues builds a full insert row from JSON,
 * toContentValuesWithId builds an update keyed by getId() from a narrower column list, and toJson
 * writes the in-memory fields back out. Kind and type name are both "prefs", which is also an
 * entry in SyncTables.TABLES.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.content.ContentValues;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsRecord extends SyncItem {

    String value;
    String key;
    String group;
    String label;
    String ref;
    String refType;

    @Override
    public ContentValues toContentValues(String masterId, String json) {

        // Blank JSON yields null rather than an empty row, and malformed JSON is also turned into
        // null below, so callers must handle null.
        if (AppUtils.isBlank(json)) {
            return null;
        }
        try {
            ContentValues values = new ContentValues();
            JSONObject jsonObject = new JSONObject(json);
            // The prefs columns pass through withBaseColumns, and each name in the result is
            // copied only if the JSON has it.
            String[] fields = super.withBaseColumns(new String[]{"p_co", "p_group", "p_label", "p_ref", "p_reftype", "p_value", "p_key"});

            for (String fieldName : fields) {

                putField(fieldName, jsonObject, values);

            }
            // Set after the copy, so the row never carries an _id value taken from the JSON.
            values.putNull("_id");

            return values;

        } catch (JSONException e) {

            Log.v("PrefsData", "Failed to parse json: " + e.getMessage());

            return null;
        }


    }

    /**
     * Fields absent from the JSON are left out of values, not written as null. isinactive and
     * isdel become 1 or 0 via Boolean.valueOf, so only a case-insensitive "true" gives 1: "TRUE"
     * gives 1, "yes" or "1" gives 0. Every other field is stored as its string form.
     */
    private void putField(String fieldName, JSONObject jsonObject, ContentValues values)
            throws JSONException {

        if (jsonObject.has(fieldName)) {
            String val = jsonObject.getString(fieldName);

            if (fieldName.equals("isinactive") || fieldName.equals("isdel")) {
                values.put(fieldName, Boolean.valueOf(val) ? 1 : 0);
            } else {
                values.put(fieldName, val);
            }

        }

    }

    @Override
    public String getFileName() {
        // The parent id doubles as the file name; SyncController.pushChanges skips records whose
        // parent id is null.
        return getParentId();
    }

    @Override
    public String getKind() {
        return "prefs";
    }

    @Override
    public ContentValues toContentValuesWithId(String json) {

        if (AppUtils.isBlank(json)) {
            return null;
        }
        try {
            ContentValues values = new ContentValues();

            // Unlike the insert path, this row is keyed by the object's own id.
            values.put("_id", getId());
            // Only these columns, as passed through withUpdateColumns, are considered for the
            // update.
            String[] updateFields = super.withUpdateColumns(new String[]{"p_co", "p_value", "p_ref", "p_reftype", "p_group", "p_label"});
            JSONObject jsonObject = new JSONObject(json);

            for (String fieldName : updateFields) {
                putLookupField(fieldName, jsonObject, values);
            }


            return values;

        } catch (JSONException e) {

            Log.v("PrefsData", "Failed to parse json: " + e.getMessage());

            return null;
        }
    }


    /**
     * Each field present in the JSON goes first to putBaseField, then, if it is a prefs column, to
     * putLong or putString together with the value held on this object; p_co is paired with
     * getRemoteId() and the others with their matching getters.
     */
    private void putLookupField(String fieldName, JSONObject jsonObject, ContentValues values) throws JSONException {
        if (jsonObject.has(fieldName)) {
            super.putBaseField(fieldName, jsonObject, values);
            String val = jsonObject.getString(fieldName);

            if (fieldName.equals("p_co")) {
                putLong(values, val, fieldName, getRemoteId());
            }


            if (fieldName.equals("p_group")) {
                putString(values, val, fieldName, getGroup());
            }

            if (fieldName.equals("p_key")) {
                putString(values, val, fieldName, getKey2());
            }

            if (fieldName.equals("p_ref")) {
                putString(values, val, fieldName, getRef());
            }

            if (fieldName.equals("p_reftype")) {
                putString(values, val, fieldName, getRefType());
            }

            if (fieldName.equals("p_value")) {
                putString(values, val, fieldName, getValue());
            }

            if (fieldName.equals("p_label")) {
                putString(values, val, fieldName, getLabel());
            }

        }
    }


    @Override
    public String getTypeName() {
        return "prefs";
    }

    @Override
    public String toJson() {

        try {
            // toBaseJson supplies the shared fields and the prefs fields are added on top; on
            // JSONException the trace is printed and "{}" returned, so the result is never null.
            JSONObject json = toBaseJson();
            json.put("p_co", getCoId());
            json.put("p_group", getGroup());
            json.put("p_key", getKey2());
            json.put("p_label", getLabel());
            json.put("p_ref", getRef());
            json.put("p_reftype", getRefType());
            json.put("p_value", getValue());

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Reads the key field; toJson writes it as p_key.
     */
    public String getKey2() {
        return key;
    }

    public void setKey2(String key) {
        this.key = key;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

}
