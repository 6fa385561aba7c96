/*
 * Hosts a ListItemsFragment in the single-fragment layout, using ActivityScaffold to set the items
 * title and place the fragment.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ListItemsFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class ListItemsActivity extends BaseCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListItemsFragment listItemsFragment = ListItemsFragment.newInstance();

        // The layout is set before ActivityScaffold.create is called, the same order
        // InvoiceActivity uses.
        setContentView(R.layout.activity_single_fragment);

        // ---------- Activity Fragment Container and Toolbar
        ActivityScaffold scaffold = ActivityScaffold.create(this);
        scaffold.setTitle(getString(R.string.title_items));
        scaffold.setSingleFragment(listItemsFragment);
        scaffold.apply();

    }
}
