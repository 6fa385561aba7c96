/*
 * Gathers template values into one map keyed by tag text, and joins the matching tag patterns into
 * one regex alternation. Both go to a PlaceholderRenderer, whose render swaps each matched tag for
 * its value. Company tags and today's date are always added, while Customer, ProjectData and
 * LocationData items among the varargs add their own tags and patterns. In HTML format,
 * address-like fields get newline conversion, and tab notes are reduced to plain text before being
 * wrapped in paragraph markup.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to fill templates using TagMapping.
 */
public class TemplateFiller {

	private static String encodeIfHtml(boolean isHtml,String text) {
		return isHtml?HtmlUtils.convertNewlinesToBr(text):text;
	}
	
	private static String cleanIfHtml(boolean isHtml,String text) {
		return isHtml?HtmlUtils.htmlToText(text):text;
	}
	
	
	/**
	 * company must be non-null, since its getters are called directly. Any format other than
	 * FORMAT_HTML is treated as plain text. If data holds two objects of one type, the later one
	 * overwrites the earlier values under the same keys, and that type's pattern is appended
	 * again.
	 */
	public static PlaceholderRenderer buildTemplate(Context context,
			TagMapping tagMapping, int format, Company company,
			Object... data) {

		boolean isHtml = format == PlaceholderRenderer.FORMAT_HTML;
		
		
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		String tagPattern = "";

		// Add Company tags
		String _pattern = tagMapping.getCompanyAll();

		valuesMap.put(tagMapping.getCompanyTag("name"), company.getName()
				.toUpperCase());
		valuesMap.put(tagMapping.getCompanyTag("email"), company.getEmail());
		valuesMap.put(tagMapping.getCompanyTag("phone"), company.getPhone());

		valuesMap.put(tagMapping.getCompanyTag("specialization"), encodeIfHtml(isHtml, company.getSpecial()));
		valuesMap.put(tagMapping.getCompanyTag("title"), encodeIfHtml(isHtml, company.getTitle()));
		valuesMap.put(tagMapping.getCompanyTag("license"), encodeIfHtml(isHtml, company.getLicense()));
		valuesMap.put(tagMapping.getCompanyTag("address"), encodeIfHtml(isHtml, company.getAddress()));

		// tagPattern starts empty, so the first group goes in without a bar; every later group is
		// joined with | to form one alternation.
		tagPattern += _pattern;

		// Add general tags
		_pattern = tagMapping.getGeneralAll();
		valuesMap.put(tagMapping.getGeneralTag("today"),
				AppUtils.formatDateShort(company, new Date()));
		tagPattern += "|" + _pattern;

		// Get Tabs Lists
		ArrayList<TabEntry> customerTabs = TabEntry.getCustomerTabs(company);
		ArrayList<TabEntry> visitTabs = TabEntry.getVisitTabs(company);

		// data is null only when a caller passes null explicitly. Null elements match none of the
		// instanceof checks and are skipped.
		if (data != null) {

			for (int i = 0; i < data.length; i++) {
				Object obj = data[i];

				// Add customer tags
				if (obj instanceof Customer) {
					Customer customer = (Customer) obj;
					_pattern = tagMapping.getCustomerAll();

					String customerBirth = "";
					if (customer.getDateOfBirth() != null) {
						customerBirth = AppUtils.formatDateShort(company,
								customer.getDateOfBirth().getTime());
					}

					valuesMap.put(tagMapping.getCustomerTag("firstname"),
							customer.getFirstName());
					valuesMap.put(tagMapping.getCustomerTag("lastname"),
							customer.getLastName());
					valuesMap.put(tagMapping.getCustomerTag("email"),
							customer.getEmail());
					valuesMap.put(tagMapping.getCustomerTag("code"),
							customer.getCode());
					valuesMap.put(tagMapping.getCustomerTag("id"),
							String.valueOf(customer.getId()));

					valuesMap.put(tagMapping.getCustomerTag("phone1"),
							customer.getPhone1());
					valuesMap.put(tagMapping.getCustomerTag("phone2"),
							customer.getPhone2());
					valuesMap.put(tagMapping.getCustomerTag("birthday"),
							customerBirth);

					valuesMap.put(tagMapping.getCustomerTag("age"),
							customer.getAge());

					valuesMap.put(tagMapping.getCustomerTag("address"), encodeIfHtml(isHtml, customer.getAddress()));

					valuesMap.put(tagMapping.getCustomerTag("gender"),
							customer.getTitle(context));

					valuesMap.put(tagMapping.getCustomerTag("fullname"),
							customer.getFullName().toUpperCase());

					String notesCombined = "";

					// k numbers the tabs from 1 in list order, giving keys notes1, notes2 and so
					// on. Every tab gets its own key, even one left out of the combined notes.
					int k = 0;
					for (TabEntry tab : customerTabs) {
						k++;
						String nKey = tagMapping.getCustomerTag("notes" + k);
						String nValue = cleanIfHtml(isHtml, customer.getTextField(tab.getId()));

						valuesMap.put(nKey, nValue);

						// A tab is left out of the combined text if it is not visible, or if it is
						// set to hide when blank and its text is blank. For example, in HTML mode
						// a tab named Allergies holding "nuts", with its title shown, adds
						// <p><u>ALLERGIES</u></br>nuts</p>.
						boolean hideThisTab = tab.isPrintHideBlank()
								&& AppUtils.isBlank(nValue);
						if (tab.isVisible() && !hideThisTab) {

							notesCombined +=  (isHtml?"<p>":"\n");
							
							// Print title
							if (!tab.isPrintHideTitle()) {
								notesCombined += (isHtml?"<u>":"") +  tab.getName().toUpperCase() + (isHtml?"</u>":"") + (isHtml?"</br>":"\n");
							}

							notesCombined += nValue + (isHtml?"</p>":"\n");
						}
						
					}

					// Holds each included tab's block in order, or an empty string when no tab
					// qualifies.
					valuesMap.put(tagMapping.getCustomerTag("notes"),
							notesCombined);

					tagPattern += "|" + _pattern;

				}

				// Add Project tags
				if (obj instanceof ProjectData) {
					ProjectData project = (ProjectData) obj;
					_pattern = tagMapping.getProjectAll();

					String strDate = "";
					String strTime = "";

					// Without an appointment date, the date and time tags still get entries, as
					// empty strings.
					Calendar cal = project.getAppointmentDate();

					if (cal != null) {
						strDate = AppUtils.formatDateShort(company,
								cal.getTime());
						strTime = AppUtils
								.formatTime(company, cal.getTime());
					}

					valuesMap.put(tagMapping.getProjectTag("title"),
							project.getPurpose());
					valuesMap.put(tagMapping.getProjectTag("date"), strDate);
					valuesMap.put(tagMapping.getProjectTag("time"), strTime);
					valuesMap.put(tagMapping.getProjectTag("status"),
							project.getFileDate());
					valuesMap.put(tagMapping.getProjectTag("category"),
							project.getCategory());
					valuesMap.put(tagMapping.getProjectTag("id"),
							String.valueOf(project.getId()));

					String notesCombined = "";

					int k = 0;
					// Built the same way as the customer notes, with keys from getProjectTag.
					for (TabEntry tab : visitTabs) {
						k++;
						String nKey = tagMapping.getProjectTag("notes" + k);
						String nValue = cleanIfHtml(isHtml, project.getTextByName(tab.getId()));

						valuesMap.put(nKey, nValue);

						boolean hideThisTab = tab.isPrintHideBlank()
								&& AppUtils.isBlank(nValue);
						if (tab.isVisible() && !hideThisTab) {
							
							notesCombined +=  (isHtml?"<p>":"\n");

							// Print title
							if (!tab.isPrintHideTitle()) {
								notesCombined += (isHtml?"<u>":"") + tab.getName().toUpperCase() + (isHtml?"</u>":"") + (isHtml?"<br/>":"\n");
							}

							notesCombined += nValue + (isHtml?"</p>":"\n");
						}
					}
					valuesMap.put(tagMapping.getProjectTag("notes"),
							notesCombined);

					tagPattern += "|" + _pattern;
				}

				/****************************** ADD CLINIC DATA *****************************/
				if (obj instanceof LocationData) {
					LocationData location = (LocationData) obj;
					_pattern = tagMapping.getClinicAll();
					valuesMap.put(tagMapping.getClinicTag("name"),
							location.getName());
					valuesMap.put(tagMapping.getClinicTag("email"),
							location.getEmail());
					valuesMap.put(tagMapping.getClinicTag("phone"),
							location.getPhone());
					valuesMap.put(tagMapping.getClinicTag("address"),
							encodeIfHtml(isHtml,location.getAddress()));
					tagPattern += "|" + _pattern;
				}
			}
		}

		return new PlaceholderRenderer(tagPattern, valuesMap);
	}

