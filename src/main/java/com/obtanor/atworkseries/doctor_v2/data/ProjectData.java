/*
 * Holds one project record for sync between the local database and JSON: its row id, appointment
 * dates, status, customer entity, location and twenty free-text fields. toJson writes part of
 * these fields as a JSON string, with dates as epoch milliseconds. toContentValues and
 * toContentValuesWithId go the other way, turning such a JSON string into ContentValues for an
 * insert with a null row id or for an update keyed on this object's id. The same key names, such
 * as pr_date or pr_text1, serve as JSON keys and column names, and display helpers build titles,
 * file names and status colours from the fields.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectData extends SyncItem {

    /**
     * Local row id; toContentValuesWithId writes it as _id, while toContentValues always puts a
     * null _id.
     */
    long id;

    long updateTime;

    /**
     * Returned by getParentId3 and written by toJson under pr_parent.
     */
    String parentId;

    /**
     * Of the free-text fields only purpose and text1 to text3 pass through toJson and the
     * ContentValues builders; text4 to text20 are reached only through their accessors and
     * getTextByName.
     */
    String purpose, text1, text2, text3, text4, text5, text6, text7, text8, text9;

    String text10, text11, text12, text13, text14, text15, text16, text17, text18, text19, text20, category;

    Calendar appointmentDate;

    Calendar appointmentDate2;

    Customer entity;

    LocationData location;

    /**
     * Status code kept as a string; colorForStatus tells apart only "1", "2" and "3".
     */
    String status;

    String fileNo, fileDate;

    /**
     * @param status
     * @return The resource ID of the color for the status
     */
    public static int colorForStatus(String status, Calendar date) {
        // Status "1" gives red_300 when date is earlier than now and green_300 otherwise, "2"
        // gives blue_300, and "3", any other code or null all give grey_500; for example status
        // "1" with yesterday's date returns red_300. date is read before the status is checked, so
        // it must be non-null even when the status is not "1".
        boolean isPast = date.before(Calendar.getInstance());

        // equals is called on the literal, so a null status falls through to grey rather than
        // throwing.
        if ("1".equals(status)) {
            return (isPast ? com.obtanor.atworkseries.doctor_v2.R.color.red_300
                    : com.obtanor.atworkseries.doctor_v2.R.color.green_300);
        } else if ("2".equals(status)) {
            return com.obtanor.atworkseries.doctor_v2.R.color.blue_300;
        } else if ("3".equals(status)) {
            return com.obtanor.atworkseries.doctor_v2.R.color.grey_500;
        }

        return com.obtanor.atworkseries.doctor_v2.R.color.grey_500;
    }

    /**
     * Copies one key from the JSON into the ContentValues only when the JSON has it, so the row
     * carries only columns the JSON supplied. isinactive and isdel become 1 when the text is
     * "true" in any case and 0 otherwise, pr_date and pr_date2 are read as epoch milliseconds and
     * stored as the text from AppUtils.formatDateTimeSql, and any other key is stored as its
     * string form.
     */
    private void putJsonField(String key, JSONObject obj, ContentValues cv) throws JSONException {
        if (obj.has(key)) {
            String value = obj.getString(key);

            if (key.equals("isinactive") || key.equals("isdel")) {
                cv.put(key, Boolean.valueOf(value) ? 1 : 0);
            } else if (key.equals("pr_date") || key.equals("pr_date2")) {
                if (value != null) {
                    // A date value that is not a whole number makes Long.parseLong throw
                    // NumberFormatException, which is not a JSONException, so the callers' catch
                    // blocks do not handle it.
                    cv.put(key, AppUtils.formatDateTimeSql(new Date(Long.parseLong(value))));
                }
            } else {
                cv.put(key, value);
            }
        }
    }

    /**
     * Used by toContentValuesWithId for each update column present in the JSON. The key first goes
     * to the base class's putBaseField; then, for project keys, the JSON value is passed to
     * putLong, putString or putDate along with this object's current value for the same field.
     * pr_entity_id needs a non-null entity, while a null location is passed on as a null parent
     * id.
     */
    private void putLinkedField(String key, JSONObject obj, ContentValues cv) throws JSONException {
        if (obj.has(key)) {
            super.putBaseField(key, obj, cv);

            String value = obj.getString(key);

            if (key.equals("pr_co_id"))
                putLong(cv, value, key, getRemoteId());

            if (key.equals("pr_name"))
                putString(cv, value, key, getPurpose());

            if (key.equals("pr_date"))
                putDate(cv, value, key, getAppointmentDate());

            if (key.equals("pr_date2"))
                putDate(cv, value, key, getAppointmentDate2());

            if (key.equals("pr_entity_id"))
                putString(cv, value, key, getEntity().getParentId());

            if (key.equals(("pr_loc")))
                putString(cv, value, key, getLocation() != null ? getLocation().getParentId() : null);

            if (key.equals("pr_status"))
                putString(cv, value, key, getStatus());

            if (key.equals("pr_text1"))
                putString(cv, value, key, getText1());

            if (key.equals("pr_text2"))
                putString(cv, value, key, getText2());

            if (key.equals("pr_text3"))
                putString(cv, value, key, getText3());

            else if (key.equals(("pr_cat")))
                putString(cv, value, key, getCategory());

        }
    }


  /**
   * Looks up a text field by column name, e.g. "pr_text7" returns text7. An unset field returns
   * null, and a name other than pr_text1 to pr_text20 returns an empty string; fieldName must not
   * be null.
   */
  public String getTextByName(String fieldName) {
      if (fieldName.equals("pr_text1"))
          return getText1();
      else if (fieldName.equals("pr_text2"))
          return getText2();
      else if (fieldName.equals("pr_text3"))
          return getText3();
      else if (fieldName.equals("pr_text4"))
          return getText4();
      else if (fieldName.equals("pr_text5"))
          return getText5();
      else if (fieldName.equals("pr_text6"))
          return getText6();
      else if (fieldName.equals("pr_text7"))
          return getText7();
      else if (fieldName.equals("pr_text8"))
          return getText8();
      else if (fieldName.equals("pr_text9"))
          return getText9();
      else if (fieldName.equals("pr_text10"))
          return getText10();
      else if (fieldName.equals("pr_text11"))
          return getText11();
      else if (fieldName.equals("pr_text12"))
          return getText12();
      else if (fieldName.equals("pr_text13"))
          return getText13();
      else if (fieldName.equals("pr_text14"))
          return getText14();
      else if (fieldName.equals("pr_text15"))
          return getText15();
      else if (fieldName.equals("pr_text16"))
          return getText16();
      else if (fieldName.equals("pr_text17"))
          return getText17();
      else if (fieldName.equals("pr_text18"))
          return getText18();
      else if (fieldName.equals("pr_text19"))
          return getText19();
      else if (fieldName.equals("pr_text20"))
          return getText20();
      return "";
  }

    public void setText7(String text7) {
        this.text7 = text7;
    }

    @Override
    public ContentValues toContentValues(String tableName, String data) {
        // Builds insert values from the JSON string, not from this object's fields: blank input
        // gives null, otherwise each base column and each listed project column goes through
        // putJsonField.
        if (AppUtils.isBlank(data))
            return null;

        try {
            ContentValues cv = new ContentValues();

            JSONObject jo = new JSONObject(data);

            String[] columns = super.withBaseColumns(new String[]{
                    "pr_co_id", "pr_name", "pr_date", "pr_date2", "pr_entity_id", "pr_loc", "pr_status",
                    "pr_text1", "pr_text2", "pr_text3", "pr_cat"});

            for (String column :  columns) {
                putJsonField(column, jo, cv);
            }

            // Set after the copy loop, so any _id from the JSON is replaced by null and the insert
            // carries no explicit id.
            cv.putNull("_id");

            return cv;
        } catch (JSONException e) {
            // Malformed JSON is logged at verbose level and ends in null, the same result as blank
            // input.
            Log.v("VisitData", "Failed to parse json: " + e.getMessage());
        }

        return null;
    }

    public String getText1() {
        return text1;
    }


    public void setText8(String text8) {
        this.text8 = text8;
    }

    public String getText10() {
        return text10;
    }

    public void setText9(String text9) {
        this.text9 = text9;
    }

    @Override
    public String getTypeName() {
        return "project";
    }

    public String getText11() {
        return text11;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getText12() {
        return text12;
    }

    /**
     * Joins the entity's full name and the purpose, passed through AppUtils.trimOrEmpty, with " :
     * " between them; entity must be set or this throws NullPointerException.
     */
    public String getDisplayTitle(Company sourceCompany) {

        String displayTitle = entity.getFullName() + " : " + AppUtils.trimOrEmpty(purpose);

        return displayTitle;
    }

    public String getText13() {
        return text13;
    }

    public String getText14() {
        return text14;
    }

    public String getText15() {
        return text15;
    }

    public String getText16() {
        return text16;
    }

    public String getText17() {
        return text17;
    }

    public String getText18() {
        return text18;
    }

    public String getText19() {
        return text19;
    }

    public String getText2() {
        return text2;
    }

    public String getText20() {
        return text20;
    }

    public String getText3() {
        return text3;
    }

    public String getText4() {
        return text4;
    }

    public String getText5() {
        return text5;
    }

    @Override
    public String getFileName() {
        // Formats the appointment date in the default locale's short date style, then appends " -
        // " and the entity's full name; appointmentDate and entity must both be non-null.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

        return formatter.format(getAppointmentDate().getTime()) + " - " + getEntity().getFullName();
    }


    public String getText6() {
        return text6;
    }

    public String getText7() {
        return text7;
    }

    public String getText8() {
        return text8;
    }

    public String getText9() {
        return text9;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEntity(Customer entity) {
        this.entity = entity;
    }

    public void setAppointmentDate(Calendar appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public void setAppointmentDate2(Calendar appointmentDate) {
        this.appointmentDate2 = appointmentDate;
    }

    public void setLocation(LocationData location) {
        this.location = location;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReserved1(String reserved) {
    }

    @Override
    public String toJson() {
        try {
            // Starts from the base class's JSON and adds the project fields. In org.json, put with
            // a null value removes the key, so an unset date, location, purpose, status, text or
            // category leaves that key out instead of writing null.
            JSONObject json = super.toBaseJson();

            json.put("pr_name", getPurpose());
            json.put("pr_date", getAppointmentDate() != null ? getAppointmentDate().getTimeInMillis() : null);
            json.put("pr_date2", getAppointmentDate2() != null ? getAppointmentDate2().getTimeInMillis() : null);
            // Unlike the location, the entity is read with no null check, so toJson needs an
            // entity to be set.
            json.put("pr_entity_id", getEntity().getParentId());
            json.put("pr_loc", getLocation() != null ? getLocation().getParentId() : null);
            json.put("pr_status", getStatus());
            json.put("pr_text1", getText1());
            json.put("pr_text2", getText2());
            json.put("pr_text3", getText3());
            json.put("pr_cat", getCategory());
            json.put("pr_co_id", getCoId());
            // pr_parent carries parentId, read through getParentId3.
            json.put("pr_parent", getParentId3());


            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when building the JSON throws a JSONException, so callers get an empty object
        // rather than null.
        return "{}";
    }

    public void setReserved2(String reserved2) {
    }

    @Override
    public long getId() {
        return id;
    }

    public void setFileDate(String dateString) {
        this.fileDate = dateString;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setText10(String text10) {
        this.text10 = text10;
    }

    public void setText11(String text11) {
        this.text11 = text11;
    }

    public void setText12(String text12) {
        this.text12 = text12;
    }

    public void setText13(String text13) {
        this.text13 = text13;
    }

    public void setText14(String text14) {
        this.text14 = text14;
    }


    public void setText15(String text15) {
        this.text15 = text15;
    }

    public void setText16(String text16) {
        this.text16 = text16;
    }

    public void setText17(String text17) {
        this.text17 = text17;
    }

    public void setText18(String text18) {
        this.text18 = text18;
    }

    public void setText19(String text19) {
        this.text19 = text19;
    }


    public String getCategory() {
        return category;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public Customer getEntity() {
        return entity;
    }

    @Override
    public String getKind() {
        return "project";
    }

    public Calendar getAppointmentDate() {
        return appointmentDate;
    }


    public void setText20(String text20) {
        this.text20 = text20;
    }

    public Calendar getAppointmentDate2() {
        return appointmentDate2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public LocationData getLocation() {
        return location;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public void setText5(String text5) {
        this.text5 = text5;
    }

    @Override
    public ContentValues toContentValuesWithId(String data) {
        // Builds update values: _id comes from this object's id, not from the JSON. Then each
        // column from withUpdateColumns plus the project columns goes through putLinkedField.
        // Blank input gives null, and malformed JSON is logged and also gives null.
        if (AppUtils.isBlank(data))
            return null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("_id", getId());

            JSONObject jo = new JSONObject(data);

            String[] columns = super.withUpdateColumns(new String[]{
                    "pr_co_id", "pr_name", "pr_date", "pr_date2", "pr_entity_id", "pr_loc",
                    "pr_status", "pr_text1", "pr_text2", "pr_text3", "pr_cat"});

            for (String column :  columns) {
                putLinkedField(column, jo, cv);
            }

            return cv;
        } catch (JSONException e) {
            Log.v("VisitData", "Failed to parse json: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns parentId, the value set through setParentId.
     */
    public String getParentId3() {
        return parentId;
    }

    public void setText6(String text6) {
        this.text6 = text6;
    }

    public long getUpdateTime() {
        return updateTime;
    }


    public String getStatus() {
        return status;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileNo() {
        return fileNo;
    }
}
