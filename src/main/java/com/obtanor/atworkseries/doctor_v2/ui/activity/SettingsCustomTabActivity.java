/*
 * Edits the tab layout of the patient view, or of the visit view when record_type is "project".
 * onCreate loads the current tabs, records their JSON in originalJson and passes the same list to
 * a CustomTabSettingsFragment. When the fragment reports new tabs, they are serialized, stored as
 * an account setting, and the screen closes with RESULT_OK. Back and the home arrow compare a
 * fresh serialization of the fragment's tabs against the recorded JSON to decide whether to warn.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.CustomTabSettingsFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-pane host for customizing the tabs of the patient view or, when the
 * {@code record_type} extra is {@code "project"}, the visit view. The
 * activity only owns chrome and lifecycle: it loads the current tab list as a
 * baseline, builds the {@link CustomTabSettingsFragment}, stores the changed
 * list as JSON in the account settings, and overrides back-press to warn
 * about discarding unsaved changes.
 */
public class SettingsCustomTabActivity extends BaseCompatActivity
						implements CustomTabSettingsFragment.TabSettingsListener {
	private CustomTabSettingsFragment fragment;
	/**
	 * This is the baseline for the unsaved-changes check, taken once in onCreate.
	 */
	private String originalJson;
	
	private String toJson(ArrayList<TabEntry> tabs) {
		JSONObject result = new JSONObject();		
		try {
			for(int i = 0; i < tabs.size(); i++) {
				TabEntry tab = tabs.get(i);
				// As a side effect, each tab's order is reset to its list position. For example,
				// tabs a, b and c get orders 0, 1 and 2 and are written under keys a, b and c. A
				// later tab with the same id replaces the earlier entry.
				tab.setOrder(i);
				result.put(tab.getId(), tab.toJson());
			}
		} catch (JSONException e) {
			// A JSON error stops the loop, and the tabs written so far are still returned.
			e.printStackTrace();
		}
		
		return result.toString();
	}
	
	@Override
	public void onTabsChanged(String recordType, ArrayList<TabEntry> tabs) {
		String json = toJson(tabs);
		// Any record type other than "project", including null, writes the patient-view key.
		String configKey = "project".equals(recordType) ? "vct" : "cct";
		database.setCompanyPref(company.getId(), configKey, json);
		
		AppUtils.showShortToast(this, getString(R.string.msg_success_saved));
		setResult(RESULT_OK);		
		finish();
	}

	@Override
	public void onBackPressed() {
		String currentJson = toJson(fragment.getTabs());
		// This is plain string equality, so a change in order, tab fields or tab count all count
		// as unsaved.
		if(!currentJson.equals(originalJson)) {
			AppUtils.createAlertDialogBuilder(this)
				.setMessage(R.string.title_discard_unsaved_changes)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.create().show();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String recordType = getIntent().getStringExtra("record_type");

		setContentView(R.layout.activity_single_fragment);
		
		ArrayList<TabEntry> tabs = "project".equals(recordType) ?
		TabEntry.loadVisitTabs(company, true) : TabEntry.loadCustomerTabs(company, true); 
		originalJson = toJson(tabs);
		
		
		fragment = CustomTabSettingsFragment.newInstance(recordType, tabs);
		
		ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
		scaffold.setTitle(getString(R.string.title_custom_tabs));
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
		scaffold.setSingleFragment(fragment);
		scaffold.setExtras(savedInstanceState);
		scaffold.apply();
    }
    
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return false;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
