/*
 * Shows the email and SMS template editors as pages of a scrolling tab layout under one title.
 * Save results come back through onTemplateSaved. That method only shows an alert with the success
 * or failure message and leaves the screen open, whereas the single-editor template screens finish
 * on a save.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.SmsTemplateSetupFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.TemplateSetupEmailFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

/**
 * Host screen for the message templates. Presents the email and SMS template
 * editors as tabs in a scrolling tab layout. A save result reported by a
 * fragment is announced with an {@code AlertDialog}.
 */
public class TemplateSetupActivity extends BaseCompatActivity
            /** Callbacks */
			implements TemplateSetupEmailFragment.OnTemplateSavedListener {

	private TemplateSetupEmailFragment emailFragment; 
	private SmsTemplateSetupFragment smsFragment;

    @Override
	public void onTemplateSaved(boolean success) {
		// For example, success true picks msg_success_saved; the dialog's single OK button only
		// dismisses it.
		String message = getString(success ? R.string.msg_success_saved : R.string.msg_failed_to_save);
	
		AppUtils.createAlertDialogBuilder(this)
			.setTitle(message)
			.setPositiveButton(R.string.title_ok, null)
			.create().show();
	}

    /**
     * Each call creates new editor instances and overwrites both fields.
     */
    protected ArrayList<Fragment> createFragments() {
		emailFragment = new TemplateSetupEmailFragment();
        smsFragment = new SmsTemplateSetupFragment();

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(emailFragment);							// 0
        fragments.add(smsFragment);							    // 1

        return fragments;
	}
	
	protected ArrayList<String> createTabTitles() {
		ArrayList<String> stringTitles = new ArrayList<String>();
		stringTitles.add(getString(R.string.title_templatetype_email));
		stringTitles.add(getString(R.string.title_templatetype_sms));
		stringTitles.add(getString(R.string.title_templatetype_print));
        return stringTitles;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This uses the scrolling tab layout, not the fixed one that the patient form uses.
		setContentView(R.layout.activity_tab_scrolling_layout);

		ActivityScaffold scaffold = ActivityScaffold.create(this);
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
		scaffold.setScrollEnabled(false);
		scaffold.setTitle(getString(R.string.title_templates));
		scaffold.setPages(createFragments(), createTabTitles(), 0);
		scaffold.apply();
    }
}
