package com.obtanor.atworkseries.doctor_v2.db;
import android.database.Cursor;

import com.obtanor.atworkseries.doctor_v2.data.Attachment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ItemData;
import com.obtanor.atworkseries.doctor_v2.data.LineData;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.PaymentData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.data.TemplatePrintData;
import com.obtanor.atworkseries.doctor_v2.data.TransactionData;
import com.obtanor.atworkseries.doctor_v2.sync.PrefsRecord;
import java.io.Serializable;
import java.util.Calendar;

public class AppDatabase implements Serializable {

    /**
     * Builds one data object from the current row of the cursor, choosing the mapping by the type
     * key. The cursor must already sit on a row, and the query must supply the column aliases that
     * branch reads. Returns null for a null cursor or an unrecognised key.
     */
    public Object mapCursor(String type, Cursor c) {

        // A null cursor short-circuits before any column lookup.
        if(c == null) return null;

        if("company".equals(type)) {
            long id = getLongColumn(c, "_id");
            String coSid = getStringValue(c, "sid");
            String coAddress = getStringValue(c, "co_address");
            String coTitle = getStringValue(c, "co_title");
            String coSpecial = getStringValue(c, "co_special");
            String coLicense = getStringValue(c, "co_lic");
            String coSchedule = getStringValue(c, "co_sched");
            String coCurrency = getStringValue(c, "co_currency");
            String coEmail = getStringValue(c, "co_email");
            String coIdExt = getStringValue(c, "idext");
            boolean coDefault = readBoolean(c, "co_isdefault");
            String coLocale = getStringValue(c, "co_locale");
            String coPhone = getStringValue(c, "co_phone");
            String coName = getStringValue(c, "co_name");
            boolean coIssys = readBoolean(c, "issys");
            boolean coIsDel = readBoolean(c, "isdel");
            boolean coIsInactive = readBoolean(c, "isinactive");
            String coCBY = getStringValue(c, "cby");
            String coUBY = getStringValue(c, "uby");
            long coCDT = getLongColumn(c, "ctime");
            long coUDT = getLongColumn(c, "utime");


            Company co = new Company();
            // Address, email, name and phone are never left null. Schedule, currency, locale,
            // title, special and license may pass through as null.
            co.setAddress(coAddress !=  null ? coAddress : "");
            co.setSchedule(coSchedule);
            co.setCurrency(coCurrency);
            co.setDefault(coDefault);
            co.setEmail(coEmail != null ? coEmail : "");
            co.setId(id);
            co.setLocale(coLocale);
            co.setName(coName != null ? coName : "");
            co.setPhone(coPhone != null ? coPhone : "");
            co.setTitle(coTitle);
            co.setSpecial(coSpecial);
            co.setLicense(coLicense);
            co.setDeleted(coIsDel);
            co.setIdExt(coIdExt);
            // The sid column is stored through setData, and every other record type here follows
            // the same pattern.
            co.setData(coSid);
            co.setInactive(coIsInactive);
            co.setSystem(coIssys);
            co.setCby(coCBY);
            co.setUby(coUBY);
            co.setCtime(coCDT);
            co.setUtime(coUDT);


            return co;
        }

        if("entity".equals(type)) {

            // Entity rows use prefixed aliases such as en__id, so the query must alias the columns
            // rather than select the bare table names.
            long id = getLongColumn(c, "en__id");
            long coId = getLongColumn(c, "en_co_id");
            String coIdExt = getStringValue(c, "co_idext");
            long parent = getLongColumn(c, "en_parent");
            String enfName = getStringValue(c, "en_fname");
            String enlName = getStringValue(c, "en_lname");
            getStringValue(c, "en_name");
            String age = getStringValue(c, "en_age");
            String phone1 = getStringValue(c, "en_phone1");
            String phone2 = getStringValue(c, "en_phone2");
            String referral = getStringValue(c, "en_refer");
            String email = getStringValue(c, "en_email");
            String pic = getStringValue(c, "en_pic");
            String pictureDetail = getStringValue(c, "en_picd");

            String code = getStringValue(c, "en_code");
            String gender = getStringValue(c, "en_gender");
            String address = getStringValue(c, "en_address");
            Calendar dob = readDate(c, "en_dob");
            String text1 = getStringValue(c, "en_text1");
            String text2 = getStringValue(c, "en_text2");
            String text3 = getStringValue(c, "en_text3");
            String text4 = getStringValue(c, "en_text4");
            String text5 = getStringValue(c, "en_text5");
            String text6 = getStringValue(c, "en_text6");
            String text7 = getStringValue(c, "en_text7");
            String text8 = getStringValue(c, "en_text8");
            String text9 = getStringValue(c, "en_text9");
            String text10 = getStringValue(c, "en_text10");
            String text11 = getStringValue(c, "en_text11");
            String text12 = getStringValue(c, "en_text12");
            String text13 = getStringValue(c, "en_text13");
            String text14 = getStringValue(c, "en_text14");
            String text15 = getStringValue(c, "en_text15");
            String text16 = getStringValue(c, "en_text16");
            String text17 = getStringValue(c, "en_text17");
            String text18 = getStringValue(c, "en_text18");
            String text19 = getStringValue(c, "en_text19");
            String text20 = getStringValue(c, "en_text20");
            Calendar since = readDate(c, "en_since");
            long cdt = getLongColumn(c, "en_ctime");
            long udt = getLongColumn(c, "en_utime");
            boolean eactive = readBoolean(c, "en_isinactive");
            boolean isdel = readBoolean(c, "en_isdel");

            Customer ld = new Customer(id, enfName, enlName);
            // The same split holds in every branch: setRemoteId receives the numeric company key
            // and setCoId receives the company's external id string.
            ld.setRemoteId(coId);
            ld.setCoId(coIdExt);
            // The constructor receives the raw last name, which may be null, so it is replaced
            // afterwards. The first name is not normalised and may stay null.
            if(enlName == null) {
                ld.setLastName("");
            }

            // Most entity text fields are replaced with "" when null, so screens can read them
            // without null checks. The code field and the two dates are set as read.
            ld.setAge(age != null ? age : "");
            ld.setEmail(email != null ? email : "");

            ld.setPhone1(phone1 != null ? phone1 : "");
            ld.setPhone2(phone2 != null ? phone2 : "");
            ld.setPicture(pic !=  null ? pic : "");
            ld.storePictureDetail(pictureDetail != null ? pictureDetail : "");
            ld.setReferral(referral != null ? referral : "");
            ld.setDateOfBirth(dob);
            // A missing gender becomes "0", not the empty string every other text field here gets.
            ld.setGender(gender != null ? gender : "0");
            ld.setText1(text1 != null ? text1 : "");
            ld.setText2(text2 !=  null ? text2 : "");
            ld.setText3(text3 !=  null ? text3 : "");
            ld.setText4(text4 != null ? text4 : "");
            ld.setText5(text5 != null ? text5 : "");
            ld.setText6(text6 != null ? text6 : "");
            ld.setText7(text7 != null ? text7 : "");
            ld.setText8(text8 != null ? text8 : "");
            ld.setText9(text9 != null ?text9 : "");
            ld.setText10(text10 != null ? text10 : "");
            ld.setText11(text11 != null ? text11 : "");
            ld.setText12(text12 != null ? text12 : "");
            ld.setText13(text13 != null ? text13 : "");
            ld.setText14(text14 != null ? text14 : "");
            ld.setText15(text15 != null ? text15 : "");
            ld.setText16(text16 != null ? text16 : "");
            ld.setText17(text17 != null ? text17 : "");
            ld.setText18(text18 != null ? text18 : "");
            ld.setText19(text19 != null ? text19 : "");
            ld.setText20(text20 != null ? text20 : "");
            ld.setParentId(parent);
            ld.setAddress(address != null ? address : "");
            ld.setCtime(cdt);
            ld.setUtime(udt);
            ld.setDeleted2(!eactive);
            ld.setCode(code);
            ld.setSince(since);
            ld.setId(getLongColumn(c, "en__id"));
            ld.setIdExt(getStringValue(c, "en_idext"));
            ld.setUtime(getLongColumn(c, "en_utime"));
            ld.setCtime(getLongColumn(c, "en_ctime"));
            ld.setSti(getLongColumn(c, "en_sti"));
            ld.setData(getStringValue(c, "en_sid"));
            ld.setCby(getStringValue(c, "en_cby"));
            ld.setUby(getStringValue(c, "en_uby"));
            ld.setDeleted(isdel);

            return ld;

        }

        if("project".equals(type)) {
            // The project's own id comes from the unprefixed _id column, while its audit fields
            // come from the v_ aliases.
            long id = getLongColumn(c, "_id");
            String v_IdExt = getStringValue(c, "v_idext");

            long co = getLongColumn(c, "pr_co_id");
            String c_idExt = getStringValue(c, "c_idext");

            String purpose = getStringValue(c, "pr_name");
            String category = getStringValue(c, "pr_cat");
            Calendar apptDate = readDate(c, "pr_date");
            Calendar apptDate2 = readDate(c, "pr_date2");

            String text1 = getStringValue(c, "pr_text1");
            String text2 = getStringValue(c, "pr_text2");
            String text3 = getStringValue(c, "pr_text3");
            String text4 = getStringValue(c, "pr_text4");
            String text5 = getStringValue(c, "pr_text5");
            String text6 = getStringValue(c, "pr_text6");
            String text7 = getStringValue(c, "pr_text7");
            String text8 = getStringValue(c, "pr_text8");
            String text9 = getStringValue(c, "pr_text9");
            String text10 = getStringValue(c, "pr_text10");
            String text11 = getStringValue(c, "pr_text11");
            String text12 = getStringValue(c, "pr_text12");
            String text13 = getStringValue(c, "pr_text13");
            String text14 = getStringValue(c, "pr_text14");
            String text15 = getStringValue(c, "pr_text15");
            String text16 = getStringValue(c, "pr_text16");
            String text17 = getStringValue(c, "pr_text17");
            String text18 = getStringValue(c, "pr_text18");
            String text19 = getStringValue(c, "pr_text19");
            String text20 = getStringValue(c, "pr_text20");

            long tlocationId = getLongColumn(c, "pr_loc");
            String tlocationName = getStringValue(c, "loc_name");
            String tlocationAddress = getStringValue(c, "loc_address");
            String tlocationEmail = getStringValue(c, "loc_email");
            String tlocationPhone = getStringValue(c, "loc_phone");
            String lIdExt = getStringValue(c, "l_idext");

            // pr_status holds the status key as a string. It is also passed to setStatus again
            // further down.
            String statId = getStringValue(c, "pr_status");
            String statExtId = getStringValue(c, "STATUS_EXTERNAL_ID");
            String statName = getStringValue(c, "st_name");
            String statColor = getStringValue(c, "st_color");
            String statType = getStringValue(c, "st_type");

            String cby = getStringValue(c, "v_cby");
            long cdt = getLongColumn(c, "v_ctime");
            long udt = getLongColumn(c, "v_utime");
            String uby = getStringValue(c, "v_uby");
            boolean isDel = readBoolean(c, "v_isdel");

            // The pr_parent column is what ends up in setUpdateTime further down.
            long updateTime = getLongColumn(c, "pr_parent");

            //entity items
            long en__id = getLongColumn(c, "pr_entity_id");
            String en_Address = getStringValue(c, "en_address");
            String en_Email = getStringValue(c, "en_email");

            String en_FirstName = getStringValue(c, "en_fname");
            String en_LastName = getStringValue(c, "en_lname");
            String en_Gender = getStringValue(c, "en_gender");
            String en_Age = getStringValue(c, "en_age");

            String en_Picture = getStringValue(c, "en_pic");
            String en_PictureDetail = getStringValue(c, "en_picd");


            Calendar en_Since = readDate(c, "en_since");
            Calendar en_DateOfBirth = readDate(c, "en_dob");
            String en_Phone1 = getStringValue(c, "en_phone1");
            String en_Phone2 = getStringValue(c, "en_phone2");

            String en_Text1 = getStringValue(c, "en_text1");
            String en_Text2 = getStringValue(c, "en_text2");
            String en_Text3 = getStringValue(c, "en_text3");
            String en_Text4 = getStringValue(c, "en_text4");
            String en_Text5 = getStringValue(c, "en_text5");
            String en_Text6 = getStringValue(c, "en_text6");
            String en_Text7 = getStringValue(c, "en_text7");
            String en_Text8 = getStringValue(c, "en_text8");
            String en_Text9 = getStringValue(c, "en_text9");
            String en_Text10 = getStringValue(c, "en_text10");
            String en_Text11 = getStringValue(c, "en_text11");
            String en_Text12 = getStringValue(c, "en_text12");
            String en_Text13 = getStringValue(c, "en_text13");
            String en_Text14 = getStringValue(c, "en_text14");
            String en_Text15 = getStringValue(c, "en_text15");
            String en_Text16 = getStringValue(c, "en_text16");
            String en_Text17 = getStringValue(c, "en_text17");
            String en_Text18 = getStringValue(c, "en_text18");
            String en_Text19 = getStringValue(c, "en_text19");
            String en_Text20 = getStringValue(c, "en_text20");

            String en_Referral = getStringValue(c, "en_refer");

            getStringValue(c, "ENTITY_CREATEDBY");
            long en_CreatedDate = getLongColumn(c, "ENTITY_DATECREATED");
            long en_LastUpdated = getLongColumn(c, "ENTITY_LASTUPDATED");
            getStringValue(c, "ENTITY_LASTUPDATEDBY");
            String enIdExt = getStringValue(c, "e_idext");

            // The joined patient columns are copied as read, with no null-to-empty replacement,
            // unlike the entity branch. Callers of the nested customer must therefore handle null
            // strings.
            Customer customerItem = new Customer();
            customerItem.setRemoteId(co);
            // The nested customer takes its id from pr_entity_id and its external id from e_idext,
            // not from any en__id column.
            customerItem.setId(en__id);
            customerItem.setAddress(en_Address);
            customerItem.setAge(en_Age);
            customerItem.setIdExt(enIdExt);
            customerItem.setGender(en_Gender);
            customerItem.setDateOfBirth(en_DateOfBirth);

            customerItem.setCtime(en_CreatedDate);
            customerItem.setUtime(en_LastUpdated);
            customerItem.setEmail(en_Email);
            customerItem.setFirstName(en_FirstName);
            customerItem.setLastName(en_LastName);
            customerItem.setPhone1(en_Phone1);
            customerItem.setPhone2(en_Phone2);
            customerItem.setPicture(en_Picture);
            customerItem.storePictureDetail(en_PictureDetail);
            customerItem.setSince(en_Since);
            customerItem.setReferral(en_Referral);

            customerItem.setText1(en_Text1);
            customerItem.setText2(en_Text2);
            customerItem.setText3(en_Text3);
            customerItem.setText4(en_Text4);
            customerItem.setText5(en_Text5);
            customerItem.setText6(en_Text6);
            customerItem.setText7(en_Text7);
            customerItem.setText8(en_Text8);
            customerItem.setText9(en_Text9);
            customerItem.setText10(en_Text10);
            customerItem.setText11(en_Text11);
            customerItem.setText12(en_Text12);
            customerItem.setText13(en_Text13);
            customerItem.setText14(en_Text14);
            customerItem.setText15(en_Text15);
            customerItem.setText16(en_Text16);
            customerItem.setText17(en_Text17);
            customerItem.setText18(en_Text18);
            customerItem.setText19(en_Text19);
            customerItem.setText20(en_Text20);

            // The project's company key comes from pr_co_id and its external id from the c_idext
            // alias.
            ProjectData info = new ProjectData();
            info.setRemoteId(co);

            // The same numeric company key is given to both the project and its nested customer.
            info.setCoId(c_idExt);

            info.setId(id);
            info.setIdExt(v_IdExt);
            info.setAppointmentDate(apptDate);
            info.setAppointmentDate2(apptDate2);
            info.setStatus(statId);
            info.setText1(text1);
            info.setText2(text2);
            info.setText3(text3);
            info.setText4(text4);
            info.setText5(text5);
            info.setText6(text6);
            info.setText7(text7);
            info.setText8(text8);
            info.setText9(text9);
            info.setText10(text10);
            info.setText11(text11);
            info.setText12(text12);
            info.setText13(text13);
            info.setText14(text14);
            info.setText15(text15);
            info.setText16(text16);
            info.setText17(text17);
            info.setText18(text18);
            info.setText19(text19);
            info.setText20(text20);
            info.setEntity(customerItem);
            //END ENTITY SECTION

            LocationData tlocation;
            // Only a positive pr_loc counts as a linked location. Zero or a negative id yields an
            // empty LocationData, and the external id read from l_idext is cleared so the empty
            // location never carries one.
            if (tlocationId > 0) {
                //Location is given
                tlocation = new LocationData(tlocationName, tlocationAddress, tlocationPhone, tlocationEmail);
                tlocation.setId(tlocationId);
            } else {
                //Project without location
                tlocation = new LocationData();
                lIdExt = "";
            }
            // The external id is applied after either branch, so with a linked location it comes
            // from l_idext as selected.
            tlocation.setIdExt(lIdExt);
            info.setUpdateTime(updateTime);
            info.setPurpose(purpose);
            info.setCategory(category);

            // The status columns land in fields whose names differ: st_name goes to FileDate,
            // st_type to FileNo, st_color to Reserved1 and STATUS_EXTERNAL_ID to Reserved2.
            // Readers of ProjectData must use these same fields.
            info.setFileDate(statName);
            info.setStatus(statId);

            info.setReserved2(statExtId);
            info.setFileNo(statType);
            info.setReserved1(statColor);
            info.setUtime(udt);
            info.setCtime(cdt);
            info.setCby(cby);
            info.setUby(uby);
            info.setDeleted(isDel);
            info.setLocation(tlocation);

            return info;
        }

        if("location".equals(type)) {
            String locName = getStringValue(c, "loc_name");
            String locAddress = getStringValue(c, "loc_address");
            String locPhone = getStringValue(c, "loc_phone");
            String locEmail = getStringValue(c, "loc_email");
            // The constructor takes name, address, phone and email in that order, which differs
            // from the column order of the select list above.
            LocationData l = new LocationData(locName, locAddress, locPhone, locEmail);
            // Null columns are blanked after construction, so each field ends up non-null.
            if(locName == null) {
                l.setName("");
            }
            if(locAddress == null) {
                l.setAddress("");
            }
            if(locPhone == null) {
                l.setPhone("");
            }
            if(locEmail == null) {
                l.setEmail("");
            }

            // Location rows take their company external id from the c_idext alias and their
            // company key from loc_co.
            l.setCoId(getStringValue(c, "c_idext"));

            l.setRemoteId(getLongColumn(c, "loc_co"));
            l.setId(getLongColumn(c, "loc__id"));
            l.setIdExt(getStringValue(c, "loc_idext"));
            l.setUtime(getLongColumn(c, "loc_utime"));
            l.setCtime(getLongColumn(c, "loc_ctime"));
            l.setSti(getLongColumn(c, "loc_sti"));
            l.setData(getStringValue(c, "loc_sid"));
            l.setCby(getStringValue(c, "loc_cby"));
            l.setUby(getStringValue(c, "loc_uby"));

            return l;
        }

        // Preference records keep their key through setKey2. Group, label, ref, refType and value
        // are copied without null handling.
        if("prefs".equals(type)) {
            long id = getLongColumn(c, "prefs__id");
            String cby = getStringValue(c, "prefs_cby" );
            String uby = getStringValue(c, "prefs_uby" );
            long ctime = getLongColumn(c, "prefs_ctime" );
            long utime = getLongColumn(c, "prefs_utime");
            String idExt = getStringValue(c, "prefs_idext" );
            String sid = getStringValue(c, "prefs_sid" );
            long sti = getLongColumn(c, "prefs_sti" );
            boolean isDel = readBoolean(c, "prefs_isdel");

            long coId = getLongColumn(c, "p_co");
            String coIdExt = getStringValue(c, "co_idext");

            String group = getStringValue(c, "p_group");
            String key = getStringValue(c, "p_key");
            String label = getStringValue(c, "p_label");
            String ref = getStringValue(c, "p_ref");
            String refType = getStringValue(c, "p_reftype");
            String value = getStringValue(c, "p_value");

            PrefsRecord prefs = new PrefsRecord();
            prefs.setId(id);
            prefs.setCby(cby);
            prefs.setUby(uby);
            prefs.setCtime(ctime);
            prefs.setUtime(utime);
            prefs.setSti(sti);
            prefs.setDeleted(isDel);
            prefs.setData(sid);

            prefs.setIdExt(idExt);
            prefs.setRemoteId(coId);
            prefs.setCoId(coIdExt);

            prefs.setGroup(group);
            // The p_key column maps to setKey2.
            prefs.setKey2(key);
            prefs.setLabel(label);
            prefs.setRef(ref);
            prefs.setRefType(refType);
            prefs.setValue(value);

            return prefs;
        }

        // The note's own kind is read from tn_type into type2, so it does not clash with the
        // method's type parameter.
        if("tpl_notes".equals(type)) {
            long id = getLongColumn(c, "tpl__id");
            String cby = getStringValue(c, "tpl_cby" );
            String uby = getStringValue(c, "tpl_uby" );
            long ctime = getLongColumn(c, "tpl_ctime" );
            long utime = getLongColumn(c, "tpl_utime");
            String idExt = getStringValue(c, "tpl_idext" );
            String sid = getStringValue(c, "tpl_sid" );
            long sti = getLongColumn(c, "tpl_sti" );
            boolean isDel = readBoolean(c, "tpl_isdel");

            long coId = getLongColumn(c, "tn_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String category = getStringValue(c, "tn_cat");
            String name = getStringValue(c, "tn_name");
            String text = getStringValue(c, "tn_text");
            String type2 = getStringValue(c, "tn_type");

            TemplateNoteData tn = new TemplateNoteData();
            tn.setId(id);
            tn.setCby(cby);
            tn.setUby(uby);
            tn.setCtime(ctime);
            tn.setUtime(utime);
            tn.setSti(sti);
            tn.setDeleted(isDel);
            tn.setData(sid);

            tn.setIdExt(idExt);
            tn.setRemoteId(coId);
            tn.setCoId(coIdExt);

            tn.setCategory(category);
            tn.setName(name);
            tn.setText(text);
            tn.setType(type2);

            return tn;
        }

        // Items read their audit columns through the i_ prefix and their company through i_co_id.
        if("item".equals(type)) {
            long id = getLongColumn(c, "i__id");
            String cby = getStringValue(c, "i_cby" );
            String uby = getStringValue(c, "i_uby" );
            long ctime = getLongColumn(c, "i_ctime" );
            long utime = getLongColumn(c, "i_utime");
            String idExt = getStringValue(c, "i_idext" );
            String sid = getStringValue(c, "i_sid" );
            long sti = getLongColumn(c, "i_sti" );
            boolean isDel = readBoolean(c, "i_isdel");
            boolean isInactive = readBoolean(c, "i_isinactive");

            long coId = getLongColumn(c, "i_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String name = getStringValue(c, "i_name");
            String itemCode = getStringValue(c, "i_code");
            String description = getStringValue(c, "i_description");
            // The retail price is held as a double, so amounts are not exact decimals.
            double price = readDouble(c, "i_retailprice");
            String pictureBarcode = getStringValue(c, "i_barcode");
            String picUrl = getStringValue(c, "i_picurl");
            boolean flagged = readBoolean(c, "i_flagged");

            // The item is built with its id and name, and setId is called with the same id right
            // after.
            ItemData i = new ItemData(id, name);

            i.setId(id);
            i.setCby(cby);
            i.setUby(uby);
            i.setCtime(ctime);
            i.setUtime(utime);
            i.setSti(sti);
            i.setDeleted(isDel);
            i.setData(sid);

            i.setIdExt(idExt);
            i.setInactive(isInactive);
            i.setRemoteId(coId);
            i.setCoId(coIdExt);

            i.setDescription(description);
            i.setCode(itemCode);
            i.setRetailPrice(price);
            i.setBarcode(pictureBarcode);
            i.setPicUrl(picUrl);
            i.setFlagged(flagged);

            return i;
        }

        // A transaction row needs joined external ids for its company (c_idext), entity (e_idext)
        // and project (p_idext).
        if("transactions".equals(type)) {
            long id = getLongColumn(c, "tran__id");
            String cby = getStringValue(c, "tran_cby" );
            String uby = getStringValue(c, "tran_uby" );
            long ctime = getLongColumn(c, "tran_ctime" );
            long utime = getLongColumn(c, "tran_utime");
            String idExt = getStringValue(c, "tran_idext");
            String sid = getStringValue(c, "tran_sid" );
            long sti = getLongColumn(c, "tran_sti" );
            boolean isDel = readBoolean(c, "tran_isdel");
            boolean isInactive = readBoolean(c, "tran_isinactive");

            getLongColumn(c, "tran__id");
            getStringValue(c, "tran_idext");
            long coId = getLongColumn(c, "tran_co_id");
            String coIdExt = getStringValue(c, "c_idext");
            long tranStatus = getLongColumn(c, "tran_status");

            getLongColumn(c, "tran_en_id");
            String entityIdExt = getStringValue(c, "e_idext");

            getLongColumn(c, "tran_proj_id");
            String projectIdExt = getStringValue(c, "p_idext");

            Calendar date = readDate(c, "tran_date");
            String tranType = getStringValue(c, "tran_type");
            Calendar tranDueDate = readDate(c, "tran_duedate");
            String tranId = getStringValue(c, "tran_id");
            long tranNo = getLongColumn(c, "tran_no");
            // All money amounts and rates are read as doubles. The discount type and tax type are
            // longs whose meaning is defined outside this mapping.
            double tranAmt = readDouble(c, "tran_amt");
            double tranGross = readDouble(c, "tran_gross");
            double tranCost = readDouble(c, "tran_cost");
            double tranDisc = readDouble(c, "tran_disc");
            long tranDiscType = getLongColumn(c, "tran_disctype");
            double tranShipping = readDouble(c, "tran_shipping");
            boolean tranTaxable = readBoolean(c, "tran_taxable");
            double tranTax1 = readDouble(c, "tran_tax1");
            double tranTax2 = readDouble(c, "tran_tax2");
            double tranTax1Rate = readDouble(c, "tran_tax1rate");
            double tranTax2Rate = readDouble(c, "tran_tax2rate");

            // The tax type is read from a tl_ alias, so the transactions query has to provide a
            // tl_taxtype column alongside the tran_ ones.
            long tranTaxType = getLongColumn(c, "tl_taxtype");

            readBoolean(c, "tran_taxinc");

            double tranApplyDisc = readDouble(c, "tran_applydisc");
            double tranApplyDiscPct = readDouble(c, "tran_applydiscpct");
            boolean tranApplyDiscIsPct = readBoolean(c, "tran_applydisc_ispct");
            boolean tranApplyDiscBeforeTax = readBoolean(c, "tran_applydiscb4tax");

            TransactionData transaction = new TransactionData();
            transaction.setId(id);
            transaction.setCby(cby);
            transaction.setUby(uby);
            transaction.setCtime(ctime);
            transaction.setUtime(utime);
            transaction.setSti(sti);
            transaction.setDeleted(isDel);
            transaction.setData(sid);

            transaction.setIdExt(idExt);
            transaction.setInactive(isInactive);

            transaction.setStatus(tranStatus);
            transaction.setCoId(coIdExt);
            // The entity's external id is stored through setEmployeeId, and the project's external
            // id through setProjectId. The numeric tran_en_id and tran_proj_id values are not
            // stored.
            transaction.setEmployeeId(entityIdExt);
            transaction.setProjectId(projectIdExt);
            transaction.setRemoteId(coId);

            transaction.setDate(date);
            transaction.setType(tranType);
            transaction.setDueDate(tranDueDate);
            transaction.setTransactionId(tranId);
            transaction.setTransactionNo(tranNo);
            transaction.setAmount(tranAmt);
            transaction.setGross(tranGross);
            transaction.setCost(tranCost);
            transaction.setShipping(tranShipping);
            transaction.setTax1(tranTax1);
            transaction.setTax2(tranTax2);
            transaction.setTax1Rate(tranTax1Rate);
            transaction.setTax2Rate(tranTax2Rate);
            transaction.setTaxType(tranTaxType);
            transaction.setTaxable(tranTaxable);
            transaction.setDiscount(tranDisc);
            transaction.setDiscountType(tranDiscType);

            // The flag setter is only ever called with true. When the discount is not a percentage
            // it is never called, so the object keeps whatever flag it already had, and only then
            // is the flat tran_applydisc amount copied. The percentage itself is copied either way
            // on the line after next.
            if(tranApplyDiscIsPct) {
                transaction.setApplyDiscountIsPct(tranApplyDiscIsPct);
            } else {
                transaction.setApplyDiscount(tranApplyDisc);
            }
            // The before-tax flag and the percentage are copied unconditionally, whichever
            // discount form applies.
            transaction.setApplyDiscountBeforeTax(tranApplyDiscBeforeTax);
            transaction.setApplyDiscountPct(tranApplyDiscPct);

            return transaction;
        }

        // Line rows are read from the tl_ aliases and use the CreatedBy, UpdatedBy, CreatedTime
        // and UpdatedTime setters instead of the Cby, Uby, Ctime and Utime setters the other
        // records use.
        if("tranline".equals(type)) {
            long id = getLongColumn(c, "tl__id");
            String tlIdExt = getStringValue(c, "tl_idext");
            String tlCBY = getStringValue(c, "tl_cby");
            String tlUBY = getStringValue(c, "tl_uby");
            long tlCDT = getLongColumn(c, "tl_ctime");
            long tlUDT = getLongColumn(c, "tl_utime");
            boolean tlDel = readBoolean(c, "tl_isdel");
            boolean tlInactive = readBoolean(c, "tl_isinactive");
            String tlTitle = getStringValue(c, "tl_title");
            String tlDesc = getStringValue(c, "tl_description");
            double tlQty = readDouble(c, "tl_qty");
            double tlRate = readDouble(c, "tl_rate");
            double tlAmount = readDouble(c, "tl_amount");
            double tlGross = readDouble(c, "tl_grossamt");
            double tlCost = readDouble(c, "tl_cost");
            boolean tlTaxable = readBoolean(c, "tl_taxable");
            double tlTax1 = readDouble(c, "tl_tax1");
            double tlTax2 = readDouble(c, "tl_tax2");
            double tlTax1Rate = readDouble(c, "tl_tax1rate");
            readDouble(c, "tl_tax2rate");
            double tlDisc = readDouble(c, "tl_disc");
            boolean tlDiscIsPct = readBoolean(c, "tl_discispct");
            double tlDiscRate = readDouble(c, "tl_discrate");
            long tlNo = getLongColumn(c, "tl_no");

            LineData tranLine = new LineData();
            tranLine.setCreatedBy(tlCBY);
            tranLine.setUpdatedBy(tlUBY);
            tranLine.setCreatedTime(tlCDT);
            tranLine.setUpdatedTime(tlUDT);
            tranLine.setDeleted(tlDel);
            tranLine.setInactive(tlInactive);

            // The row id goes to setLegacyId rather than setId. Lines carry no company key or
            // external company id, so they are tied to a transaction elsewhere.
            tranLine.setLegacyId(id);
            tranLine.setIdExt(tlIdExt);
            tranLine.setLineNo(tlNo);

            tranLine.setTitle(tlTitle);
            tranLine.setDescription(tlDesc);
            tranLine.setQty(tlQty);
            tranLine.setRate(tlRate);
            tranLine.setAmount(tlAmount);
            tranLine.setGrossAmt(tlGross);
            tranLine.setCost(tlCost);
            tranLine.setTaxable(tlTaxable);
            tranLine.setTax1(tlTax1);
            tranLine.setTax2(tlTax2);
            tranLine.setTax1Rate(tlTax1Rate);
            tranLine.setDisc(tlDisc);
            tranLine.setDiscIsPct(tlDiscIsPct);
            tranLine.setDiscRate(tlDiscRate);


            return tranLine;
        }

        // Payment audit columns use the accttrans_ prefix, while the payment fields use the pay_
        // prefix.
        if("payment".equals(type)) {
            long id = getLongColumn(c, "accttrans__id");
            String cby = getStringValue(c, "accttrans_cby" );
            String uby = getStringValue(c, "accttrans_uby" );
            long ctime = getLongColumn(c, "accttrans_ctime" );
            long utime = getLongColumn(c, "accttrans_utime");
            String idExt = getStringValue(c, "accttrans_idext" );
            String sid = getStringValue(c, "accttrans_sid" );
            long sti = getLongColumn(c, "accttrans_sti" );
            boolean isDel = readBoolean(c, "accttrans_isdel");
            boolean isInactive = readBoolean(c, "accttrans_isinactive");

            long coId = getLongColumn(c, "pay_co");
            String coIdExt = getStringValue(c, "c_idext");

            String entityIdExt = getStringValue(c, "e_idext");
            String transIdExt = getStringValue(c, "t_idext");

            // The payment's kind is read into type2 so that it does not clash with the method's
            // type parameter.
            String type2 = getStringValue(c, "pay_type");
            double amount = readDouble(c, "pay_amt");
            Calendar date2 = readDate(c, "pay_date");
            String memo = getStringValue(c, "pay_memo");
            String tranId = getStringValue(c, "pay_tranid");
            long tranNo = getLongColumn(c, "pay_tranno");
            String method = getStringValue(c, "pay_method");

            PaymentData pd = new PaymentData();
            pd.setId(id);
            pd.setCby(cby);
            pd.setUby(uby);
            pd.setCtime(ctime);
            pd.setUtime(utime);
            pd.setSti(sti);
            pd.setDeleted(isDel);
            pd.setData(sid);

            pd.setIdExt(idExt);
            pd.setInactive(isInactive);

            pd.setCoId(coIdExt);
            // The entity and the transaction are referenced by their external id strings, not by
            // numeric keys.
            pd.setEntity(entityIdExt);
            pd.setTransaction(transIdExt);
            pd.setRemoteId(coId);


            pd.setAmount(amount);
            pd.setDate(date2);
            pd.setMemo(memo);
            pd.setMethod(method);
            pd.setTranId(tranId);
            pd.setTranNo(tranNo);
            pd.setType(type2);


            return pd;
        }

        // Print templates read audit columns through tpp_ and content through tp_. The two
        // prefixes must not be swapped in the query.
        if("tpl_print".equals(type)) {
            long id = getLongColumn(c, "tpp__id");
            String cby = getStringValue(c, "tpp_cby" );
            String uby = getStringValue(c, "tpp_uby" );
            long ctime = getLongColumn(c, "tpp_ctime" );
            long utime = getLongColumn(c, "tpp_utime");
            String idExt = getStringValue(c, "tpp_idext" );
            String sid = getStringValue(c, "tpp_sid" );
            long sti = getLongColumn(c, "tpp_sti" );
            boolean isDel = readBoolean(c, "tpp_isdel");

            long coId = getLongColumn(c, "tp_co_id");
            String coIdExt = getStringValue(c, "co_idext");

            String name = getStringValue(c, "tp_name");
            String text = getStringValue(c, "tp_text");
            String type2 = getStringValue(c, "tp_type");

            TemplatePrintData pd = new TemplatePrintData();
            pd.setId(id);
            pd.setCby(cby);
            pd.setUby(uby);
            pd.setCtime(ctime);
            pd.setUtime(utime);
            pd.setSti(sti);
            pd.setDeleted(isDel);
            pd.setData(sid);

            pd.setIdExt(idExt);

            pd.setRemoteId(coId);
            pd.setCoId(coIdExt);

            pd.setName(name);
            pd.setText(text);
            pd.setType(type2);

            return pd;
        }

        // Attachments carry a public flag and reference their owner through refId, refType and
        // refTag strings rather than a numeric key.
        if("attachment".equals(type)) {
            long id = getLongColumn(c, "att__id");
            String cby = getStringValue(c, "att_cby" );
            String uby = getStringValue(c, "att_uby" );
            long ctime = getLongColumn(c, "att_ctime" );
            long utime = getLongColumn(c, "att_utime");
            String idExt = getStringValue(c, "att_idext" );
            String sid = getStringValue(c, "att_sid" );
            long sti = getLongColumn(c, "att_sti" );
            boolean isDel = readBoolean(c, "att_isdel");
            boolean isInactive = readBoolean(c, "att_isinactive");
            boolean pub = readBoolean(c, "att_pub");

            long coId = getLongColumn(c, "att_co_id");
            String coIdExt = getStringValue(c, "c_idext");

            // The attachment date is read as a long, whereas other record types read their dates
            // as Calendar.
            long date = getLongColumn(c, "att_date");
            String title = getStringValue(c, "att_title");
            String desc = getStringValue(c, "att_desc");
            String text = getStringValue(c, "att_text");
            String path = getStringValue(c, "att_path");
            // The attachment type is numeric here, unlike the string type on notes, payments and
            // print templates.
            long type2 = getLongColumn(c, "att_type");

            String bid = getStringValue(c, "att_bid");

            String refId = getStringValue(c, "att_refid");
            String refType = getStringValue(c, "att_reftype");
            String refTag = getStringValue(c, "att_reftag");
            String cat = getStringValue(c, "att_cat");
            String fileId = getStringValue(c, "att_file_id");

            Attachment p = new Attachment();
            p.setId(id);
            p.setCby(cby);
            p.setUby(uby);
            p.setCtime(ctime);
            p.setUtime(utime);
            p.setSti(sti);
            p.setDeleted(isDel);
            p.setData(sid);

            p.setIdExt(idExt);
            p.setInactive(isInactive);

            p.setPub(pub);

            p.setCoId(coIdExt);
            p.setRemoteId(coId);

            p.setDate(date);
            p.setTitle(title);
            p.setDesc(desc);
            p.setText(text);

            p.setBid(bid);
            p.setPath(path);
            p.setType(type2);
            p.setFileId(fileId);

            p.setRefId(refId);
            p.setRefType(refType);
            p.setRefTag(refTag);
            p.setCategory(cat);

            return p;
        }

        // An unrecognised type key falls through every branch and yields null, so callers must
        // check for null.
        return null;
    }
}
