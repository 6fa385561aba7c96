/*
 * Shows the predefined note templates on a single-fragment screen. It builds a ListNoteTemplates
 * fragment from the company and database fields of the base class, then sets the content view and
 * configures an ActivityScaffold with a back arrow, scrolling off, a title and that fragment
 * before calling apply.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.ListNoteTemplates;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class NoteTemplatesActivity extends BaseCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// company and database come from the base class and are read only after super.onCreate has
		// run.
		ListNoteTemplates fragment = ListNoteTemplates.newInstance(company, database);

		setContentView(R.layout.activity_single_fragment);

		ActivityScaffold scaffold = ActivityScaffold.create(this);
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
		scaffold.setScrollEnabled(false);
		
		scaffold.setTitle(getString(R.string.title_predefined_notes));
		scaffold.setSingleFragment(fragment);
		scaffold.apply();
	}
}
