/*
 * Edits a text note stored as an attachment, in a rich text editor with a formatting toolbar,
 * template insertion and speech input. Identifiers come from the arguments. After the view exists,
 * a background task loads the existing attachment when the id is positive and binds it to the
 * views. Save writes the title, category and editor text through database.saveAttachment, adding
 * owner and reference fields only for a new note, and reports the resulting id. The cancel and
 * save buttons call the listener, which onAttach sets only when the host implements
 * NoteEditListener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.editors.SearchTextWatcher;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.PickTemplateDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

public class TextNoteEditFragment extends BaseFragment {
    
    private RichEditText editor;
    private long noteId;
    private String baseId;
    private String refId;
    private String refType;
    private String category;
    private TextView titleView;
    private View rootView;
    
    /**
     * Cast from the host context in onAttach; stays null when the host does not implement the
     * interface.
     */
    NoteEditListener listener;

    /**
     * Runs when the load finishes; with a null note the title and body are empty, giving a blank
     * editor for a new note.
     */
    private void bindNote(AttachmentData note) {
        String hint = getString(R.string.hint_note_text);
        // The body is read from getMimeType and converted from HTML before it is set.
        String text = note != null ? AppUtils.trimOrEmpty(note.getMimeType()) : "";
        titleView.setText(note != null ? note.getTitle() : "");

        RichTextToolbarHelper.bindToolbarFull(this, rootView, editor, true);

        editor.setText(AppUtils.fromHtmlText(text));
        editor.setHint(hint);
        // The watcher is added after setText, so loading the stored text is not reported to the
        // listener as an edit.
        editor.addTextChangedListener(new SearchTextWatcher(editor, new SearchTextWatcher.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String s) {
                if (listener != null) {
                    listener.onTextChanged(s);
                }
            }
        }));
    }

    public static TextNoteEditFragment newInstance(AttachmentData note, String baseId, String refId, String refType, String category) {
        TextNoteEditFragment fragment = new TextNoteEditFragment();

        Bundle args = new Bundle();
        // A null note stores id 0, which both loading and saving treat as a new note.
        args.putLong("id", note != null ? note.getId() : 0);
        args.putString("baseid", baseId);
        args.putString("refid", refId);
        args.putString("reftype", refType);
        args.putString("category", category);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Asks the system recognizer for free-form speech in the practice's locale; the result comes
     * back to onActivityResult under request code 77. If the intent cannot be started, a toast is
     * shown instead.
     */
    protected void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, practice.getLocale().toLanguageTag());
        try {
            startActivityForResult(intent, 77);
        } catch (Exception e) {
            AppUtils.showShortToast(getContext(), getString(R.string.msg_error_speech_text));
        }
    }

    protected void pickTemplate(final RichEditText editor) {
        PickTemplateDialog dialog = PickTemplateDialog.newInstance(
                new PickTemplateDialog.TemplatePickListener() {
                    @Override
                    public void onTemplatePicked(TemplateNoteData template) {
                        // The template's text is inserted at the cursor; category and title are
                        // taken from the template only while they are still blank, so user entries
                        // are kept.
                        AppUtils.insertHtmlAtCursor(editor, template.getText(), true);
                        if (AppUtils.isBlank(category) && !AppUtils.isBlank(template.getCategory())) {
                            category = template.getCategory();
                        }
                        if (AppUtils.isBlank(titleView.getText().toString()) && !AppUtils.isBlank(template.getName())) {
                            titleView.setText(template.getName());
                        }
                    }
                });
        dialog.setInitialText(getString(R.string.title_select_template));
        dialog.setDbHelper(database);
        dialog.setProfile(practice);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "picktemplate");
    }

    // --- Lifecycle methods ---

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Inserts the first of the recognizer's results at the cursor.
        if (requestCode == 77 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String result = results.get(0);
            AppUtils.insertHtmlAtCursor(editor, result, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NoteEditListener) {
            listener = (NoteEditListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing id reads as 0, the new-note case.
            noteId = args.getLong("id");
            baseId = args.getString("baseid");
            refId = args.getString("refid");
            refType = args.getString("reftype");
            category = args.getString("category");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the buttons are wired here, before the note has loaded.
        View root = inflater.inflate(R.layout.fragment_text_note, null);

        rootView = root.findViewById(R.id.root_container);
        editor = root.findViewById(R.id.note_text);
        titleView = root.findViewById(R.id.note_title);
        
        root.findViewById(R.id.btn_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTemplate(editor);
            }
        });

        root.findViewById(R.id.btn_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeechInput();
            }
        });

        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        root.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleView.getText().toString();
                long newId;
                // A blank body saves nothing and reports id 0, even for an existing note.
                if (!AppUtils.isBlank(editor.getText().toString())) {
                    ContentValues values = new ContentValues();
                    // An existing note sends only its _id with the edited fields; a new note also
                    // carries the practice id and the reference fields.
                    if (noteId > 0L) {
                        values.put("_id", noteId);
                    } else {
                        values.put("att_co_id", practice.getId());
                        // 7 marks a text attachment
                        values.put("att_type", 7);
                        values.put("att_bid", baseId);
                        values.put("att_refid", refId);
                        values.put("att_reftype", refType);
                    }
                    values.put("att_title", title);
                    // The category may have been filled in from a picked template.
                    values.put("att_cat", AppUtils.trimOrEmpty(category));
                    values.put("att_text", AppUtils.toHtmlText(editor));

                    newId = database.saveAttachment(values);
                } else {
                    newId = 0L;
                }

                // Called on both paths, with the saved id or with 0.
                listener.onSaved(newId);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new AsyncTask<Void, Void, AttachmentData>() {

            @Override
            protected AttachmentData doInBackground(Void... voids) {
                // A new note (id 0) skips the query and binds null.
                return noteId > 0L ? database.getAttachment(noteId) : null;
            }

            @Override
            protected void onPostExecute(AttachmentData note) {
                bindNote(note);
            }
        }.execute();
    }

    // --- Interface definitions ---

    public interface NoteEditListener {

        /**
         * Sent by the cancel button.
         */
        void onCancel();

        /**
         * Sent with the editor's text on each change the watcher reports.
         */
        void onTextChanged(String text);

        /**
         * Sent after a save with the stored id, or with 0 when the body was blank.
         */
        void onSaved(long id);
    }
}
