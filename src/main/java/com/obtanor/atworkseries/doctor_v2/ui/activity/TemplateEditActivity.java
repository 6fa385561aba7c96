package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.TemplateEditFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

/**
 * Host screen for creating a new note template or editing an existing one.
 * Presents a single {@link TemplateEditFragment} in the single-fragment
 * scaffold. An {@code id} extra greater than zero edits an existing template
 * (title "Edit Note Template"), otherwise a new one is created
 * (title "New Note Template").
 *
 * <pre>
 *  save callback
 *      -&gt; setResult(RESULT_OK, extras{tf, tt, tpl_category})
 *  finish callback
 *      -&gt; setResult(RESULT_OK, extras{action=3})
 * </pre>
 */
public class TemplateEditActivity extends BaseCompatActivity
		implements TemplateEditFragment.TemplateSaveListener {

	/**
	 * Both callbacks return RESULT_OK, so callers tell a save from a finish only by the extras.
	 */
	@Override
	public void onTemplateSaved(String template, String category, String title) {
		Intent result = new Intent();
		result.putExtra("tf", template);			// Template
		result.putExtra("tt", title);				// Template title
		result.putExtra("tpl_category", category);	// Template category
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onFinished() {
		Intent result = new Intent();
		// The action extra is the only thing that marks this result as different from a save.
		result.putExtra("action", 3);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title;
		Bundle args = getIntent().getExtras();
		// A missing id extra reads as 0, so the screen is in create mode unless id is positive.
		boolean isEditAction = args != null && args.getLong("id") > 0;
		
		Fragment fragment = new TemplateEditFragment();
		// The fragment receives arguments built from the launching intent, which include the id
		// extra.
		fragment.setArguments(bundleFromIntent(getIntent()));
		
		title = getString(isEditAction ? R.string.title_edit_note_template : R.string.title_new_note_template);

		setContentView(R.layout.activity_single_fragment);

		ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
		scaffold.setTitle(title);
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);			
		scaffold.setSingleFragment(fragment);
		scaffold.setExtras(savedInstanceState);
		scaffold.apply();
    }
}
