/*
 * Hosts a VisitAddFragment alone in the single-fragment layout and keeps the soft keyboard hidden
 * when the screen opens. The fragment is created in onCreate and kept in a field, so
 * onActivityResult can forward each result to it after the activity's own handling.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitAddFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

/**
 * Creates a new visit.
 */
public class VisitAddActivity extends BaseCompatActivity {
    private VisitAddFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden when the window first gets focus, so the form opens
        // without it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fragment = new VisitAddFragment();

        setContentView(R.layout.activity_single_fragment);
        ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
        scaffold.setTitle(getString(R.string.title_new_appointment));
        scaffold.setSingleFragment(fragment);
        // The saved state is null on first creation and is passed to the scaffold unchanged.
        scaffold.setExtras(savedInstanceState);
        scaffold.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is skipped when the fragment field was never set.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
