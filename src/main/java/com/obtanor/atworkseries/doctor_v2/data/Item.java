/*
 * Models a catalogue item and converts it between fields, JSON and ContentValues rows in the same
 * pattern as the other SyncItem types. toJson writes the base fields followed by the keys prefixed
 * with i_. toContentValues copies JSON values into an insert row with a null _ID, turning the
 * boolean keys into 1 or 0. toContentValuesWithId builds an update row keyed by getId(), passing
 * each JSON value and the current field value to the inherited put helpers through putItemField.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends SyncItem implements Serializable {
    /**
     * Pins the serialized form version; changing it breaks deserialization of items serialized
     * under the old value.
     */
    private static final long serialVersionUID = 7856862645107955105L;
    private long recordId;
    /**
     * Backing field for getCoId/setCoId, and the value toJson writes under i_co_id.
     */
    private String coId4;
    private String name;
    private String code;
    private String description;
    /**
     * Stored as a double and written as a JSON number by toJson.
     */
    private double retailPrice;
    private String picUrl;
    private boolean flagged;
    private String barcode;

    public Item() {

    }

    public Item(long id, String name) {
        this.recordId = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return recordId;
    }

    @Override
    public String getFileName() {
        return getName();
    }

    @Override
    public String getTypeName() {
        return "item";
    }

    @Override
    public void setId(long id) {
        this.recordId = id;
    }

    @Override
    public String getCoId() {
        return coId4;
    }

    @Override
    public void setCoId(String value) {
        coId4 = value;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String getKind() {
        return "item";
    }

    /**
     * The base class handles the field first; then each independent check passes the JSON string
     * and the current value to the matching inherited helper. Price uses putDouble, flagged uses
     * putBoolean, and co id uses putLong against getRemoteId().
     */
    private void putItemField(String field, JSONObject item, ContentValues values) throws JSONException {
        if (item.has(field)) {
            super.putBaseField(field, item, values);  // Try to populate content values as a base field first.

            String value = item.getString(field);
            if (field.equals("i_co_id")) {
                putLong(values, value, field, getRemoteId());
            }
            if (field.equals("i_name")) {
                putString(values, value, field, this.getName());
            }
            if (field.equals("i_code")) {
                putString(values, value, field, this.getCode());
            }
            if (field.equals("i_description")) {
                putString(values, value, field, this.getDescription());
            }
            if (field.equals("i_retailprice")) {
                putDouble(values, value, field, this.getRetailPrice());
            }
            if (field.equals("i_barcode")) {
                putString(values, value, field, this.getBarcode());
            }
            if (field.equals("i_picurl")) {
                putString(values, value, field, this.getPicUrl());
            }
            if (field.equals("i_flagged")) {
                putBoolean(values, value, field, this.isFlagged());
            }
        }
    }

    private void putJsonField(String field, JSONObject item, ContentValues values) throws JSONException {
        if (item.has(field)) {
            final String value = item.getString(field);
            // i_flagged is treated as a boolean like isinactive and isdel: "true" in any case
            // stores 1, and any other text, such as "1", stores 0.
            if (field.equals("isinactive") || field.equals("isdel") || field.equals("i_flagged")) {
                values.put(field, Boolean.valueOf(value) ? 1 : 0);
            } else {
                values.put(field, value);
            }
        }
    }

    @Override
    public ContentValues toContentValues(String tableName, String json) {
        if (AppUtils.isBlank(json)) {
            return null;
        }

        try {
            ContentValues values = new ContentValues();
            final String[] itemFields = {"i_co_id",
                    "i_name",
                    "i_code",
                    "i_description",
                    "i_retailprice",
                    "i_barcode",
                    "i_picurl",
                    "i_flagged"};
            String[] fields = super.withBaseColumns(itemFields);  // Append base fields as well

            JSONObject item = new JSONObject(json);
            for (String field : fields) {
                putJsonField(field, item, values);
            }
            // _ID is left null here, whereas the update path stores getId().
            values.putNull(BaseColumns._ID);
            return values;
        } catch (JSONException e) {
            Log.v("ItemData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = toBaseJson();  // Add base "SyncItem" fields to Json object first

            json.put("i_co_id", this.getCoId());
            json.put("i_name", this.getName());
            json.put("i_code", this.getCode());
            json.put("i_description", this.getDescription());
            json.put("i_retailprice", this.getRetailPrice());
            json.put("i_barcode", this.getBarcode());
            json.put("i_picurl", this.getPicUrl());
            json.put("i_flagged", this.isFlagged());

            json.put("isinactive", this.isInactive());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public ContentValues toContentValuesWithId(String json) {
        if (AppUtils.isBlank(json)) {
            return null;
        }

        try {
            ContentValues values = new ContentValues();
            // The update row is tied to this item's current local id.
            values.put(BaseColumns._ID, getId());
            JSONObject item = new JSONObject(json);

            final String[] itemFields = {"i_co_id",
                    "i_name",
                    "i_code",
                    "i_description",
                    "i_retailprice",
                    "i_barcode",
                    "i_picurl",
                    "i_flagged"};
            // Uses the update column list instead of the base column list used by toContentValues.
            String[] fields = super.withUpdateColumns(itemFields);  // Add base fields as well

            for (String field : fields) {
                putItemField(field, item, values);
            }
            return values;
        } catch (JSONException e) {
            Log.v("ItemData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
