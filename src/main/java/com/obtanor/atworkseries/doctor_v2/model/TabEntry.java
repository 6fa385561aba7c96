/*
 * Describes one custom tab (name, visibility, print options, display order) and converts it to and
 * from the JSON map kept in a company setting. loadTabs reads that map by probing ids made from a
 * prefix and a counter, and sorts the tabs by order. defaultCustomerTabsJson and
 * defaultVisitTabsJson build the initial map from string arrays in the same id scheme. The public
 * view fields are not set in this class and are meant for whichever UI displays the tab.
 */
package com.obtanor.atworkseries.doctor_v2.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab definition (name, visibility, print options and order) stored as JSON in the company settings.
 */
public class TabEntry implements Comparable {


    private String name;
    private String id;
    private boolean active, visible, printHideTitle, printHideBlank;
    private int order;
    // views
    public TextView nameText, valueText;
    public View container;


    /**
     * A new tab starts with an empty name and is visible. active, printHideTitle and
     * printHideBlank start false.
     */
    public TabEntry(String id, int row) {
        this.id = id;
        this.order = row;
        name = "";
        visible = true;
    }

    /**
     * Reads only name, visible, print_hide_title and no. A missing key falls back to an empty
     * name, visible true, title shown and order 0. active, print_hide_blank and id are not read,
     * even though toJson writes them, and the id comes from the map key instead.
     */
    public TabEntry(String id, JSONObject json) throws JSONException {
        this.id = id;
        this.name = json.has("name") ? json.getString("name") : "";
        this.visible = json.has("visible") ? json.getBoolean("visible") : true;
        this.printHideTitle = json.has("print_hide_title") ? json.getBoolean("print_hide_title") : false;
        this.order = json.has("no") ? json.getInt("no") : 0;
    }

    /**
     * Probes ids idPrefix+1 through idPrefix+defaultNumTabs, so with prefix "en_text" and 20 it
     * checks "en_text1" to "en_text20" and ignores anything else. A null setting gives an empty
     * list. A JSONException, for example a key holding a non-object, stops the loop and returns
     * the tabs found so far, unsorted.
     */
    @NonNull
    private static ArrayList<TabEntry> loadTabs(Company settings, boolean includeEmpty, String key, String idPrefix, int defaultNumTabs){
        ArrayList<TabEntry> tabs = new ArrayList<>();
        try{
            String json = settings.getSetting(key);
            if (json != null){
                JSONObject jsonData = new JSONObject(json);

                for (int i = 1; i <= defaultNumTabs; i++) {
                    String id = idPrefix + i;
                    if (jsonData.has(id)){
                        JSONObject data = jsonData.getJSONObject(id);
                        if (data != null){
                            // valid tab
                            TabEntry item = new TabEntry(id, data);
                            // Every loaded tab starts inactive, whatever toJson stored.
                            item.setActive(false);
                            // Hidden tabs are kept only when includeEmpty is true, which the
                            // settings-style load methods allow and the get methods do not.
                            if (item.isVisible() || includeEmpty){
                                tabs.add(item);
                            }
                        }
                    }
                }
            }
            if (!tabs.isEmpty()){
                // The sort is stable, so tabs with the same order keep the probe order. For
                // example orders 3, 1, 1 for ids 1, 2, 3 give ids 2, 3, 1.
                Collections.sort(tabs);
            }
        }catch(JSONException je){
            je.printStackTrace();
        }
        return tabs;
    }

    public static ArrayList<TabEntry> getCustomerTabs(Company settings) {
        return loadCustomerTabs(settings, false);
    }

    public static ArrayList<TabEntry> loadCustomerTabs(Company settings, boolean includeEmpty){
        // Customer tabs live under setting "cct" with ids "en_text1" to "en_text20". Visit tabs
        // use "vct" and "pr_text" in the same way.
        return loadTabs(settings, includeEmpty, "cct", "en_text", 20);
    }

    public static ArrayList<TabEntry> getVisitTabs(Company settings) {
        return loadVisitTabs(settings, false);
    }

    public static ArrayList<TabEntry> loadVisitTabs(Company settings, boolean includeEmpty){
        return loadTabs(settings, includeEmpty, "vct", "pr_text", 20);
    }

    /**
     * Numbers the array entries from 1, so the third name becomes "en_text3" with order 3. Only
     * the first 20 ids are picked up by loadTabs. Returns null if building the JSON fails.
     */
    public static String defaultCustomerTabsJson(Context context){
        try {
            JSONObject json = new JSONObject();
            String[] data = context.getResources().getStringArray(R.array.entries_default_tabs_customer);
            int i = 0;
            for(String name : data){
                i++;
                String id = "en_text" + i;
                TabEntry tab = new TabEntry(id, i);
                tab.setName(name);
                tab.setVisible(true);
                tab.setPrintHideTitle(false);
                json.put(id, tab.toJson());
            }
            return json.toString();
        }catch(JSONException je){
            je.printStackTrace();
            return null;
        }
    }

    /**
     * Same scheme as the customer defaults, using the visit array and the "pr_text" prefix.
     */
    public static String defaultVisitTabsJson(Context context){
        try {
            JSONObject json = new JSONObject();
            String[] data = context.getResources().getStringArray(R.array.entries_default_tabs_visit);
            int i = 0;
            for(String name : data){
                i++;
                String id = "pr_text" + i;
                TabEntry tab = new TabEntry(id, i);
                tab.setName(name);
                tab.setVisible(true);
                tab.setPrintHideTitle(false);
                json.put(id, tab.toJson());
            }
            return json.toString();
        }catch(JSONException je){
            je.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts ascending by order. A null or a non-TabEntry argument compares as equal instead of
     * throwing.
     */
    @Override
    public int compareTo(Object another) {
        if (another != null){
            try{
                TabEntry co = (TabEntry) another;
                return (new Integer(order)).compareTo(new Integer(co.order));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }


    ///////////////////
    // Getters
    ///////////////////


    public String getId(){
        return id;
    }


    public String getName() {
        return name;
    }


    public boolean isActive() {
        return active;
    }


    public boolean isPrintHideBlank() {
        return printHideBlank;
    }


    public boolean isPrintHideTitle() {
        return printHideTitle;
    }

    public boolean isVisible() {
        return visible;
    }

    ///////////////////////
    ///  Setters
    ///////////////////////


    public void setActive(boolean active) {
        this.active = active;
    }


    public void setPrintHideBlank(boolean blank) {
        this.printHideBlank = blank;
    }


    public void setPrintHideTitle(boolean hideTitle) {
        this.printHideTitle = hideTitle;
    }


    public void setOrder(int order) {
        this.order = order;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes every field, including active, print_hide_blank and id. Returns null only if a put
     * throws JSONException.
     */
    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("visible", visible);

            json.put("active", active);
            json.put("print_hide_title", printHideTitle);
            json.put("print_hide_blank", printHideBlank);

            json.put("no", order);
            json.put("id", id);

            return json;

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

}
