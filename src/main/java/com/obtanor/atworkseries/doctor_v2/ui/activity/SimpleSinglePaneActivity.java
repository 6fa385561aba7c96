/*
 * Base class for screens that show one fragment filling the window, supplied by subclasses through
 * createFragment. onCreate takes the title from the EXTRA_TITLE extra when one is present. The
 * fragment is added under the tag single_pane on the first creation only.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.atworkseries.doctor_v2.R;

/** A single-pane activity base class that provides fragment transaction management. */
public abstract class SimpleSinglePaneActivity extends BaseActivity {
	private Fragment fragment;

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		
		if(getIntent().hasExtra(Intent.EXTRA_TITLE)) {
			setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
		}

	    CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
	    setTitle(title != null ? title : getTitle());

	    if (savedInstanceState == null) {
			fragment = createFragment();

			Bundle bundle = fragment.getArguments();
			if (bundle == null) {
				fragment.setArguments(bundleFromIntent(getIntent()));
			} else {
				// Intent extras are merged into any arguments the subclass already set, replacing
				// keys of the same name.
				bundle.putAll(bundleFromIntent(getIntent()));
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.root_container, fragment, "single_pane");
			ft.commit();
	    } else {
	        // After recreation the fragment manager restores the fragment itself, so it is looked
	        // up by tag instead of adding a second copy.
	        fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
	    }
	}
}
