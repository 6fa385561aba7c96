/*
 * Models a customer record and converts it between in-memory fields, a JSON string and Android
 * ContentValues rows for the SyncItem base class. toJson writes the base SyncItem fields first and
 * then the customer keys prefixed with en_. toContentValues parses a JSON string into a row for
 * insertion: putJsonField copies the raw JSON values, and _ID is set to null.
 * toContentValuesWithId builds an update row keyed by getId(): putCustomerField passes each JSON
 * value and the matching current getter value to the inherited put helpers. getFullName,
 * getSortableName, getDisplayName and getTitle derive display text from the stored name, phone and
 * gender fields.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer extends SyncItem implements Serializable {
	/**
	 * Pins the serialized form version; changing it makes customers serialized under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 8392262645107955105L;
    /**
     * Local row id, read by getId and written as the _ID column by toContentValuesWithId.
     */
    private long recordId;
    /**
     * Backing field for getCoId/setCoId, and the value toJson writes under en_co_id.
     */
    private String coId3;
    private String phone1, phone2, phone3;
    private String email, firstName, lastName;
    /**
     * pictureDetail is filled by setKey or storePictureDetail, and is returned by getUpdatedBy as
     * well as written under en_picd.
     */
    private String gender, pictureDetail;
    /**
     * Returned by getCreatedBy and written under en_pic.
     */
    private String picture;
    private String address, age;
    private Calendar dateOfBirth;
    private Calendar since;
    private boolean active;
    /**
     * Starts at -1 until setState is called, so -1 means no state has been assigned.
     */
    private int state = -1;
    /**
     * Of the twenty text slots, only text1 goes into JSON and content rows; the rest are reachable
     * through their accessors and getTextField.
     */
    private String text1, text2, text3, text4, text5, text6, text7, text8, text9, text10;
    private String text11, text12, text13, text14, text15, text16, text17, text18, text19, text20;
    private String referral;
    private String extra;
    /**
     * A value above zero marks a parent; see hasParent.
     */
    private long parentId;
    private String code;

    public Customer() {

    }

    /**
     * Sets only the id and the two name parts, leaving every other field at its default, including
     * state at -1.
     */
    public Customer(long id, String firstName, String lastName) {
        this.recordId = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public long getId() {
        return recordId;
    }

    @Override
    public String getFileName() {
        return getFullName();
    }

    @Override
    public String getTableName() {
        return "en_picd";
    }

    @Override
    public String getTypeName() {
        return "customer";
    }

    @Override
    public void setId(long id) {
        this.recordId = id;
    }

    @Override
    public void setKey(String value) {
        storePictureDetail(value);
    }

    @Override
    public String getKey() {
        return "en_pic";
    }

    @Override
    public String getCoId() {
        return coId3;
    }

    @Override
    public void setCoId(String value) {
        coId3 = value;
    }

    /**
     * Joins the first name and the last name with one space, for example "Ana" and "Lee" give "Ana
     * Lee"; it returns "" when both are blank.
     */
    public String getFullName() {
        String fullName = "";
        if (AppUtils.isNotBlank(firstName) || AppUtils.isNotBlank(lastName)) {
            fullName += AppUtils.toSafeString(firstName);
            if (AppUtils.isNotBlank(lastName)) {
                // The separator is added only when text already precedes it, so a lone last name
                // has no leading space.
                if (AppUtils.isNotBlank(fullName)) {
                    fullName += ' ';
                }
                fullName += AppUtils.toSafeString(lastName);
            }
        }
        return fullName;
    }

    /**
     * Prefers phone1, falls back to phone2, and otherwise returns ""; phone3 is never consulted.
     * StringUtils.isEmpty treats only null and "" as empty, so a phone made only of whitespace is
     * still chosen.
     */
    public String getDisplayName() {
        String displayName = "";
        if (!StringUtils.isEmpty(phone1)) {
            displayName = phone1;
        } else if (!StringUtils.isEmpty(phone2)) {
            displayName = phone2;
        }
        return displayName;
    }

    /**
     * Last name first, then a comma: "Ana" and "Lee" give "Lee, Ana". The comma is added only when
     * the accumulated last-name text is not blank.
     */
    public String getSortableName() {
        String fullName = "";
        if (AppUtils.isNotBlank(firstName) || AppUtils.isNotBlank(lastName)) {
            fullName += AppUtils.toSafeString(lastName);
            if (AppUtils.isNotBlank(fullName)) {
                fullName += ", ";
            }
            fullName += AppUtils.toSafeString(firstName);
        }
        return fullName;
    }

    /**
     * Gender "1" gives the male title string, and any other non-blank value, such as "2" or "x",
     * gives the female title. A blank gender leaves the title as "".
     */
    public String getTitle(Context context) {
        String title = "";
        if (AppUtils.isBlank(gender)) {  // Blank gender,  return title as BLANK

        } else if ("1".equals(gender)) {
            title = context.getString(R.string.title_male);
        } else {
            title = context.getString(R.string.title_female);
        }
        return title;
    }

    /**
     * Zero and negative ids both count as having no parent.
     */
    public boolean hasParent() {
        return parentId > 0;
    }

    /**
     * True only for the exact string "1"; null or any other value gives false.
     */
    public boolean isMale() {
        if (gender == null) {
            return false;
        } else if (gender.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the exact string "2", so a gender such as "x" is neither male nor female here.
     */
    public boolean isFemale() {
        if (gender == null) {
            return false;
        } else if (gender.equals("2")) {
            return true;
        } else {
            return false;
        }
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public Calendar getSince() {
        return since;
    }

    public void setSince(Calendar since) {
        this.since = since;
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDateOfBirth(Calendar date) {
        dateOfBirth = date;

    }

    public Calendar getDateOfBirth() {
        return dateOfBirth;

    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAge() {
        return age;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setGender(String gender) {
        this.gender = gender;

    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId2() {
        return parentId;
    }

    public String getText13() {
        return text13;
    }

    public void setText13(String text13) {
        this.text13 = text13;
    }

    public String getText14() {
        return text14;
    }

    public void setText14(String text14) {
        this.text14 = text14;
    }

    public String getText15() {
        return text15;
    }

    public void setText15(String text15) {
        this.text15 = text15;
    }

    public String getText10() {
        return text10;
    }

    public void setText10(String text10) {
        this.text10 = text10;
    }

    public String getText11() {
        return text11;
    }

    public void setText11(String text11) {
        this.text11 = text11;
    }

    public String getText12() {
        return text12;
    }

    public void setText12(String text12) {
        this.text12 = text12;
    }

    public String getText16() {
        return text16;
    }

    /**
     * Maps a column name from en_text1 to en_text20 onto the matching text slot. An unknown name
     * returns "", a known slot may return null, and a null field throws NullPointerException at
     * the first equals call.
     */
    public String getTextField(String field) {
        String text = "";
        if (field.equals("en_text1")) {
            text = getText1();
        } else if (field.equals("en_text2")) {
            text = getText2();
        } else if (field.equals("en_text3")) {
            text = getText3();
        } else if (field.equals("en_text4")) {
            text = getText4();
        } else if (field.equals("en_text5")) {
            text = getText5();
        } else if (field.equals("en_text6")) {
            text = getText6();
        } else if (field.equals("en_text7")) {
            text = getText7();
        } else if (field.equals("en_text8")) {
            text = getText8();
        } else if (field.equals("en_text9")) {
            text = getText9();
        } else if (field.equals("en_text10")) {
            text = getText10();
        } else if (field.equals("en_text11")) {
            text = getText11();
        } else if (field.equals("en_text12")) {
            text = getText12();
        } else if (field.equals("en_text13")) {
            text = getText13();
        } else if (field.equals("en_text14")) {
            text = getText14();
        } else if (field.equals("en_text15")) {
            text = getText15();
        } else if (field.equals("en_text16")) {
            text = getText16();
        } else if (field.equals("en_text17")) {
            text = getText17();
        } else if (field.equals("en_text18")) {
            text = getText18();
        } else if (field.equals("en_text19")) {
            text = getText19();
        } else if (field.equals("en_text20")) {
            text = getText20();
        }
        return text;
    }

    public void setText16(String text16) {
        this.text16 = text16;
    }

    public String getText17() {
        return text17;
    }

    public void setText17(String text17) {
        this.text17 = text17;
    }

    public String getText18() {
        return text18;
    }

    public void setText18(String text18) {
        this.text18 = text18;
    }

    public String getText19() {
        return text19;
    }

    public void setText19(String text19) {
        this.text19 = text19;
    }

    public String getText20() {
        return text20;
    }

    @Override
    public String getUpdatedBy() {
        return getPictureDetail();
    }

    public void setText20(String text20) {
        this.text20 = text20;
    }

    public void setText1(String text1) {
        this.text1 = text1;

    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;

    }

    public String getText3() {
        return text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;

    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;

    }

    public String getText5() {
        return text5;
    }

    public void setText5(String text5) {
        this.text5 = text5;

    }

    public String getText6() {
        return text6;
    }

    public void setText6(String text6) {
        this.text6 = text6;

    }

    public String getText7() {
        return text7;
    }

    public void setText7(String text7) {
        this.text7 = text7;

    }

    public String getText8() {
        return text8;
    }

    public void setText8(String text8) {
        this.text8 = text8;

    }

    public String getText9() {
        return text9;
    }

    public void setText9(String text9) {
        this.text9 = text9;

    }

    public String getPictureDetail() {
        return pictureDetail;
    }

    public void storePictureDetail(String pictureDetail) {
        this.pictureDetail = pictureDetail;
    }

    public String getGender() {
        return gender;
    }

    @Override
    public String getKind() {
        return "entity";
    }

    /**
     * Builds the update row for one field: it first lets the base class handle the field, then
     * each independent if passes the JSON value and the current getter value to the inherited put
     * helpers. Fields absent from the JSON are skipped entirely.
     */
    private void putCustomerField(String field, JSONObject item, ContentValues values) throws JSONException {
        if (item.has(field)) {
            super.putBaseField(field, item, values);  // Try to populate content values as a base field first.

            String value = item.getString(field);
            if (field.equals("en_co_id")) {
                // The co id column is compared using getRemoteId() rather than the coId3 field.
                putLong(values, value, field, getRemoteId());
            }
            if (field.equals("en_address")) {
                putString(values, value, field, this.getAddress());
            }
            if (field.equals("en_age")) {
                putString(values, value, field, this.getAge());
            }
            if (field.equals("en_dob")) {
                // A missing birth date is passed as null; otherwise it is formatted with
                // AppUtils.formatDateTimeSql.
                putString(values, value, field, this.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(getDateOfBirth().getTime()) : null);
            }
            if (field.equals("en_email")) {
                putString(values, value, field, this.getEmail());
            }
            if (field.equals("en_fname")) {
                putString(values, value, field, this.getFirstName());
            }
            if (field.equals("en_lname")) {
                putString(values, value, field, this.getLastName());
            }
            if (field.equals("en_name")) {
                // en_name is derived from getFullName rather than from a stored field.
                putString(values, value, field, this.getFullName());
            }
            if (field.equals("en_refer")) {
                putString(values, value, field, this.getReferral());
            }
            if (field.equals("en_gender")) {
                putString(values, value, field, this.getGender());
            }
            if (field.equals("en_since")) {
                putString(values, value, field, this.getSince() != null ? AppUtils.formatDateTimeSql(this.getSince().getTime()) : null);
            }
            if (field.equals("en_phone1")) {
                putString(values, value, field, this.getPhone1());
            }
            if (field.equals("en_phone2")) {
                putString(values, value, field, this.getPhone2());
            }
            if (field.equals("en_phone3")) {
                putString(values, value, field, this.getPhone3());
            }
            if (field.equals("en_pic")) {
                putString(values, value, field, this.getPicture());
            }
            if (field.equals("en_picd")) {
                putString(values, value, field, this.getPictureDetail());
            }
            if (field.equals("en_text1")) {
                putString(values, value, field, this.getText1());
            }
            if (field.equals("en_code")) {
                putString(values, value, field, this.getCode());
            }
            if (field.equals("en_parent")) {
                putLong(values, value, field, this.getParentId2());
            }
        }
    }

    /**
     * Copies one JSON value into the insert row without comparing it to this object's fields;
     * absent keys are skipped.
     */
    private void putJsonField(String field, JSONObject item, ContentValues values) throws JSONException {
        if (item.has(field)) {
            final String value = item.getString(field);
            if (field.equals("isinactive") || field.equals("isdel")) {
                // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" stores 1,
                // while "1" or "yes" store 0.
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
            final String[] customerFields = {"en_co_id",
                    "en_fname",
                    "en_lname",
                    "en_name",
                    "en_email",
                    "en_age",
                    "en_refer",
                    "en_gender",
                    "en_dob",
                    "en_since",
                    "en_phone1",
                    "en_phone2",
                    "en_phone3",
                    "en_pic",
                    "en_picd",
                    "en_text1",
                    "en_address",
                    "en_code",
                    "en_parent"};
            String[] fields = super.withBaseColumns(customerFields);  // Append base fields as well

            // A malformed string throws JSONException here, which is logged and turns into a null
            // result.
            JSONObject item = new JSONObject(json);
            for (String field : fields) {
                putJsonField(field, item, values);
            }
            // _ID is stored as null, in contrast with toContentValuesWithId, which stores getId().
            values.putNull(BaseColumns._ID);
            return values;
        } catch (JSONException e) {
            Log.v("CustomerData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = toBaseJson();  // Add base "SyncItem" fields to Json object first

            json.put("en_co_id", this.getCoId());
            json.put("en_fname", this.getFirstName());
            json.put("en_lname", this.getLastName());
            json.put("en_email", this.getEmail());
            json.put("en_name", this.getFullName());
            json.put("en_age", this.getAge());
            json.put("en_refer", this.getReferral());
            json.put("en_gender", this.getGender());
            json.put("en_dob", this.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(this.getDateOfBirth().getTime()) : null);
            json.put("en_since", this.getSince() != null ? AppUtils.formatDateTimeSql(this.getSince().getTime()) : null);
            json.put("en_phone1", this.getPhone1());
            json.put("en_phone2", this.getPhone2());
            json.put("en_phone3", this.getPhone3());
            json.put("en_pic", this.getPicture());
            json.put("en_picd", this.getPictureDetail());
            json.put("en_text1", this.getText1());
            json.put("en_address", this.getAddress());
            json.put("en_code", this.getCode());
            // en_parent is written only for a non-zero parent id, so zero never appears in the
            // JSON.
            if (this.getParentId2() != 0) {
                json.put("en_parent", this.getParentId2());
            }
            json.put("isinactive", this.isInactive());
            json.put("en_code", this.getCode());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned only when a put throws JSONException.
        return "{}";
    }

    @Override
    public ContentValues toContentValuesWithId(String json) {
        if (AppUtils.isBlank(json)) {
            return null;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(BaseColumns._ID, getId());
            JSONObject item = new JSONObject(json);

            final String[] customerFields = {"en_co_id",
                    "en_fname",
                    "en_lname",
                    "en_name",
                    "en_email",
                    "en_age",
                    "en_refer",
                    "en_gender",
                    "en_dob",
                    "en_since",
                    "en_phone1",
                    "en_phone2",
                    "en_phone3",
                    "en_pic",
                    "en_picd",
                    "en_text1",
                    "en_address",
                    "en_code",
                    "en_parent"};
            String[] fields = super.withUpdateColumns(customerFields);  // Add base fields as well

            for (String field : fields) {
                putCustomerField(field, item, values);
            }
            return values;
        } catch (JSONException e) {
            Log.v("CustomerData", "Failed to parse json: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns 0 when no birth date is set, so a missing date cannot be told apart from one at the
     * epoch.
     */
    public long getDateOfBirthMillis() {
        return dateOfBirth != null ? dateOfBirth.getTimeInMillis() : 0;
    }

    @Override
    public String getCreatedBy() {
        return getPicture();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
