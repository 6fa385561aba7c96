/*
 * Reads a JSON configuration of named sections ("company", "customer", "general", "clinic",
 * "project"). Each section holds a "mapping" object whose entries carry a "tag" and a
 * "description", and may hold an "all" string. The single-value lookups return an empty string
 * when any level of the path is missing, printing the JSONException instead of throwing it.
 * getFormItems flattens all five mappings into LabelValue pairs. For numbered note tags it uses
 * the company's customer and visit tab names as labels, and it drops those tags whose tab is
 * absent or hidden.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TagMapping {

	/**
	 * Root configuration object: every lookup below reads from it, and nothing in this class
	 * changes it.
	 */
	private JSONObject json;

	public TagMapping(JSONObject json) {
		super();
		this.json = json;
	}

	/**
	 * Returns null both when the section is absent and when its "mapping" value is missing or not
	 * an object, so callers cannot tell the two cases apart.
	 */
	private JSONObject getMappingSection(String section) {
		JSONObject mapping = null;
		if (json.has(section)) {
			try {
				mapping = json.getJSONObject(section).getJSONObject("mapping");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mapping;
	}

	private JSONObject getCompanyMapping() {
		return getMappingSection("company");
	}

	private JSONObject getCustomerMapping() {
		return getMappingSection("customer");
	}

	private JSONObject getGeneralMapping() {
		return getMappingSection("general");
	}

	private JSONObject getClinicMapping() {
		return getMappingSection("clinic");
	}
	private JSONObject getProjectMapping() {
		return getMappingSection("project");
	}

	/**
	 * Walks section, then "mapping", then key, then "tag". A missing level throws inside the try
	 * and leaves the empty default, e.g. getClinicTag("x") with no clinic section returns "".
	 */
	private String getTag(String section, String key) {
		String tag = "";

		try {
			tag = json.getJSONObject(section).getJSONObject("mapping").getJSONObject(key).getString("tag");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tag;
	}

	public String getCompanyAll() {
		return getAll("company");
	}

	public String getCustomerAll() {
		return getAll("customer");
	}

	public String getGeneralAll() {
		return getAll("general");
	}

	public String getClinicAll() {
		return getAll("clinic");
	}

	public String getProjectAll() {
		return getAll("project");
	}

	/**
	 * Yields "" when the section is absent or has no "all" string; the has() check only skips the
	 * exception for the first of these.
	 */
	protected String getAll(String section) {
		String tag = "";
		if (json.has(section)) {
			try {
				tag = json.getJSONObject(section).getString("all");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tag;
	}
	
	public String getCompanyTag(String key) {
		return getTag("company", key);
	}

	public String getCustomerTag(String key) {
		return getTag("customer", key);
	}

	public String getGeneralTag(String key) {
		return getTag("general", key);
	}
	public String getClinicTag(String key) {
		return getTag("clinic", key);
	}
	public String getProjectTag(String key) {
		return getTag("project", key);
	}
	
	public ArrayList<LabelValue> getFormItems(Context context, Company company) {
		// Tab keys are 1-based in list order, so the first customer tab is stored under
		// "@patientnotes1" and the third under "@patientnotes3".
		HashMap<String,TabEntry> patientTabMap = new HashMap<String, TabEntry>();
		ArrayList<TabEntry> patientTabs = TabEntry.getCustomerTabs(company);
		for (int i = 0; i < patientTabs.size(); i++) {
			TabEntry tabEntry = patientTabs.get(i);
			patientTabMap.put("@patientnotes" + (i + 1), tabEntry);
		}

		// Built the same way, e.g. the second visit tab becomes "@visitnotes2"; these keys must
		// match the numbered tags in the project mapping.
		HashMap<String,TabEntry> visitTabMap = new HashMap<String, TabEntry>();
		ArrayList<TabEntry> visitTabs = TabEntry.getVisitTabs(company);
		for (int i = 0; i < visitTabs.size(); i++) {
			TabEntry tabEntry = visitTabs.get(i);
			visitTabMap.put("@visitnotes" + (i + 1), tabEntry);
		}

		ArrayList<LabelValue> items = new ArrayList<LabelValue>();
		// One try covers all five sections, so a JSONException in any entry stops the scan and the
		// items gathered so far are still returned.
		try {
			JSONObject prefixObjCompany = getCompanyMapping();
			JSONObject prefixObjProject = getProjectMapping();
			JSONObject prefixObjCustomer = getCustomerMapping();
			JSONObject prefixObjClinic = getClinicMapping();
			JSONObject prefixObjGeneral = getGeneralMapping();

			// Company entries are copied as description/tag pairs with no filtering.
			Iterator<?> keys = prefixObjCompany.keys();
			while (keys.hasNext()) {
				JSONObject prop = (JSONObject) prefixObjCompany.get((String) keys.next());
				items.add(new LabelValue(prop.getString("description"), prop.getString("tag")));
			}

			// Numbered note tags are listed only when the matching tab exists and is visible
			keys = prefixObjProject.keys();
			while (keys.hasNext()) {
				JSONObject prop = (JSONObject) prefixObjProject.get((String) keys.next());
				String tag = prop.getString("tag");
				String label = prop.getString("description");

				// The bare tag "@visitnotes" falls to the else branch and keeps its description. A
				// tag such as "@visitnotes2" is added only through visitTabMap, labelled as the
				// visit title string, " > " and the tab name.
				if (!tag.equals("@visitnotes") && tag.startsWith("@visitnotes")) {
					TabEntry tabEntry = visitTabMap.get(tag);
					if (tabEntry!=null && tabEntry.isVisible()) {
						items.add(new LabelValue(context.getString(R.string.title_visit) + " > " + tabEntry.getName(), tag));
					}
				} else {
					items.add(new LabelValue(label, tag));
				}
			}

			keys = prefixObjCustomer.keys();
			while (keys.hasNext()) {
				JSONObject prop = (JSONObject) prefixObjCustomer.get((String) keys.next());
				String tag = prop.getString("tag");
				String label = prop.getString("description");

				// Same rule as for visit notes, keyed by patientTabMap and labelled with the
				// patient title string.
				if (!tag.equals("@patientnotes") && tag.startsWith("@patientnotes")) {
					TabEntry tabEntry = patientTabMap.get(tag);
					if (tabEntry!=null && tabEntry.isVisible()) {
						items.add(new LabelValue(context.getString(R.string.title_patient) + " > " + tabEntry.getName(),tag));
					}
				} else {
					items.add(new LabelValue(label, tag));
				}
			}

			// Clinic and general entries, like company ones, are added unfiltered and come last in
			// the list.
			keys = prefixObjClinic.keys();
			while (keys.hasNext()) {
				JSONObject prop = (JSONObject) prefixObjClinic.get((String) keys.next());
				items.add(new LabelValue(prop.getString("description"), prop.getString("tag")));
			}

			keys = prefixObjGeneral.keys();
			while (keys.hasNext()) {
				JSONObject prop = (JSONObject) prefixObjGeneral.get((String) keys.next());
				items.add(new LabelValue(prop.getString("description"), prop.getString("tag")));
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
}
