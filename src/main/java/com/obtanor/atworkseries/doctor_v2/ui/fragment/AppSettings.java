/*
 * Holds a company's print-template settings as one JSON object, loaded from the company's stored
 * preference under settingsKey and written back whole by save. Instances come from create: the
 * constructor rereads the company from the database and parses its settings, then create sets
 * htmlMode. Setters change only the in-memory JSON. Getters read it, supply fallback values for
 * missing keys and, in HTML mode, turn line breaks into <br/> tags. In HTML mode,
 * getStringOrDefault also passes stored values through the optional textTransformer; defaults and
 * getStoredString results skip it.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller.PlaceholderRenderer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AppSettings {

    /**
     * Used twice: to reread the company when constructing and to write the JSON back in save.
     */
    private final AppDatabase database;
    /**
     * Never null after construction, because loadSettings and reset both fall back to an empty
     * object.
     */
    private JSONObject settingsJson;
    /**
     * Only its id is used later, for save; the settings themselves are parsed from the reread
     * copy.
     */
    private Company doctor;
    private Context context;
    /**
     * Set by create after loading, so it affects reads only, never how the JSON is parsed.
     */
    private boolean htmlMode;
    /**
     * Name of the company preference that holds the serialized JSON, for both loading and saving.
     */
    private String settingsKey = "ctt";
    /**
     * Stays null until setTextTransformer is called; while null, placeholders in stored values are
     * returned unrendered.
     */
    private PlaceholderRenderer textTransformer;

    private AppSettings(Context context, Company doctor, AppDatabase database) {
        this.doctor = doctor;
        this.database = database;
        this.context = context;
        // The company is fetched again by id so the settings reflect what is stored now, not what
        // the passed-in object carried.
        Company doctorLatest = database.getCompany(doctor.getId());
        loadSettings(doctorLatest, database);
    }

    private void loadSettings(Company doctor, AppDatabase database) {
        String content = doctor.getSettingOrDefault(settingsKey, null);
        // A missing or unparsable preference yields an empty object, so every getter then returns
        // its fallback.
        if (content == null) {
            this.settingsJson = new JSONObject();
        } else {
            try {
                settingsJson = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
                settingsJson = new JSONObject();
            }
        }
    }

    public static AppSettings create(Context context, Company doctor, AppDatabase database, boolean htmlMode) {
        AppSettings appSettings = new AppSettings(context, doctor, database);
        appSettings.htmlMode = htmlMode;
        return appSettings;
    }

    /**
     * Missing keys give an empty string; the value is never passed through textTransformer.
     */
    private String getStoredString(String key) {
        // Return empty string if key not found
        if (!settingsJson.has(key)) {
            return "";
        }
        try {
            String value = settingsJson.getString(key);
            value = lineBreaksToHtml(value);
            return value;
        } catch (JSONException e) {
            Log.e("JSON", " Failed to get "+key+". " + e.getMessage());
            return "";
        }
    }

    private String lineBreaksToHtml(String value) {
        if(htmlMode){
            // In HTML mode "Line A\nLine B" becomes "Line A<br/>Line B"; otherwise the text is
            // returned unchanged.
            return value.replaceAll("\n", "<br/>");
        }
        return value;
    }

    private String getStringOrDefault(String key, String defaultValue) {
        // Fall back to the default value if key not found
        if (!settingsJson.has(key)) {
            // Defaults pass through AppUtils.trimOrEmpty and line-break conversion but are not
            // rendered. For example, getHeaderText in HTML mode returns
            // "@doctortitle<br/>@doctorspecialization<br/>@doctoraddress".
            defaultValue = AppUtils.trimOrEmpty(defaultValue);
            defaultValue = lineBreaksToHtml(defaultValue);
            return defaultValue;
        }
        try {
            String value = settingsJson.getString(key);
            // Rendering happens before line-break conversion, so the renderer sees raw newlines.
            if(textTransformer != null && htmlMode){
                value = textTransformer.render(value);
            }
            value = lineBreaksToHtml(value);
            return value;
        } catch (JSONException e) {
            Log.e("JSON", " Failed to get "+key+". " + e.getMessage());
            // This fallback is returned exactly as passed, without trimming or line-break
            // conversion.
            return defaultValue;
        }
    }

    private void putString(String key, String value) {

        try {
            // Null is stored as "", which leaves the key present. After setHeaderTitle(null),
            // getHeaderTitle returns "" instead of "@doctor".
            if (value == null) {
                value = "";
            }
            settingsJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Setters

    public void setLogo(String value) {
        putString("logo", value);
    }

    public void setColor(String value) {
        // Adds the leading hash, so "ff0000" is stored as "#ff0000". Null skips this step and is
        // stored as "".
        if (value != null && !value.startsWith("#")) {
            value = "#" + value;
        }
        putString("color", value);
    }

    public void setLabelFootRow1(String value) {
        putString("label_foot_row_1", value);
    }

    public void setLabelFootRow2(String value) {
        putString("label_foot_row_2", value);
    }

    public void setLabelFootRow3(String value) {
        putString("label_foot_row_3", value);
    }

    public void setHeaderText(String value) {
        putString("header_text", value);
    }

    public void setHeaderTitle(String value) {
        putString("header_title", value);
    }

    public void setLogoSize(String value) {
        putString("logo-size", value);
    }

    public void setFooter(String value) {
        putString("footer", value);
    }

    public void setFontSize(String value) {
        putString("font-size", value);
    }

    public void setHeadBox1(String value) {
        putString("head_box_1", value);
    }

    public void setHeadBox2(String value) {
        putString("head_box_2", value);
    }

    public void setHeadBox3(String value) {
        putString("head_box_3", value);
    }

    public void setHead4(String value) {
        putString("head_4", value);
    }

    public void setFootRow1(String value) {
        putString("foot_row_1", value);
    }

    public void setFootRow2(String value) {
        putString("foot_row_2", value);
    }

    public void setFootRow3(String value) {
        putString("foot_row_3", value);
    }

    public void setLabelPatient(String value) {
        putString("label_patient", value);
    }

    public void setLabelDob(String value) {
        putString("label_dob", value);
    }

    public void setLabelAddress(String value) {
        putString("label_address", value);
    }

    public void setLabelDate(String value) {
        putString("label_date", value);
    }

    public void setLabelMd(String value) {
        putString("label_md", value);
    }

    public void setLabelSignature(String value) {
        putString("label_signature", value);
    }

    public void setSignSize(String value) {
        putString("sign-size", value);
    }

    public void setShowSignature(boolean value) {
        try {
            // Stored as a JSON boolean, which isShowSignature reads back with getBoolean.
            settingsJson.put("show_signature", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setShowFooter(boolean value) {
        try {
            settingsJson.put("show_footer", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Getters

    public String getLogo() {
        return getStoredString("logo");
    }

    /**
     * Same as getLogo except that line breaks are never converted to HTML.
     */
    public String getLogoRaw() {
        // Return empty string if key not found
        if (!settingsJson.has("logo")) {
            return "";
        }
        try {
            return settingsJson.getString("logo");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getLogoSize() {
        return getStringOrDefault("logo-size", "70");
    }

    public String getSignSize() {
        return getStringOrDefault("sign-size", "35");
    }

    public String getColor() {
        String value = getStringOrDefault("color", "#696969");
        // Also adds the hash when reading, for stored values that lack it.
        if (value != null && !value.startsWith("#")) {
            value = "#" + value;
        }
        return value;
    }

    public String getFontSize() {
        return getStringOrDefault("font-size", "11");
    }

    public String getHeadBox1() {
        return getStoredString("head_box_1");
    }

    public String getHeadBox2() {
        return getStoredString("head_box_2");
    }

    public String getHeadBox3() {
        return getStoredString("head_box_3");
    }

    public String getHead1() {
        return getStringOrDefault("head_1", "@patient");
    }

    public String getHead2() {
        return getStringOrDefault("head_2", "@patientage");
    }

    public String getHead3() {
        return getStringOrDefault("head_3", "@patientaddress");
    }

    public String getHead4() {
        return getStoredString("head_4");
    }

    public String getHeaderText() {
        return getStringOrDefault("header_text", "@doctortitle\n@doctorspecialization\n@doctoraddress");
    }

    public String getHeaderTitle() {
        return getStringOrDefault("header_title", "@doctor");
    }

    public String getFootRow1() {
        return getStringOrDefault("foot_row_1", "@doctorlicense");
    }

    public String getFootRow2() {
        return getStoredString("foot_row_2");
    }

    public String getFootRow3() {
        return getStoredString("foot_row_3");
    }

    public String getFooter() {
        return getStoredString("footer");
    }

    public String getLabelFootRow1() {
        return getStringOrDefault("label_foot_row_1", "LIC NO.");
    }

    public String getLabelFootRow2() {
        return getStringOrDefault("label_foot_row_2", "DEA NO.");
    }

    public String getLabelFootRow3() {
        return getStringOrDefault("label_foot_row_3", "NPI NO.");
    }

    public boolean isShowSignature() {
        if (!settingsJson.has("show_signature")) {
            // A missing key means the signature is hidden; a value that cannot be read as a
            // boolean also gives false.
            return false;
        }
        try {
            return settingsJson.getBoolean("show_signature");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isShowFooter() {
        // Default true if not found
        if (!settingsJson.has("show_footer")) {
            // Unlike isShowSignature, a missing or unreadable value means the footer is shown.
            return true;
        }
        try {
            return settingsJson.getBoolean("show_footer");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
    }

    public String getLabelPatient() {
        // The fallback label comes from an app string resource through context, so context must
        // still be usable when this is called.
        return getStringOrDefault("label_patient", context.getString(R.string.title_name));
    }

    public String getLabelDob() {
        return getStringOrDefault("label_dob",context.getString(R.string.title_age));
    }

    public String getLabelAddress() {
        return getStringOrDefault("label_address",context.getString(R.string.title_address));
    }

    public String getLabelDate() {
        return   getStringOrDefault("label_date",context.getString(R.string.title_date));
    }

    public String getLabelMd() {
        return getStringOrDefault("label_md", "MD");
    }

    public String getLabelSignature() {
        return getStringOrDefault("label_signature", context.getString(R.string.title_signature));
    }

    // Save and reset
    public void reset() {
        // Clears only the in-memory settings, after which every getter returns its fallback.
        // Nothing is persisted until save.
        settingsJson = new JSONObject();
    }

    public boolean save() {
        // Serializes and writes the whole object under settingsKey for the company id, and returns
        // the database call's result.
        return database.setCompanyPref(doctor.getId(), settingsKey, settingsJson.toString());
    }

    public void setTextTransformer(PlaceholderRenderer renderer) {
        // Must be called before the getters for stored values to be rendered; it has no effect
        // unless htmlMode is on.
        textTransformer = renderer;
    }
}
