/*
 * Holds one company's invoice labels and layout choices as a single JSON object, stored in the
 * company's preferences under the key "it". An instance is built only through create, which loads
 * that JSON once; getters read from the in-memory object and setters only change it, so edits
 * persist only when save writes the whole object back. Most string getters return the stored value
 * if the key exists, or else a default taken from a literal or a string resource. In HTML mode,
 * stored text has its newlines turned into <br/> so multi-line values render in HTML. A missing or
 * unparseable stored value gives an empty object, so getters fall back to their defaults.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceSettings {

    private Context context;
    private final AppDatabase database;
    private Company company;
    private JSONObject settings;
    /**
     * Preference key under which the serialized JSON is read in loadSettings and written in save.
     */
    private String settingsKey = "it";
    /**
     * Set by create right after the constructor; loading does not depend on it, so only later
     * reads are affected.
     */
    private boolean htmlMode;

    private InvoiceSettings(Context context, Company company, AppDatabase database) {
        this.company = company;
        this.database = database;
        this.context = context;
        // Loading uses the company fetched from the database by id, not the object passed in.
        this.loadSettings(database.getCompany(company.getId()), database);
    }

    /**
     * Returns "" when the key is absent or cannot be read. In HTML mode each newline becomes
     * <br/>, for example "Room 4\nFloor 2" becomes "Room 4<br/>Floor 2".
     */
    private String getSetting(String key) {
        if (!this.settings.has(key)) {
            return "";
        }
        try {
            String value = this.settings.getString(key);
            return htmlMode ?
                    value.replaceAll("\n", "<br/>") :
                    value;
        } catch (JSONException e) {
            Log.e("JSON", " Failed to get " + key + ". " + e.getMessage());
            return "";
        }
    }

    /**
     * A present key wins even if its value is "", so a label cleared by a setter stays empty
     * instead of showing the default. The default path goes through AppUtils.trimOrEmpty and gets
     * no <br/> conversion. On a JSONException, the default is returned as given, without that trim
     * step.
     */
    private String getSettingOrDefault(String key, String defValue) {
        if (!this.settings.has(key)) {
            return AppUtils.trimOrEmpty(defValue);
        }
        try {
            defValue = this.settings.getString(key);
            if (htmlMode) {
                defValue = defValue.replaceAll("\n", "<br/>");
            }
        } catch (JSONException e) {
            Log.e("JSON", " Failed to get " + key + ". " + e.getMessage());
        }
        return defValue;
    }

    /**
     * An absent setting and malformed JSON both end in an empty object, so settings is never null
     * after construction.
     */
    private void loadSettings(Company company, AppDatabase database) {
        String settingText = company.getSettingOrDefault(this.settingsKey, null);
        if (settingText == null) {
            this.settings = new JSONObject();
            return;
        }
        try {
            this.settings = new JSONObject(settingText);
        } catch (JSONException e) {
            e.printStackTrace();
            this.settings = new JSONObject();
        }
    }

    /**
     * Only way to build an instance; htmlMode must be set here because the constructor has no
     * parameter for it.
     */
    public static InvoiceSettings create(Context context,
                                         Company company,
                                         AppDatabase database,
                                         boolean htmlMode) {
        InvoiceSettings instance = new InvoiceSettings(context, company, database);
        instance.htmlMode = htmlMode;
        return instance;
    }

    /**
     * Null is stored as "", which makes getSettingOrDefault return "" rather than its default for
     * that key.
     */
    private void putString(String key, String value) {
        try {
            if (value == null) {
                value = "";
            }
            this.settings.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the in-memory values, so getters return defaults right away; the stored copy
     * changes only if save is called afterwards.
     */
    public void reset() {
        this.settings = new JSONObject();
    }

    /**
     * Serializes the whole object and returns the database call's result, so every pending setter
     * change is written at once.
     */
    public boolean save() {
        return this.database.setCompanyPref(company.getId(), settingsKey, settings.toString());
    }

    /**
     * Normalises a bare hex value, for example "ff0000" is stored as "#ff0000".
     */
    public void setColor(String color) {
        if (color != null && !color.startsWith("#")) {
            color = "#" + color;
        }
        putString("color", color);
    }

    /**
     * The same "#" prefixing is applied on read, so values stored without it still come back with
     * one; the default is "#e91e63".
     */
    public String getColor() {
        String color = getSettingOrDefault("color", "#e91e63");
        if (color != null && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    /**
     * Default is three @-prefixed tokens on separate lines, returned as they are when nothing is
     * stored.
     */
    public String getCompanyDetails() {
        return getSettingOrDefault(
                "company_details",
                "@doctortitle\n" +
                        "@doctorspecialization\n" +
                        "@doctoraddress"
        );
    }

    public void setCompanyDetails(String companyDetails) {
        putString("company_details", companyDetails);
    }

    public String getCompanyTitle() {
        return getSettingOrDefault("company_title", "@doctor");
    }

    public void setCompanyTitle(String companyTitle) {
        putString("company_title", companyTitle);
    }

    /**
     * This and the label getters below use a localized string resource as the default, so they
     * need the Context passed to create.
     */
    public String getBillTo() {
        return getSettingOrDefault(
                "bill_to",
                context.getString(R.string.title_bill_to));
    }

    public void setBillTo(String s) {
        putString("bill_to", s);
    }

    public String getInvoice() {
        return getSettingOrDefault(
                "invoice",
                context.getString(R.string.title_invoice));
    }

    public void setInvoice(String s) {
        putString("invoice", s);
    }

    public String getInvoiceDate() {
        return getSettingOrDefault(
                "invoice_date",
                context.getString(R.string.title_date));
    }

    public void setInvoiceDate(String s) {
        putString("invoice_date", s);
    }

    public String getInvoiceNo() {
        return getSettingOrDefault(
                "invoice_no",
                context.getString(R.string.title_invoice_number));
    }

    public void setInvoiceNo(String s) {
        putString("invoice_no", s);
    }

    public String getInvoiceAmount() {
        return getSettingOrDefault(
                "invoice_amount",
                context.getString(R.string.title_invoice_total));
    }

    public void setInvoiceAmount(String s) {
        putString("invoice_amount", s);
    }

    public String getLineDesc() {
        return getSettingOrDefault(
                "line_desc",
                context.getString(R.string.title_description));
    }

    public void setLineDesc(String s) {
        putString("line_desc", s);
    }

    public String getLineDiscount() {
        return getSettingOrDefault(
                "line_discount",
                context.getString(R.string.title_discount));
    }

    public void setLineDiscount(String s) {
        putString("line_discount", s);
    }

    public String getLinePrice() {
        return getSettingOrDefault(
                "line_price",
                context.getString(R.string.title_price));
    }

    public void setLinePrice(String s) {
        putString("line_price", s);
    }

    public String getLineQty() {
        return getSettingOrDefault(
                "line_qty",
                context.getString(R.string.title_quantity));
    }

    public void setLineQty(String s) {
        putString("line_qty", s);
    }

    public String getLineTax() {
        return getSettingOrDefault(
                "line_tax",
                context.getString(R.string.title_tax));
    }

    public void setLineTax(String s) {
        putString("line_tax", s);
    }

    public String getLineTotal() {
        return getSettingOrDefault(
                "line_total",
                context.getString(R.string.title_total));
    }

    public void setLineTotal(String s) {
        putString("line_total", s);
    }

    public String getRemarks() {
        return getSettingOrDefault(
                "remarks",
                context.getString(R.string.title_remarks));
    }

    public void setRemarks(String s) {
        putString("remarks", s);
    }

    public String getTotalBalance() {
        return getSettingOrDefault(
                "total_balance",
                context.getString(R.string.title_balance_due));
    }

    public void setTotalBalance(String s) {
        putString("total_balance", s);
    }

    public String getTotalDiscount() {
        return getSettingOrDefault(
                "total_discount",
                context.getString(R.string.title_discount));
    }

    public void setTotalDiscount(String s) {
        putString("total_discount", s);
    }

    public String getTotalPaid() {
        return getSettingOrDefault(
                "total_paid",
                context.getString(R.string.title_paid));
    }

    public void setTotalPaid(String s) {
        putString("total_paid", s);
    }

    public String getTotalSubtotal() {
        return getSettingOrDefault(
                "total_subtotal",
                context.getString(R.string.title_subtotal));
    }

    public void setTotalSubtotal(String s) {
        putString("total_subtotal", s);
    }

    public String getTotalTax() {
        return getSettingOrDefault(
                "total_tax",
                context.getString(R.string.title_tax));
    }

    public void setTotalTax(String s) {
        putString("total_tax", s);
    }

    public String getTotalTotal() {
        return getSettingOrDefault(
                "total_total",
                context.getString(R.string.title_total));
    }

    public void setTotalTotal(String s) {
        putString("total_total", s);
    }

    /**
     * Goes through getSetting, so in HTML mode any newlines in the stored logo value are converted
     * too.
     */
    public String getLogo() {
        return getSetting("logo");
    }

    // Logo value as stored, without the HTML line-break conversion
    public String getRawLogo() {
        if (!this.settings.has("logo")) {
            return "";
        }
        try {
            return this.settings.getString("logo");
        } catch (JSONException e) {
            return "";
        }
    }

    public void setLogo(String logo) {
        putString("logo", logo);
    }

    /**
     * Default size is the string "25"; the value is kept as text, not as a number.
     */
    public String getLogoSize() {
        return getSettingOrDefault("logo_size", "25");
    }

    public void setLogoSize(String s) {
        putString("logo_size", s);
    }

    /**
     * No default: returns "" until a memo is stored.
     */
    public String getMemo() {
        return getSetting("memo");
    }

    public void setMemo(String s) {
        putString("memo", s);
    }

    /**
     * Stored as a JSON boolean directly, not through putString.
     */
    public void setShowBalanceDue(boolean showBalanceDue) {
        try {
            this.settings.put("show_balance_due", showBalanceDue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when the flag was never set, or when the stored value cannot be read as a boolean.
     */
    public boolean isShowBalanceDue() {
        if (!this.settings.has("show_balance_due")) {
            return false;
        }
        try {
            return this.settings.getBoolean("show_balance_due");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
