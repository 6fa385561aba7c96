/*
 * Keeps a short most-recent list of opened records per location in SharedPreferences and reopens
 * them. Each entry is stored as pipe-joined text from toStorageString under the item key prefix
 * plus the location id, "_" and a slot index, and the per-location limit key (default 10) caps how
 * many slots are read and kept. saveRecentItem loads the list, drops any entry with the same
 * subtitle and recordId, evicts the oldest when full, appends the new one and rewrites slots from
 * 0; openItem routes to a screen by recordType.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class RecentItem implements Serializable {

	private static final long serialVersionUID = 6230900010114461984L;
	public String detail;
	public String recordId;
	public String recordType;
	public String subtitle;
	public String title;

	public RecentItem(String recordId, String recordType, String title, String subtitle, String detail) {
        this.recordId = recordId;
        this.recordType = recordType;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
	}

	/**
	 * Expects the five-part layout of toStorageString. split keeps trailing empty parts, so
	 * "1|customer|A|B|" yields five parts with an empty detail. A
	 * field containing "|" shifts the parts. Null fields come back as the text "null".
	 */
	public RecentItem(String info) {
		// Fewer than five parts, such as text with no "|", throws ArrayIndexOutOfBoundsException.
		String[] parts = info.split("\\|", -1);
		this.recordId = parts[0];
		this.recordType = parts[1];
		this.title = parts[2];
		this.subtitle = parts[3];
		this.detail = parts[4];
	}

    /**
     * Matches by prefix ending in the location id and "_", so location 10's keys are kept when
     * clearing location 1.
     */
    public static void clearRecentItems(SharedPreferences preferences, long locationId) {
        Map<String, ?> allEntries = preferences.getAll();
        for (String key : allEntries.keySet()) {
            if (key != null && key.startsWith("79A2A75409C7CF9C5BD98A44044F1E01" + locationId + "_")) {
                preferences.edit().remove(key).apply();
            }
        }
    }

	/**
	 * Reads slots 0 to the limit minus one and skips blank ones, so gaps are closed up in the
	 * result; slots at or above the limit are ignored.
	 */
	public static ArrayList<RecentItem> loadRecentItems(SharedPreferences preferences, long locationId) {
		ArrayList<RecentItem> items = new ArrayList<>();
		int maxRecentItems = preferences.getInt("FCD7352CE243709CD422B61809A0DD95_" + locationId, 10);
		for (int i=0; i < maxRecentItems; i++) {
            String itemInfo = preferences.getString("79A2A75409C7CF9C5BD98A44044F1E01" + locationId + "_" + i, null);
            if (AppUtils.isNotBlank(itemInfo)) {
                RecentItem item = new RecentItem(itemInfo);
                items.add(item);
            }
		}
		return items;
	}

	/**
	 * Example with limit 3 and slots A, B, C: saving B removes the old B and gives A, C, B; saving
	 * D removes A (index 0, the oldest) and gives B, C, D. A blank recordId saves nothing, and
	 * each slot is written with its own apply.
	 */
	public static void saveRecentItem(SharedPreferences preferences, RecentItem recentItem, long locationId) {

		if (AppUtils.isNotBlank(recentItem.recordId)) {

			String aks = (recentItem.subtitle+"|"+recentItem.recordId);

			ArrayList<RecentItem> recentItems = loadRecentItems(preferences, locationId);

			Iterator<RecentItem> iterator = recentItems.iterator();
			while (iterator.hasNext()) {
				RecentItem item = iterator.next();
				String iks = (item.subtitle+"|"+item.recordId);
				if (aks.equals(iks)) {
					iterator.remove();
				}
			}

			int maxRecentItems = preferences.getInt("FCD7352CE243709CD422B61809A0DD95_" + locationId, 10);

			int counter = 0;

			if (recentItems.size() >= maxRecentItems) {
				recentItems.remove(0);
			}

			recentItems.add(recentItem);

			for (RecentItem item : recentItems) {
				preferences.edit().putString("79A2A75409C7CF9C5BD98A44044F1E01" + locationId + "_" + counter++, item.toStorageString()).apply();
			}
		}
	}

	/**
	 * A recordId that is not a whole number makes Long.valueOf throw NumberFormatException; an
	 * unknown recordType opens nothing, and "location" opens the list without using the id.
	 */
	public void openItem(Activity act, AppDatabase db) {
		if (AppUtils.isNotBlank(recordId)) {
			long id = Long.valueOf(recordId);
			if ("project".equals(recordType)) ActivityNavigator.openVisitEditWithFlag(act, id, true);
            if ("customer".equals(recordType))  ActivityNavigator.openCustomerView(act, id);
            if ("location".equals(recordType)) ActivityNavigator.openClinicList(act);
            if ("invoice".equals(recordType)) BillingNavigator.openInvoice(act, id);
		}
	}

    public String toStorageString() {
        return recordId + "|" + recordType + "|" + title + "|" + subtitle + "|" + detail;
    }
}
