/*
 * Holds a clinical record whose content is a JSON string in data, read and built in one of three
 * key layouts chosen by kind. Each getter parses data again on every call through readField, so it
 * sees whatever setData last stored. toJsonObject parses data, or a blank template for kind when
 * data is blank, and the with methods fill keys on that newly built object; none of them write
 * back to data.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicalRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	String data;
	long id;
	int kind; //1 = HEADER, BODY, FOOTER; 2 = AP, BD, VS WITH TITLES; 3 = AP, VS

	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * Template for kind 2, with every key set to an empty string. Templates only seed
	 * toJsonObject's result and are never stored in data, so the getters keep returning "" until
	 * setData is called.
	 */
	private String buildFullTemplate() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ap", "");
		json.put("apt", "");
		json.put("bd", "");
		json.put("bdt", "");
		json.put("vs", "");
		json.put("vst", "");
		return json.toString();
	}

	private String buildHeaderBodyFooterTemplate() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("h1", "");
		json.put("b1", "");
		json.put("f1", "");
		return json.toString();
	}

	private String buildApVsTemplate() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ap", "");
		json.put("vs", "");
		return json.toString();
	}

	public String getApprover() {
		return readField("ap");
	}

	public String getApproverTitle() {
		return readField("apt");
	}

	public String getVitals() {
		return readField("vs");
	}

	public String getVitalsTitle() {
		return readField("vst");
	}

	public long getId() {
		return id;
	}

	/**
	 * Returns "" when data is blank, and also when data cannot be parsed or lacks the key, since
	 * JSONException is caught and only printed. Example: data {"ap":"X"} gives "X" for "ap" and ""
	 * for "vs".
	 */
	protected String readField(String field) {
		String value = "";
		try {
			if (AppUtils.isNotBlank(data)) {
				JSONObject json = new JSONObject(data);
				value = json.getString(field);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getBody() {
		return readField("b1");
	}

	public String getFooter() {
		return readField("f1");
	}

	public String getHeader() {
		return readField("h1");
	}

	public String getApproverName() {
		return readField("ap");
	}

	/**
	 * Uses data as it is whenever it is not blank; only blank data falls back to the template for
	 * kind, e.g. kind 3 gives {"ap":"","vs":""}. Blank data with a kind other than 1, 2 or 3, or
	 * unparsable data, yields an empty object.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			String jsonS = data;
			if (AppUtils.isBlank(jsonS)) {
				if (kind == 2) {
					jsonS = buildFullTemplate();
				}
				if (kind == 1) {
					jsonS = buildHeaderBodyFooterTemplate();
				}
				if (kind == 3) {
					jsonS = buildApVsTemplate();
				}
			}
			if (AppUtils.isNotBlank(jsonS)) {
				json = new JSONObject(jsonS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Does nothing.
	 */
	public void setParentId(long parentId) {}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Does nothing.
	 */
	public void setTitle(String title) {}

	@Override public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Overwrites ap and apt on the object toJsonObject builds, keeping any other keys. A null name
	 * or title removes that key, because JSONObject.put with null deletes the mapping.
	 */
	public JSONObject withApprover(String title, String name, String header, String footer) {
		JSONObject json = toJsonObject();
		try {
			json.put("ap", name);
			json.put("apt", title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject withApprovalVitals(String approverName, String vitalsText) {
		JSONObject json = toJsonObject();
		try {
			json.put("ap", approverName);
			json.put("vs", vitalsText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Adds or replaces h1, b1 and f1 whatever kind is, so with kind 2 or 3 the result holds keys
	 * from two layouts.
	 */
	public JSONObject withHeaderBodyFooter(String headerText, String bodyText, String footerText) {
		JSONObject json = toJsonObject();
		try {
			json.put("h1", headerText);
			json.put("b1", bodyText);
			json.put("f1", footerText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void setData(String data) {
		this.data = data;
	}
}
