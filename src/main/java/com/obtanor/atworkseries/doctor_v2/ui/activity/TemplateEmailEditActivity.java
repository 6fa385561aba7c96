/*
 * Shows the email reminder template editor on its own screen with a close icon. The launch extras
 * become the TemplateSetupEmailFragment's arguments. The screen closes whenever that fragment
 * reports a save result.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.TemplateSetupEmailFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class TemplateEmailEditActivity extends BaseCompatActivity
                        implements TemplateSetupEmailFragment.OnTemplateSavedListener{

    private Fragment createFragment() {
		Fragment fragment = new TemplateSetupEmailFragment();
		fragment.setArguments(bundleFromIntent(getIntent()));
		return fragment;
	}

    /**
     * Called with the save result; finishes the screen, with RESULT_OK on success.
     */
	@Override
	public void onTemplateSaved(boolean result) {
		// On failure no result is set, so the caller receives the default RESULT_CANCELED; the
		// screen closes either way.
		if(result == true) {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);

		ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
		scaffold.setTitle(getString(R.string.title_appointments));
		scaffold.setSubtitle(getString(R.string.title_remind_by_email).toUpperCase());
		scaffold.setNavigationIcon(R.drawable.ic_close);
		scaffold.setSingleFragment(createFragment());			
		scaffold.setExtras(savedInstanceState);
		scaffold.apply();
    }
}
