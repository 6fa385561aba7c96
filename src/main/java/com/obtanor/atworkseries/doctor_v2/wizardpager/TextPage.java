/*
 * A wizard page whose text values live in the page's data Bundle under its keys, shown by
 * WizardPageFragment, which draws at most three. keys, titles, hints and inputTypes are read by
 * the same index, so they need equal lengths. Completeness depends on requiredKeys alone.
 */
package com.obtanor.atworkseries.doctor_v2.wizardpager;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.juliansuarez.libwizardpager.wizard.model.ModelCallbacks;
import co.juliansuarez.libwizardpager.wizard.model.Page;
import co.juliansuarez.libwizardpager.wizard.model.ReviewItem;

import java.util.ArrayList;

/**
 * Represents a wizard page with specified number of fields (ranged: 1 - 3)
 */
public class TextPage extends Page {

    protected String[] keys;
    protected String[] hints;
    protected String[] titles;
    protected int[] inputTypes;
    protected String[] requiredKeys;

    public TextPage(ModelCallbacks callbacks, String title, String[] keys, String[] titles, String[] hints,
                    int[] inputTypes, String[] requiredKeys) {
        super(callbacks, title);

        this.keys = keys;
        this.titles = titles;
        this.hints = hints;
        this.inputTypes = inputTypes;
        this.requiredKeys = requiredKeys;
    }

    @Override
    public Fragment createFragment() {
        return WizardPageFragment.newInstance(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> list) {
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String title = titles[i];

            // One review row per key, showing its title and stored value, tagged with this page's
            // key.
            list.add(new ReviewItem(title, mData.getString(key),
                    getKey(), -1));
        }
    }

    @Override
    public boolean isCompleted() {
        // Any required key that is null or "" makes the page incomplete, and an empty requiredKeys
        // array means complete. With name2 empty, the office page is incomplete even when address
        // and phone are filled.
        for (int i = 0; i < requiredKeys.length; i++) {
            String key = requiredKeys[i];

            if (TextUtils.isEmpty(mData.getString(key))) {
                return false;
            }
        }

        return true;
    }
}
