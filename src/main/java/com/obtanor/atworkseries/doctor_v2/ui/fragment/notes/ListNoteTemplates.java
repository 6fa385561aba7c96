/*
 * Lists note templates of one account in a dialog, grouped under category headers and filtered by
 * a search text and an optional category. Account and database come from newInstance, or from the
 * base dialog in onCreate when they are absent; onCreate also loads the category names for the
 * category picker. refreshList queries the templates on a background thread and turns the rows
 * into a flat list with a header row wherever the category changes. It then installs a fresh
 * adapter with that list. Search changes, category choices, saves in the edit dialog and adapter
 * data changes all call refreshList. New templates go through addNewTemplate, which opens the edit
 * dialog directly when a license or account key check passes, and otherwise goes through a feature
 * gate.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.adapter.NoteTemplateSectionedAdapter;
import com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener;
import com.obtanor.atworkseries.doctor_v2.editors.ClearTextTouchListener;
import com.obtanor.atworkseries.doctor_v2.editors.SearchTextWatcher;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.BaseSettingsDialog;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.NoteTemplateEditDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListNoteTemplates extends BaseSettingsDialog {

	/**
	 * Category names handed to the category picker, read once in onCreate, before any search text
	 * is set.
	 */
	private ArrayList<String> templates;

	private Company account;
	/**
	 * Database handle for every query; taken from newInstance or from the base class in onCreate.
	 */
	private AppDatabase database3;

    private EditText searchField;
    private RecyclerView recyclerView;

	/**
	 * Current search text; updated on each search change and read again from the field in
	 * onResume.
	 */
	private String searchQuery;
	private CategoryPickerListener categoryFilter;
	/**
	 * Category filter for the template query and the default category for new templates; set to
	 * null when the picker is cleared.
	 */
	private String selectedCategory;

	/**
	 * Account and database are held in fields, not in the arguments bundle; every method below
	 * expects both to be set. A dialog that the system recreates takes the base class's current
	 * company and database in onCreate.
	 */
	public static ListNoteTemplates newInstance(Company account, AppDatabase database) {
		ListNoteTemplates frag = new ListNoteTemplates();
		frag.account = account;
		frag.database3 = database;
		return frag;
	}

	/**
	 * Width in pixels of the default display of the activity's window manager; used to size the
	 * dialog.
	 */
	public static int getScreenWidth(Activity c) {
		Point size = new Point();
		c.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	/**
	 * Opens the editor with the account and the current category filled in; a save calls
	 * onTemplateSaved, which reloads the list.
	 */
	private void showEditDialog() {
		NoteTemplateEditDialog dialog = new NoteTemplateEditDialog(
				getActivity(), this, new NoteTemplateEditDialog.TemplateSavedListener() {
					@Override
					public void onTemplateSaved(long id) {
						refreshList();
					}
				});
		dialog.setDbHelper(database3);
		dialog.setTemplate(account);
		dialog.setCategory(selectedCategory);
		dialog.loadTagsAndShow();
	}

    private void loadTemplates() {
        // Category names for the account that match the current search text; the remaining filters
        // are passed as null.
        templates = database3.getNoteCategories(account.getId(), null, searchQuery, null, null);
    }

    private void refreshList() {
        new AsyncTask<Void, Void, ArrayList<TemplateNoteData>>() {

            HashMap<String, Integer> categories = new HashMap<>();

            @Override
            protected ArrayList<TemplateNoteData> doInBackground(Void... args) {
                ArrayList<TemplateNoteData> items = new ArrayList<>();

                // Runs on the background thread with the account, the selected category and the
                // search text; a null cursor gives an empty list.
                Cursor dbCur = database3.queryTemplates(account.getId(), null, selectedCategory, searchQuery, null, null);

                if (dbCur != null) {
                    // Holds the category of the previous row. For example, rows in categories A,
                    // A, B give header A, two rows, header B, one row.
                    String prevcat = null;
                    while (dbCur.moveToNext()) {
                        long id = AppDatabase.getLongColumn(dbCur, "_id");
                        String category = AppDatabase.getStringValue(dbCur, "tn_cat");
                        String name = AppDatabase.getStringValue(dbCur, "tn_name");
                        String text = AppDatabase.getStringValue(dbCur, "tn_text");
                        Calendar cal = AppDatabase.readCalendar(dbCur, "tn_last_access");

                        // A header row starts each new non-blank category
                        if (prevcat == null || !prevcat.equals(category)) {
                            // A blank category gets no header, so its rows follow the previous
                            // section directly, or open the list.
                            if (!AppUtils.isBlank(category)) {
                                TemplateNoteData obj = new TemplateNoteData();
                                obj.setCategory(category);
                                // A header row carries only the category and this flag; it has no
                                // id, name or text.
                                obj.setInactive2(true);
                                items.add(obj);
                            }
                        }

                        TemplateNoteData obj = new TemplateNoteData();
                        obj.setId(id);
                        obj.setCategory(category);
                        obj.setName(name);
                        obj.setText(text);
                        obj.setDate(cal);
                        items.add(obj);

                        prevcat = category;
                    }
                    dbCur.close();
                }

                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<TemplateNoteData> result) {
                // Each refresh builds a new adapter over the new rows and replaces the previous
                // adapter.
                final NoteTemplateSectionedAdapter adapter = NoteTemplateSectionedAdapter.newInstance(getActivity(), ListNoteTemplates.this, database3, account, result);
                adapter.setCallback(new NoteTemplateSectionedAdapter.Callback() {
                    @Override
                    public void onDataChanged() {
                        // Any data change reported by the adapter reloads the whole list.
                        refreshList();
                    }

                    @Override
                    public void onItemSelected(TemplateNoteData item) {
                        // Selecting a row hands it back to the adapter's own edit action.
                        adapter.doEdit(item);
                    }
                });
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
        }.execute();
    }

	private View buildView() {
		// Inflated without a parent, because the view is returned from onCreateView; the layout's
		// own title row is hidden.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pick_template, null);

		view.findViewById(R.id.lyt_title).setVisibility(View.GONE);

		recyclerView = view.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        searchField = view.findViewById(R.id.search_text);
        // Each change reported by the watcher stores the query and runs the query again.
        searchField.addTextChangedListener(new SearchTextWatcher(searchField, new SearchTextWatcher.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String query) {
                searchQuery = query;
                refreshList();
            }
        }));
        searchField.setOnTouchListener(new ClearTextTouchListener(searchField));

		// categoryFilter is built in onCreate, which runs before onCreateView, so a listener is
		// already set here.
		view.findViewById(R.id.category_btn).setOnClickListener(categoryFilter);

		return view;
	}

	public void addNewTemplate() {
		// If either key check passes, the editor opens at once; otherwise the feature gate gets
		// the message, the action to run and its key.
		if (AppPrefs.checkLicenseKey(getContext()) || AppPrefs.checkAccountKey(getContext())) {
			showEditDialog();
		} else {
			AppUtils.showFeatureGate(
					getActivity(),
					getString(R.string.msg_save_predefined_notes),
					new AppPrefs.KeyedAction() {
						@Override
						public void execute() {
							showEditDialog();
						}

						@Override
						public String getKey() {
							return "D9CB22588276746BDA24FF9A6C16ED2B";
						}
					});
		}

	}

	// --- Lifecycle methods ---

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before loadTemplates, which needs both the account and the database.
		if (account == null) {
			account = profile;
			database3 = database;
		}

        // Runs before the picker is built, because the picker takes the loaded list.
        loadTemplates();

		setHasOptionsMenu(true);

		// Both picker callbacks set the category filter and then reload the list.
		categoryFilter = new CategoryPickerListener(getActivity(), templates,
				new CategoryPickerListener.CategoryPickerCallback() {
					@Override
					public void onClear() {
						selectedCategory = null;
                        refreshList();
					}

					@Override
					public void onSelect(String category) {
						selectedCategory = category;
                        refreshList();
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_list_note_templates, menu);
	}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return buildView();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// menu_new starts the add flow; the event is still passed on to the base class.
		if (id == R.id.menu_new) {
			addNewTemplate();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Widens the window to 98% of the screen width on every resume, so a 1080 px screen gives
		// 1058 px; the height wraps the content.
		Dialog d = getDialog();
		if (d != null) {
			int screenWidth = getScreenWidth(getActivity());
			d.getWindow().setLayout((int) (screenWidth * 0.98), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// Replacing the neutral button's listener after the dialog is shown makes it open the
			// add flow instead of the default dismiss.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addNewTemplate();
				}
			});
		}

		// Picks up any text left in the field and reloads, so returning to the dialog shows
		// current data.
		searchQuery = searchField.getText().toString();
		refreshList();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
