/*
 * Carries one priced line: item, quantity, rate, amounts, two taxes and a discount, plus inactive,
 * deleted and audit fields. toJson writes these under short column keys, while the static fromJson
 * goes the other way, from JSON text straight to ContentValues for a database row, without
 * building a LineData. Both sides rely on the same key names, so a key renamed in one must be
 * renamed in the other.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class LineData {

    private String idExt;
    private String item;
    private String parent;
    private String companyId;
    private String title; //JUST THE TITLE
    private String description; //A DETAILED DESCRIPTION
    private double qty;
    private double rate; //CHARGE PER ITEM
    /**
     * amount and grossAmt are stored as given; no member here derives them from qty, rate, tax or
     * discount.
     */
    private double amount;
    private double grossAmt;
    private double cost;
    private boolean taxable;
    private double tax1; //TAX AMOUNT
    private double tax2;
    private double tax1Rate; //TAX RATE
    private double tax2Rate;
    private double disc; //DISCOUNT AMOUNT
    private boolean discIsPct;
    private double discRate; //DISCOUNT PERCENTAGE
    private long lineNo;

    /**
     * These two flags and the four audit fields appear in toJson as isinactive, isdel, cby, uby,
     * ctime and utime.
     */
    private boolean inactive;
    private boolean deleted;
    private String createdBy;
    private String updatedBy;
    private long createdTime;
    private long updatedTime;

    /**
     * Copies one key from json into cv only if it is present; absent keys add no column. The four
     * flag columns become 1 or 0 through Boolean.valueOf, which is true only for the text "true"
     * in any case, so {"isdel":true} stores 1 but "1" or "yes" stores 0. Every other column is
     * stored as the text getString returns.
     */
    private static void copyField(String field, JSONObject json, ContentValues cv) throws JSONException {
        if (json.has(field)) {
            String value = json.getString(field);

            if (field.equals("isinactive") || field.equals("isdel") || field.equals("tl_taxable") || field.equals("tl_discispct")) {
                cv.put(field, (Boolean.valueOf(value) ? 1 : 0));
            } else {
                cv.put(field, value);
            }
        }
    }

    /**
     * Returns null for blank input or JSON that fails to parse (logged at verbose level);
     * otherwise the result holds only those listed keys that appear in the text.
     */
    public static ContentValues fromJson(String json) {

        if (AppUtils.isBlank(json)) return null;

        try {
            ContentValues cv = new ContentValues();
            // tl_parent and tl_co_id, which toJson writes, are not in this list, so fromJson does
            // not copy them.
            String[] fields = {"tl_item", "tl_title", "tl_description", "tl_qty", "tl_rate", "tl_amount", "tl_grossamt", "tl_cost", "tl_taxable", "tl_tax1", "tl_tax2", "tl_tax1rate", "tl_tax2rate", "tl_disc", "tl_discispct", "tl_discrate", "tl_no", "idext", "isinactive", "isdel", "cby", "uby", "utime", "ctime"};

            JSONObject obj = new JSONObject(json);

            for (String field : fields) {
                copyField(field, obj, cv);
            }

            // _id is set to NULL rather than taken from the text; none of the listed keys is _id.
            cv.putNull("_id");
            return cv;

        } catch (JSONException e) {
            Log.v("LinesData", "Failed to parse json: "+e.getMessage());
            return null;
        }
    }

    public LineData() {
    }

    public String getIdExt() {
        return idExt;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscIsPct(boolean discIsPct) {
        this.discIsPct = discIsPct;
    }

    public void setDisc(double disc) {
        this.disc = disc;
    }

    public void setDiscRate(double discRate) {
        this.discRate = discRate;
    }

    public void setIdExt(String idExt) {
        this.idExt = idExt;
    }

    public void setGrossAmt(double grossAmt) {
        this.grossAmt = grossAmt;
    }

    /**
     * Does nothing.
     */
    public void setId(long id) {}

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public void setLineNo(long lineNo) {
        this.lineNo = lineNo;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setTax1Rate(double tax1Rate) {
        this.tax1Rate = tax1Rate;
    }

    public void setTax2(double tax2) {
        this.tax2 = tax2;
    }

    public void setTax1(double tax1) {
        this.tax1 = tax1;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Returns null instead of throwing if any put fails; JSONObject.put rejects NaN and infinite
     * doubles, so qty = NaN gives null. A null String field such as description is left out,
     * because put with a null value removes the key.
     */
    public JSONObject toJson() {

        try {
            JSONObject j = new JSONObject();
            j.put("idext", getIdExt());
            j.put("tl_item", getItem());
            j.put("tl_parent", getParent());
            j.put("tl_co_id", getCompanyId());
            j.put("tl_title", getTitle());
            j.put("tl_description", getDescription());
            j.put("tl_qty", getQty());
            j.put("tl_rate", getRate());
            j.put("tl_amount", getAmount());
            j.put("tl_grossamt", getGrossAmt());
            j.put("tl_cost", getCost());
            // Booleans go out as JSON booleans, which fromJson's Boolean.valueOf reads back as 1
            // or 0.
            j.put("tl_taxable", isTaxable());
            j.put("tl_tax1", getTax1());
            j.put("tl_tax2", getTax2());
            j.put("tl_tax1rate", getTax1Rate());
            j.put("tl_tax2rate", getTax2Rate());
            j.put("tl_disc", getDisc());
            j.put("tl_discispct", isDiscIsPct());
            j.put("tl_discrate", getDiscRate());
            j.put("tl_no", getLineNo());
            j.put("isinactive", isInactive());
            j.put("cby", getCreatedBy());
            j.put("uby", getUpdatedBy());
            j.put("ctime", getCreatedTime());
            j.put("utime", getUpdatedTime());
            j.put("isdel", isDeleted());
            return j;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public String getDescription() {
        return description;
    }

    public double getDisc() {
        return disc;
    }

    public double getDiscRate() {
        return discRate;
    }

    public double getGrossAmt() {
        return grossAmt;
    }

    public String getItem() {
        return item;
    }

    public long getLineNo() {
        return lineNo;
    }

    public String getParent() {
        return parent;
    }

    public double getQty() {
        return qty;
    }

    public double getRate() {
        return rate;
    }

    public double getTax1Rate() {
        return tax1Rate;
    }

    public double getTax2() {
        return tax2;
    }

    public double getTax2Rate() {
        return tax2Rate;
    }

    public double getTax1() {
        return tax1;
    }

    @Override public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public String getTitle() {
        return title;
    }

    public double getAmount() {
        return amount;
    }

    public double getCost() {
        return cost;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDiscIsPct() {
        return discIsPct;
    }
}
