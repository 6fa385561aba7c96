/*
 * Maps an attachment record between three forms: the fields of this object, a JSON string keyed by
 * att_ names plus the shared base keys, and ContentValues rows for the local database. toJson
 * writes the object out. toContentValues turns such a JSON string into a full insert row with a
 * null _id. toContentValuesWithId turns it into an update row keyed by getId() that holds only the
 * columns whose JSON value differs from the field currently held. Both ContentValues paths return
 * null when the JSON is blank or cannot be parsed.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class Attachment extends SyncItem implements Serializable {
	private long date;
	/**
	 * coId2 backs this class's getCoId/setCoId overrides and is kept apart from the coId field in
	 * SyncItem.
	 */
	private String title, desc, path, refId, refType, refTag, bid, coId2, category, text, fileId;
    private boolean pub;
	private long type;

    /**
     * Copies a JSON key into the insert row as raw text, except the three flag columns, which are
     * stored as 1 or 0. Boolean.valueOf gives true only for "true" in any letter case, so "TRUE"
     * becomes 1 while "yes" or "1" become 0. Keys absent from the JSON add nothing to the row.
     */
    private void putJsonValue(String col, JSONObject json, ContentValues values) throws JSONException {
        if (json.has(col)) {
            final String val = json.getString(col);
            if (col.equals("isinactive") || col.equals("isdel")
                    || col.equals("pub")) {
                values.put(col, Boolean.valueOf(val) ? 1 : 0);
            } else {
                values.put(col, val);
            }
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Adds a column to an update row only when the JSON text differs from the matching field,
     * compared as strings. For example, with getDate() 1000, att_date "1000" adds nothing and
     * "2000" adds "2000". Base columns go through putBaseField first. The stored value is the JSON
     * text itself, so pub arrives as "true" or "false" rather than 1 or 0.
     */
    private void putAttachmentField(String col, JSONObject json, ContentValues values) throws JSONException {
        if (json.has(col)) {
            super.putBaseField(col, json, values);
            final String val = json.getString(col);
            if (col.equals("att_co_id")) {
                putLong(values, val, col, getRemoteId());
            }
            if (col.equals("att_date")) {
                putLong(values, val, col, getDate());
            }
            if (col.equals("att_title")) {
                putString(values, val, col, getTitle());
            }
            if (col.equals("att_desc")) {
                putString(values, val, col, getDesc());
            }
            if (col.equals("att_text")) {
                putString(values, val, col, getText());
            }
            if (col.equals("att_path")) {
                putString(values, val, col, getPath());
            }
            if (col.equals("att_type")) {
                putLong(values, val, col, getType());
            }
            if (col.equals("att_refid")) {
                putString(values, val, col, getRefId());
            }
            if (col.equals("att_reftype")) {
                putString(values, val, col, getRefType());
            }
            if (col.equals("att_reftag")) {
                putString(values, val, col, getRefTag());
            }
            if (col.equals("att_cat")) {
                putString(values, val, col, getCategory());
            }
            if (col.equals("att_bid")) {
                putString(values, val, col, getBid());
            }
            if (col.equals("pub")) {
                putBoolean(values, val, col, isPub());
            }
            if (col.equals("att_file_id")) {
                putString(values, val, col, getFileId());
            }
        }
    }

    @Override
    public ContentValues toContentValues(String com_id, String json) {
        // A blank string returns null before any parse, so callers must handle null here as well
        // as on a parse failure.
        if (AppUtils.isBlank(json)) return null;
        try {
            ContentValues res = new ContentValues();
            String[] cols = new String[]{"att_co_id",
                    "att_date", "att_title", "att_desc", "att_text", "att_path", "att_type",
                    "att_refid", "att_reftype", "att_reftag", "att_cat", "att_bid",
                    "pub", "att_file_id"};
            // Appends the shared columns, among them idext, sid, utime and ctime, so the insert
            // row carries them too.
            cols = super.withBaseColumns(cols);
            JSONObject item = new JSONObject(json);
            for (String col : cols) {
                putJsonValue(col, item, res);
            }
            // An explicit null _id means this insert row never carries a local id.
            res.putNull("_id");
            return res;
        } catch (JSONException e) {
            Log.v("AttachmentSyncData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }


	public String getTitle() {
		return title;
	}


	public boolean isPub() {
		return pub;
	}


	@Override
	public String getTypeName() {
		return "attachment";
	}


	public void setCategory(String category) {
		this.category = category;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public String getTableName() {
		return "att_file_id";
	}

	public void setType(long type) {
		this.type = type;
	}
	/**
	 * @param bid the bid to set
	 */
	public void setBid(String bid) {
		this.bid = bid;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setPub(boolean pub) {
        this.pub = pub;
    }

    /**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setRefTag(String refTag) {
		this.refTag = refTag;
	}

	public void setRefType(String refType) {
		this.refType = refType;
	}


	@Override
    public String getCoId() {
        return coId2;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
		this.title = title;
	}

    @Override
    public void setCoId(String coId) {
        this.coId2 = coId;
    }

    @Override
    public String getKey() { return "att_path"; }

    @Override
    public void setKey(String key) { setFileId(key );}

    /**
	 * Serialize instance to json
	 */
	@Override
	public String toJson() {
		JSONObject json;
		try {
			// Starts from the shared base keys and adds each attachment field under the key name
			// the ContentValues paths read. Android's org.json removes a key when its value is
			// null, so null string fields are absent from the output. A JSONException yields "{}".
			json = super.toBaseJson();
			json.put("att_co_id", getCoId());
			json.put("att_date", getDate());
			json.put("att_title", getTitle());
			json.put("att_desc", getDesc());
			json.put("att_text", getText());
			json.put("att_path", getPath());

            json.put("att_type", getType());
			json.put("att_refid", getRefId());
			json.put("att_reftype", getRefType());
			json.put("att_reftag", getRefTag());
			json.put("att_cat", getCategory());
            json.put("pub", isPub());
			json.put("att_bid", getBid());
			json.put("att_file_id", getFileId());
            return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}


	@Override
	public String getFileName() {
		// Builds a name from the title plus a dash and at most the first ten characters of the
		// text. Title "Scan" with text "Blood test results" gives "Scan-Blood test". A null text
		// returns the title alone, and a null title with text present gives a name starting with
		// "null-".
		String title = getTitle();
        String text = getText();
        if (text != null) {
            text = text.substring(0, text.length()<10 ? text.length() : 10);
            title += "-" + text;
        }
		return title;
	}

	@Override
	public String getCreatedBy() {
		return getPath();
	}

	public String getCategory() {
		return category;
	}

	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	@Override
	public String getKind() {
		return getTypeName();
	}

	public long getType() {
		return type;
	}

	@Override
	public String getUpdatedBy() {
		return getFileId();
	}

	/**
	 * @return the bid
	 */
	public String getBid() {
		return bid;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	@Override
	public ContentValues toContentValuesWithId(String json) {
		if (AppUtils.isBlank(json)) return null;
		try {
			ContentValues res = new ContentValues();
			// The update row is keyed by this object's local id, not by anything in the JSON.
			res.put("_id", getId());
			String[] cols = new String[]{"att_co_id",
					"att_date", "att_title", "att_desc", "att_text", "att_path", "att_type",
					"att_refid", "att_reftype", "att_reftag", "att_cat", "att_bid",
					"pub", "att_file_id"};
			// Only the five base update columns are appended, so idext, sid and ctime from the
			// JSON never enter an update row.
			cols = super.withUpdateColumns(cols);
			JSONObject item = new JSONObject(json);
			for (String col : cols) {
				putAttachmentField(col, item, res);
			}
			return res;
		} catch (JSONException e) {
			Log.v("AttachmentSyncData", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the refId
	 */
	public String getRefId() {
		return refId;
	}

    public String getFileId() {
        return fileId;
    }

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	public String getRefTag() {
		return refTag;
	}

	public String getRefType() {
		return refType;
	}

}