	/**
	 * Keeps one pattern and one value map. render can be called on many templates, and the pattern
	 * is compiled again on each call.
	 */
	public static class PlaceholderRenderer {
		public static int FORMAT_TEXT = 2;
		public static int FORMAT_HTML = 1;

		private String pattern;
		private HashMap<String, String> values;

		public PlaceholderRenderer(String aPattern,
				HashMap<String, String> valueMap) {
			pattern = aPattern;
			values = valueMap;
		}

		/**
		 * Walks every regex match. A match whose text is a key in the map is replaced by its
		 * value, with null becoming empty. A match with no key is skipped, and the next append
		 * carries it over unchanged. Example: with T1 mapped to ANN and T2 not in the map, "Hi T1
		 * T2" becomes "Hi ANN T2".
		 */
		private StringBuffer replacePlaceholders(String template, String pattern,
				HashMap<String, String> valueMap) {

			final Pattern PATTERN = Pattern.compile(pattern); 

			StringBuffer sb = new StringBuffer();
			Matcher m = PATTERN.matcher(template);

			while (m.find()) {
				if (valueMap.containsKey(m.group())) {

					String newValue = valueMap.get(m.group());

					if (newValue == null)
						newValue = "";

					// Values are literal text, not replacement patterns
					m.appendReplacement(sb, Matcher.quoteReplacement(newValue));
				}
			}

			m.appendTail(sb);
			return sb;
		}

		/**
		 * A null template returns an empty string without reaching the matcher.
		 */
		public String render(String template) {
			
			if (template == null) {
				return "";
			}
			
			String newValue = replacePlaceholders(template, pattern, values)
					.toString();

			return newValue;
		}

	}
}
