/*
 * Holds a company's profile and a string map of settings keyed by short codes. The profile moves
 * between JSON and ContentValues the same way as the other sync items: toContentValues builds a
 * full insert row with a null _id, and toContentValuesWithId builds an update row keyed by getId()
 * holding only the columns whose JSON text differs from the current field. The derived getters
 * read settings such as tf, if_tt, bill_on, ac and if_dbt and fall back to fixed defaults.
 * getLocale and getFractionDigits both depend on the locale code, which starts as en-US.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class Company extends SyncItem {
	private String address, title, schedule, currency, email, license, locale, 
    special, phone, name, sign,
    displayName, taxId, taxLabel;
    boolean system;

	private boolean isDefault;
    private boolean isInvoiceEnabled;
    /**
     * Every setting getter reads this map, which starts empty. getSettings returns this same
     * instance, so callers fill it in place.
     */
    Map<String, String> settings;

    /**
     * Contact, currency and tax strings start empty and the locale starts as en-US, so those
     * getters return non-null until a setter stores null. Title, schedule, license, special and
     * sign start null.
     */
    public Company() {
        name = "";
        displayName = "";
        email = "";
        address = "";
        phone = "";
        currency = "";
        locale = "en-US";
        taxId = "";
        taxLabel = "";
        isInvoiceEnabled = false;
        isDefault = false;
        settings = new HashMap<>();
    }

    /**
     * Copies a JSON key into the insert row. The four flag columns are stored as a Boolean, which
     * is true only for "true" in any letter case; every other key is stored as raw text. Missing
     * keys add nothing.
     */
    private void putJsonValue(String col, JSONObject json, ContentValues values) throws JSONException {
        if (json.has(col)) {
            final String val = json.getString(col);
            if (col.equals("isinactive") || col.equals("co_isdefault")
                    || col.equals("isdel") || col.equals("issys")) {
                values.put(col, Boolean.valueOf(val));
            } else {
                values.put(col, val);
            }
        }
    }

    /**
     * Adds a column to the update row only when its JSON text differs from the current field,
     * compared as strings; for example, co_isdefault "false" with isDefault() false adds nothing.
     * issys has no branch here or in putBaseField, so it never produces a value on this path.
     */
    private void putCompanyField(String col, JSONObject json, ContentValues values) throws JSONException {
        if (json.has(col)) {
            super.putBaseField(col, json, values);
            final String val = json.getString(col);
            if (col.equals("co_isdefault")) {
                putBoolean(values, val, col, isDefault());
            }
            if (col.equals("co_address")) {
                putString(values, val, col, getAddress());
            }
            if (col.equals("co_title")) {
                putString(values, val, col, getTitle());
            }
            if (col.equals("co_lic")) {
                putString(values, val, col, getLicense());
            }
            if (col.equals("co_special")) {
                putString(values, val, col, getSpecial());
            }
            if (col.equals("co_email")) {
                putString(values, val, col, getEmail());
            }
            if (col.equals("co_currency")) {
                putString(values, val, col, getCurrency());
            }
            if (col.equals("co_sched")) {
                putString(values, val, col, getSchedule());
            }
            if (col.equals("co_locale")) {
                putString(values, val, col, getLocaleCode());
            }
            if (col.equals("co_name")) {
                putString(values, val, col, getName());
            }
            if (col.equals("co_phone")) {
                putString(values, val, col, getPhone());
            }
            if (col.equals("co_sign")) {
                putString(values, val, col, getSign());
            }
        }
    }

    /**
     * Parses the stored code and falls back to the device default when the code is blank or
     * parsing throws.
     */
    public Locale getLocale() {
        try {
            if (AppUtils.isNotBlank(locale)) {
                return AppUtils.parseLocale(locale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Locale.getDefault();
    }

    @Override
	public ContentValues toContentValues(String com_id, String json) {
        if (AppUtils.isBlank(json)) return null;
		try {
            ContentValues res = new ContentValues();
			// This insert list has no co_sign, unlike the update list, so an inserted row takes no
			// co_sign from the JSON.
			String[] cols = new String[]{"issys",
                    "co_isdefault", "co_address", "co_title",
                    "co_special", "co_lic", "co_email",
                    "co_currency", "co_sched", "co_locale",
                    "co_name", "co_phone"};
            cols = super.withBaseColumns(cols);
			JSONObject item = new JSONObject(json);
			for (String col : cols) {
                putJsonValue(col, item, res);
            }
			res.putNull("_id");
			return res;
		} catch (JSONException e) {
            Log.v("Company", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public String getTypeName() {
		return "company";
	}

    public String getSetting(String settingName) {
        return AppUtils.trimOrEmpty(settings.get(settingName));
    }

    public String getSettingOrDefault(String settingName, String defaultValue) {
        return AppUtils.nonBlankOr(settings.get(settingName), defaultValue);
    }

    /**
     * The pattern follows is24HourFormat: 14:05 prints as "14:05" with HH:mm and as "02:05 PM"
     * with hh:mm a.
     */
    public String getTimeFormat() {
        if (is24HourFormat()) {
            return "HH:mm";
        } else {
            return "hh:mm a";
        }
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public String getSign() {
		return sign;
    }


	/**
	 * @return the special
	 */
	public String getSpecial() {
		return special;
	}

    public String getTaxId() {
        return taxId;
    }

    public String getTaxLabel() {
        return taxLabel;
    }

    /**
     * Maps the if_tt setting to a code by exact string match. "2", "3" and "4" give that number; a
     * missing setting, "1", " 2" or any other text gives 1.
     */
    public int getTaxTypeCode() {
        String customType = settings.get("if_tt");
        int type = 1;
        if ("2".equals(customType)) {
            type = 2;
        }
        if ("3".equals(customType)) {
            type = 3;
        }
        if ("4".equals(customType)) {
            type = 4;
        }
        return type;
    }

	public String getTitle() {
		return title;
	}

    public boolean is24HourFormat() {
        // True only when the tf setting resolves to exactly "24"; the fallback "12" and any other
        // value mean 12-hour time.
        return getSettingOrDefault("tf", "12").equals("24");
    }

    public boolean isDefault() {
		return isDefault;
	}

    public boolean isInvoiceEnabled() {
        return isInvoiceEnabled;
    }

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @param schedule
	 *            the schedule to set
	 */
	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	/**
	 * @param currency
	 *            the currency to set
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * @param isDefault the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}


	/**
	 * @param license
	 *            the license to set
	 */
	public void setLicense(String license) {
		this.license = license;
	}

	/**
	 * @param locale
	 *            the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @param sign the sign to set
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}


	/**
	 * @param special
	 *            the special to set
	 */
	public void setSpecial(String special) {
		this.special = special;
	}

	/**
	 * @param system
	 *            the system to set
	 */
	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

    public boolean isBillOn() {
        // Defaults to on because the fallback is "true". The Boolean constructor yields true only
        // for "true" in any letter case, so a stored "yes" or "1" means off.
        String stringVal = getSettingOrDefault("bill_on","true");
        return new Boolean(stringVal);
    }

	/**
	 * Serialize instance to json
	 */
	@Override
	public String toJson() {
		JSONObject json;
		try {
			// Writes the profile fields and issys on top of the base keys. License, special, the
			// tax fields and the settings map are not written, and null strings drop out of the
			// JSON. Returns "{}" if building the object fails.
			json = super.toBaseJson();
			json.put("co_address", getAddress());
			json.put("co_title", getTitle());
			json.put("co_sched", getSchedule());
			json.put("co_currency", getCurrency());
			json.put("co_email", getEmail());
			json.put("co_isdefault", isDefault());
			json.put("co_locale", getLocaleCode());
			json.put("co_phone", getPhone());
			json.put("co_name", getName());
			json.put("co_sign", getSign());
			json.put("issys", system);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}

	@Override
	public String getFileName() {
		String name;
		// A blank name is replaced by the fixed text "No name".
		if (AppUtils.isBlank(getName())) {
			name = "No name";
		} else {
			name = getName();
		}
		return name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the schedule
	 */
	public String getSchedule() {
		return schedule;
	}

	@Override
	public String getKind() {
		return getTypeName();
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}

    public int getFractionDigits() {
        // The digit count comes from the currency of the locale's country, not from the currency
        // field. en-US maps to USD and gives 2; ja-JP maps to JPY and gives 0.
        Currency curr = Currency.getInstance(getLocale());
        return curr!= null ? curr.getDefaultFractionDigits() : 2;
    }

    /**
     * Reads the ac setting as a JSON array of strings, defaulting to "[]", and skips blank
     * entries, so ["Cash","","Bank"] gives Cash and Bank. If the text is not a valid array, the
     * error is printed and the entries collected before it are returned.
     */
    public ArrayList<String> getAccounts() {
        ArrayList<String> accounts = new ArrayList<>();
        try {
            String accountStr = getSettingOrDefault("ac", "[]");
            JSONArray jsonAc = new JSONArray(accountStr);
            for (int i = 0; i < jsonAc.length(); i++) {
                String account = jsonAc.getString(i);
                if (!AppUtils.isBlank(account)) {
                    accounts.add(account);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }


	@Override
	public ContentValues toContentValuesWithId(String json) {
		if (AppUtils.isBlank(json)) return null;
		try {
			ContentValues res = new ContentValues();
			res.put("_id", getId());
			JSONObject item = new JSONObject(json);
			String[] cols = new String[]{"issys",
                    "co_isdefault", "co_address", "co_title",
                    "co_special", "co_lic", "co_email",
                    "co_currency", "co_sched", "co_locale", "co_sign",
                    "co_name", "co_phone"};
            // Only the five base update columns are appended, so sid, idext and ctime never enter
            // an update row.
            cols = super.withUpdateColumns(cols);
			for (String col : cols) {
				putCompanyField(col, item, res);
			}
			return res;
		} catch (JSONException e) {
			Log.v("Company", "Failed to parse json: " + e.getMessage());
			return null;
		}
	}

    /**
     * No company setting holds tax-inclusive prices, so new transactions start exclusive (the
     * line editor's default as well); each transaction keeps its own tran_taxinc afterwards.
     */
    public boolean isTaxInclusive() {
        return false;
    }

    /**
     * True only when if_dbt is exactly "1"; the fallback "0" and any other value, "true" included,
     * mean off.
     */
    public boolean isDbtEnabled() {
        return "1".equals(getSettingOrDefault("if_dbt", "0"));
    }

    public String getDiscountType() {
        // The default discount type is "3".
        return getSettingOrDefault("if_dt", "3");
    }

    /**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the license
	 */
	public String getLicense() {
		return license;
	}

	/**
	 * @return the locale
	 */
	public String getLocaleCode() {
		// Returns the raw stored code, such as the constructor's en-US, whereas getLocale parses
		// it into a Locale.
		return locale;
	}

}
