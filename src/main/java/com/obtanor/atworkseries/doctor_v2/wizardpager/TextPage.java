package com.obtanor.atworkseries.doctor_v2.wizardpager;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.juliansuarez.libwizardpager.wizard.model.b_2;
import co.juliansuarez.libwizardpager.wizard.model.c_2;
import co.juliansuarez.libwizardpager.wizard.model.d_2;

import java.util.ArrayList;

/**
 * Represents a wizard page with specified number of fields (ranged: 1 - 3)
 */
public class TextPage extends c_2 {

    protected String[] keys;
    protected String[] hints;
    protected String[] titles;
    protected int[] inputTypes;
    protected String[] requiredKeys;

    public TextPage(b_2 callbacks, String title, String[] keys, String[] titles, String[] hints,
                    int[] inputTypes, String[] requiredKeys) {
        super(callbacks, title);

        this.keys = keys;
        this.titles = titles;
        this.hints = hints;
        this.inputTypes = inputTypes;
        this.requiredKeys = requiredKeys;
    }

    @Override
    public Fragment a() {
        return WizardPageFragment.newInstance(e());
    }

    @Override
    public void f(ArrayList<d_2> list) {
        // There is one entry per key, with its title and stored value. titles must be at least as
        // long as keys.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String title = titles[i];

            list.add(new d_2(title, b.getString(key),
                    e(), -1));
        }
    }

    @Override
    public boolean h() {
        // An empty requiredKeys array always yields true. TextUtils.isEmpty treats null and "" as
        // missing, while whitespace counts as filled.
        for (int i = 0; i < requiredKeys.length; i++) {
            String key = requiredKeys[i];

            if (TextUtils.isEmpty(b.getString(key))) {
                return false;
            }
        }

        return true;
    }
}
