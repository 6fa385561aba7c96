/*
 * Shows an editing form for one attachment's category, title, description and file date, and saves
 * it. onCreate reads the arguments written by newInstance, and onCreateView wires the buttons and
 * starts two background loads. ShowAllTask fetches the record by id and passes it to bindData,
 * which fills the fields and stores each field's loaded text in its tag. Every edit runs
 * updateSaveState, which compares the fields with those tags to show the bottom bar and lock the
 * host's view pager. The host activity must implement FormCallbacks, because saving and every
 * change check go through callbacks2.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener;
import com.obtanor.atworkseries.doctor_v2.editors.SearchTextWatcher;
import com.obtanor.atworkseries.doctor_v2.ui.activity.CustomViewPager;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AttachmentFormFragment extends BaseFragment {

    /**
     * The bundle keys written here must match the ones onCreate reads back. An id of 0 is never
     * put as "_id" by saveAttachment.
     */
    public static AttachmentFormFragment newInstance(int type, long id, String baseId, String refId, String refType, String category) {
        AttachmentFormFragment fragment = new AttachmentFormFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putInt("type", type);
        bundle.putString("baseid", baseId);
        bundle.putString("refid", refId);
        bundle.putString("reftype", refType);
        bundle.putString("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    private long id;
    private int type;
    private String category;
    private String baseId;
    private String refId;
    private String refType;

    private View bottomBar;
    private EditText categoryInput;
    private EditText descriptionInput;
    private EditText titleInput;
    private TextView lastModifiedView;
    private TextView createdByView;
    private View categoryButton;
    private View saveButton;
    private View cancelButton;
    private Button dateButton;
    private TextView attachmentTypeView;
    /**
     * Set only when the attached context implements FormCallbacks. updateSaveState and
     * saveAttachment call it without a null check.
     */
    private FormCallbacks callbacks2;

    private SearchTextWatcher descriptionWatcher;
    private SearchTextWatcher categoryWatcher;
    private SearchTextWatcher titleWatcher;

    private boolean focusOnResume;

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FormCallbacks) {
            callbacks2 = (FormCallbacks) context;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.id = args.getLong("id", 0);
            this.type = args.getInt("type");
            this.baseId = args.getString("baseid");
            this.refId = args.getString("refid");
            this.refType = args.getString("reftype");
            this.category = args.getString("category");
        }
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.include_attachment_form, null);
        bottomBar = contentView.findViewById(R.id.lyt_bottom_bar);
        categoryInput = contentView.findViewById(R.id.et_attachment_category);
        descriptionInput = contentView.findViewById(R.id.et_attachment_description);
        titleInput = contentView.findViewById(R.id.et_attachment_title);
        lastModifiedView = contentView.findViewById(R.id.tv_last_modified);
        createdByView = contentView.findViewById(R.id.tv_created_by);
        categoryButton = contentView.findViewById(R.id.btn_category);
        attachmentTypeView = contentView.findViewById(R.id.attachment_type);
        saveButton = contentView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveAttachment();
            }
        });

        cancelButton = contentView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                revert();
            }
        });


        dateButton = contentView.findViewById(R.id.attachment_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                // The tag always holds a Long in epoch millis, set by bindData or by an earlier
                // pick, so it unboxes here.
                final long savedMillis = (long) view.getTag();
                // The picker opens on today's date, not on the stored one. The stored value is
                // used only inside onDateSet, to keep its time of day.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                            @Override public void onDateSet(DatePickerDialog dialog,
                                                         int year, int monthOfYear, int dayOfMonth) {

                                // Only year, month and day are replaced, so a stored value at
                                // 14:30 keeps 14:30 on the newly picked day. With no stored value,
                                // the current time of day stays.
                                if (savedMillis > 0L) {
                                    calendar.setTimeInMillis(savedMillis);
                                }

                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // Writing the new millis back to the tag is what saveAttachment
                                // reads as att_date. Changing only the text would save the old
                                // date.
                                view.setTag(calendar.getTimeInMillis());
                                dateButton.setText(AppUtils.formatDateShort(practice, calendar.getTime()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                );

                dialog.show(getFragmentManager(), "date_picker");
            }
        });

        // Both loads run in the background and finish after onCreateView returns, so the fields
        // stay empty until ShowAllTask delivers.
        loadAttachment();
        loadCategorySuggestions();

        return contentView;
    }

    @Override public void onResume() {
        super.onResume();

        // Set by the host through setFocusOnResume before the fragment resumes. It has no effect
        // on a fragment that has already resumed.
        if (focusOnResume) {
            titleInput.requestFocus();
        }
    }

    public void setFocusOnResume(boolean focusOnResume) {
        this.focusOnResume = focusOnResume;
    }

    /**
     * Reloads the stored record, which rewrites both the fields and their tags. updateSaveState
     * then sees no change and hides the bottom bar again.
     */
    private void revert() {
        loadAttachment();
    }

    private void bindData(AttachmentData noteData) {


        if (noteData != null) {

            // The old watcher is removed before setText so that the programmatic text does not
            // reach it, and so that watchers do not pile up across reloads from revert.
            if (categoryWatcher != null) {
                categoryInput.removeTextChangedListener(categoryWatcher);
            }
            // The category field is filled from getLocalPath of the record.
            categoryInput.setText(AppUtils.trimOrEmpty(noteData.getLocalPath()));
            // The tag holds the text exactly as loaded. updateSaveState treats it as the baseline
            // that the current text is compared with.
            categoryInput.setTag(categoryInput.getText().toString());
            categoryWatcher = new SearchTextWatcher(categoryInput, new SearchTextWatcher.OnSearchTextChangedListener() {
                @Override public void onSearchTextChanged(String text) {
                    updateSaveState();
                }
            });
            categoryInput.addTextChangedListener(categoryWatcher);

            if (titleWatcher != null) {
                titleInput.removeTextChangedListener(titleWatcher);
            }
            titleInput.setText(AppUtils.trimOrEmpty(noteData.getTitle()));
            titleInput.setTag(titleInput.getText().toString());
            titleWatcher = new SearchTextWatcher(titleInput, new SearchTextWatcher.OnSearchTextChangedListener() {
                @Override public void onSearchTextChanged(String text) {
                    updateSaveState();
                }
            });
            titleInput.addTextChangedListener(titleWatcher);

            if (descriptionWatcher != null) {
                descriptionInput.removeTextChangedListener(descriptionWatcher);
            }
            descriptionInput.setText(AppUtils.trimOrEmpty(noteData.getDescription()));
            descriptionInput.setTag(descriptionInput.getText().toString());
            descriptionWatcher = new SearchTextWatcher(descriptionInput, new SearchTextWatcher.OnSearchTextChangedListener() {
                @Override public void onSearchTextChanged(String text) {
                    updateSaveState();
                }
            });
            descriptionInput.addTextChangedListener(descriptionWatcher);

            createdByView.setText(noteData.getCby());
            // The two lines are the updater and the formatted modification time.
            lastModifiedView.setText(noteData.getUby() + "\n" + AppUtils.formatDateTime(practice, noteData.getModifiedDate()));

            String dateStr = AppUtils.formatDateShort(practice, new Date(noteData.getFileDate()));
            dateButton.setText(dateStr);
            // The raw file date in millis goes into the tag, which both the date picker and
            // saveAttachment read.
            dateButton.setTag(noteData.getFileDate());

            attachmentTypeView.setText(AppUtils.getNoteTypeTitle(getContext(), noteData.getType()));

        } else {

            Date now = new Date();

            String dateStr = AppUtils.formatDateShort(practice, now);
            dateButton.setText(dateStr);
            dateButton.setTag(now.getTime());

            createdByView.setText(AppUtils.getDeviceName(getContext()));

            categoryInput.setText(category);

            lastModifiedView.setText("");
        }
    }

    private class ShowAllTask extends AsyncTask<Void, Void, AttachmentData> {
        @Override protected AttachmentData doInBackground(Void... voids) {
            return database.getAttachment(id);
        }

        @Override protected void onPostExecute(AttachmentData attachmentData) {
            // A null result, such as when no row matches id, leaves the form as it is, as does a
            // form that was closed while it loaded.
            if (attachmentData != null && getView() != null) {
                bindData(attachmentData);
                // Called once right after binding, so the form starts with the bar hidden and
                // paging enabled when the fields match their tags.
                updateSaveState();
            }
        }
    }

    /**
     * Compares the trimmed text of each field with its trimmed tag, stopping at the first
     * difference. If the tag is "Lab" and the field is "Labs", the form counts as changed.
     */
    private void updateSaveState() {

        String initialCategoryStr = (String) categoryInput.getTag();
        String initialDescriptionStr = (String) descriptionInput.getTag();
        String initialTitleStr = (String) titleInput.getTag();

        boolean changed = false;
        if (!AppUtils.trimOrEmpty(initialCategoryStr).equals(AppUtils.trimOrEmpty(categoryInput.getText().toString()))) {
            changed = true;
        } else if (!AppUtils.trimOrEmpty(initialDescriptionStr).equals(AppUtils.trimOrEmpty(descriptionInput.getText().toString()))) {
            changed = true;
        } else if (!AppUtils.trimOrEmpty(initialTitleStr).equals(AppUtils.trimOrEmpty(titleInput.getText().toString()))) {
            changed = true;
        }

        // While there are unsaved edits, the save and cancel bar is shown and swiping in the host
        // pager is turned off, so the user must save or cancel first. INVISIBLE keeps the bar's
        // space in the layout.
        if (changed) {
            bottomBar.setVisibility(View.VISIBLE);
            callbacks2.getViewPager().setPagingEnabled(false);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
            callbacks2.getViewPager().setPagingEnabled(true);
        }

    }

    private void loadAttachment() {
        new ShowAllTask().execute();
    }

    private void loadCategorySuggestions() {
        new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override protected ArrayList<String> doInBackground(Void... voids) {
                // The HashSet merges duplicates between stored categories and the practice's
                // accounts. The list is then sorted so the picker shows one alphabetical list.
                Set<String> set = new HashSet<>();
                set.addAll(database.getAttachmentCategories(practice.getId()));
                set.addAll(practice.getAccounts());

                ArrayList<String> names = new ArrayList<>(set);

                Collections.sort(names);
                return names;
            }

            @Override protected void onPostExecute(ArrayList<String> categories) {
                CategoryPickerListener listener = new CategoryPickerListener(getContext(), categories,
                        new CategoryPickerListener.CategoryPickerCallback() {
                            @Override public void onClear() {
                            }

                            // Setting the text fires the category watcher, if one is bound, so
                            // picking a different category reveals the save bar.
                            @Override public void onSelect(String category) {
                                categoryInput.setText(AppUtils.trimOrEmpty(category));
                            }
                        });

                // The preselected value is whatever the field holds when this load finishes, which
                // may be before or after ShowAllTask has filled it.
                listener.setSelected(categoryInput.getText().toString());
                listener.setShowClear(false);
                categoryButton.setOnClickListener(listener);
            }
        }.execute();

    }

    private void saveAttachment() {
        String title = this.titleInput.getText().toString();
        String category = this.categoryInput.getText().toString();
        String description = this.descriptionInput.getText().toString();
        Long date = (Long) this.dateButton.getTag();

        ContentValues cv = new ContentValues();
        // With an id of 0 or less, no "_id" is put, so the save creates a new row. The id that
        // saveAttachment returns is then used to reload it.
        if (id > 0) {
            cv.put("_id", id);
        }
        cv.put("att_title", title);
        cv.put("att_co_id", practice.getId());
        cv.put("att_cat", category);
        cv.put("att_desc", description);
        // The date tag can be absent only if it was never set. In that case att_date is left out
        // of the values.
        if (date != null) {
            cv.put("att_date", date);
        }

        cv.put("att_bid", baseId);
        cv.put("att_refid", refId);
        cv.put("att_reftype", refType);
        cv.put("att_type", type);

        // The save and the reload run on the calling thread, the UI thread, unlike the background
        // loads.
        long nid = database.saveAttachment(cv);

        AppUtils.showShortToast(getContext(), getString(R.string.msg_success_saved));

        // The record is read back by the returned id, not the field id, so the callback gets the
        // row as stored, including a newly created one.
        AttachmentData data = database.getAttachment(nid);
        callbacks2.onAttachmentSaved(data);
    }

    /**
     * Implemented by the host activity. getViewPager is asked on every change check, and
     * onAttachmentSaved gets the stored record after each save.
     */
    public interface FormCallbacks {
        void onAttachmentSaved(AttachmentData data);
        CustomViewPager getViewPager();
    }


}
