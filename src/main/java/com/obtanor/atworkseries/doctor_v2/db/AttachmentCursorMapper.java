/*
 * Turns the cursor's current row into an AttachmentData: each value is read by column name through
 * the AppDatabase helpers and then copied onto the object through its setters.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.database.Cursor;

import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;

public class AttachmentCursorMapper {
  /**
   * Projection that selects every column, so each column fromCursor reads by name is present.
   */
  public static final String[] allColumns = { "*" };

  /**
   * The cursor must already be positioned on a row; this method neither moves nor closes it.
   */
  public static AttachmentData fromCursor(Cursor cursor) {

    long id = AppDatabase.getLongColumn(cursor, "_id");

    long date = AppDatabase.getLongColumn(cursor, "att_date");
    String title = AppDatabase.getStringValue(cursor, "att_title");
    String category = AppDatabase.getStringValue(cursor, "att_cat");
    String path = AppDatabase.getStringValue(cursor, "att_path");
    String bid = AppDatabase.getStringValue(cursor, "att_bid");
    String refId = AppDatabase.getStringValue(cursor, "att_refid");
    String refType = AppDatabase.getStringValue(cursor, "att_reftype");
    String refTag = AppDatabase.getStringValue(cursor, "att_reftag");
    String text = AppDatabase.getStringValue(cursor, "att_text");
    String desc = AppDatabase.getStringValue(cursor, "att_desc");
    int type = AppDatabase.getIntColumn(cursor, "att_type");
    long coId = AppDatabase.getLongColumn(cursor, "att_co_id");
    boolean pub = AppDatabase.readBoolean(cursor, "pub");
    boolean deleted = AppDatabase.readBoolean(cursor, "isdel");
    long utime = AppDatabase.getLongColumn(cursor, "utime");
    long ctime = AppDatabase.getLongColumn(cursor, "ctime");
    String idext = AppDatabase.getStringValue(cursor, "idext");
      String sid = AppDatabase.getStringValue(cursor, "sid");
    String cby = AppDatabase.getStringValue(cursor, "cby");
    String uby = AppDatabase.getStringValue(cursor, "uby");

    AttachmentData data = new AttachmentData(type, title);

    // The row id sets both the id and the timestamp, and several att_ columns feed setters of
    // other names, for example att_text into setMimeType and att_cat into setLocalPath.
    data.setId(id);
    data.setTimestamp(id);
    data.setDescription(desc);
    data.setStoredName(path);
    data.setMimeType(text);
    data.setThumbPath(bid);
    data.setOriginalName(refId);
    data.setUrl(refType);
    data.setNotes(refTag);
    data.setShared(pub);
    data.setLocalPath(category);

    data.setRemoteId(coId);

    data.setType(type);
    data.setTitle(title);

    data.setDate(date);

    data.setIdExt(idext);

      data.setData(sid);

    // utime sets both the utime field and the modified date.
    data.setUtime(utime);
    data.setCtime(ctime);
    data.setModifiedDate(utime);

    data.setCby(cby);
    data.setUby(uby);

    data.setDeleted(deleted);

    return data;
  }

}
