package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.ui.fragment.TagListFragment;

/**
 * Host screen for the tag list. Runs without a title bar and presents a
 * single {@link TagListFragment} via the shared
 * {@link SimpleSinglePaneActivity} wiring. The fragment owns the tag logic;
 * this activity only provides the bare container chrome.
 */
public class TagListActivity extends SimpleSinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new TagListFragment();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which sets the content view; window features cannot be
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
