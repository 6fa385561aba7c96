/*
 * Fragment that edits a rich-text note for one custom tab of a customer or project item, and saves
 * it as HTML through database2.setCustomField under the tab's key. onCreate restores the tab and
 * owner fields from the arguments and builds htmlTransformer from the owner's data. onViewInflated
 * then binds the editor, buttons and tutorial. Every text change, save, reset and resume runs
 * updateSaveButton, which compares the editor's current HTML with savedHtml, shows or hides the
 * save bar and reports the result to the host listener. The overflow menu routes to editor
 * toggling, speech input, templates, tags, rename, share, print and print setup.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.editors.RichTextWatcher;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.PickTemplateDialog;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ShowcaseBuilder;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.AttachmentViewer;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller.PlaceholderRenderer;

import java.util.ArrayList;

public class CustomTabFragment extends ViewStubFragment {

    //<editor-fold desc="Nested classes">
    public interface CustomTabListener {

        /**
         * Triggered from the overflow menu; the fragment itself does no renaming.
         */
        void onRenameTabRequested();

        /**
         * Called from each updateSaveButton run with the tab key and whether the editor differs
         * from the last saved HTML.
         */
        void onDirtyStateChanged(String tabKey, boolean isDirty);

    }

    //</editor-fold>

    //<editor-fold desc="Members">
    private RichEditText noteEditor;
    /**
     * Baseline for the dirty check. saveNote updates it and also copies it into the arguments.
     */
    private String savedHtml;
    private CustomTabListener listener;
    private String title;
    /**
     * Tab id, used as the field key when saving and passed to the listener.
     */
    private String tabKey;
    private long itemId;
    /**
     * "customer" or "project" decides which entity onCreate loads for placeholders. It is also
     * passed to save and print, and "project" suppresses the tutorial.
     */
    private String ownerType;
    private View saveBar;
    /**
     * A new menu is built on every overflow click.
     */
    private PopupMenu overflowMenu;
    private View overflowButton;
    /**
     * Built in onCreate. shareNote uses it to fill placeholders before sending.
     */
    private PlaceholderRenderer htmlTransformer;
    private View editorLayout;
    //</editor-fold>

    //<editor-fold desc="Instantiation">
    public static CustomTabFragment newInstance(TabEntry tab, String savedHtml, long itemId, String ownerType) {
        // Values are kept in fields set here and in fragment arguments, which survive recreation.
        CustomTabFragment fragment = new CustomTabFragment();
        // These keys must match the ones onCreate reads back.
        Bundle args = new Bundle();
        args.putString("savedHtml", savedHtml);
        args.putString("title", tab.getName());
        args.putString("tabKey", tab.getId());
        args.putLong("itemId", itemId);
        args.putString("ownerType", ownerType);
        fragment.setArguments(args);
        fragment.savedHtml = savedHtml;
        fragment.title = tab.getName();
        fragment.tabKey = tab.getId();
        fragment.itemId = itemId;
        fragment.ownerType = ownerType;
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_custom_tab;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        //<editor-fold desc="Init variables">
        saveBar = contentView.findViewById(R.id.btn_bar);
        TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
        titleView.setText(title);
        noteEditor = (RichEditText) contentView.findViewById(R.id.tv_note);
        // updateSaveButton, called from this watcher, reads saveBar, so saveBar is looked up
        // before the watcher is attached and the text is set.
        noteEditor.addTextChangedListener(new RichTextWatcher(noteEditor, new RichTextWatcher.OnTextChangedListener() {
            @Override
            public void onTextChanged(String currentHtml) {
                updateSaveButton();
            }
        }));
        RichTextToolbarHelper.bindToolbarFull(this, contentView, noteEditor, true);
        String note = savedHtml;
        // A blank saved note gives an empty editor; anything else is parsed from HTML into styled
        // text.
        noteEditor.setText(AppUtils.isBlank(savedHtml)?"":AppUtils.fromHtmlText(note));
        editorLayout = contentView.findViewById(R.id.lyt_editor);
        // Attach listeners
        overflowButton = contentView.findViewById(R.id.btn_overflow);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(v);
            }
        });
        contentView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetNote();
            }
        });
        contentView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        // Opens the same template picker as the overflow menu's templates item.
        contentView.findViewById(R.id.btn_grid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemplatePicker();
            }
        });
        //</editor-fold>

        showTutorial();
    }
    //</editor-fold>

    //<editor-fold desc="Helper methods">

    private void showOverflowMenu(View view) {
        overflowMenu = new PopupMenu(getContext(), view);
        overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_show_editor:
                        toggleEditor();
                        break;
                    case R.id.menu_speak:
                        startSpeechInput();
                        break;
                    case R.id.menu_templates:
                        showTemplatePicker();
                        break;
                    case R.id.menu_tags:
                        openTagList();
                        break;
                    case R.id.menu_rename_tab:
                        listener.onRenameTabRequested();
                        break;
                    case R.id.menu_share:
                        shareNote();
                        break;
                    case R.id.menu_print:
                        printNote();
                        break;
                    case R.id.menu_print_setup:
                        ActivityNavigator.openSettingsPrintTemplateNote(getActivity());
                        break;
                }
                // Returns true for every item, including ids not listed in the switch.
                return true;
            }
        });
        overflowMenu.inflate(R.menu.menu_customtab_actions);
        overflowMenu.show();
    }

    private void showTemplatePicker() {
        PickTemplateDialog dialog = PickTemplateDialog.newInstance(new PickTemplateDialog.TemplatePickListener() {
            @Override
            public void onTemplatePicked(TemplateNoteData tpl) {
                String note = tpl.getText();
                // The picked template's text is inserted at the cursor position.
                AppUtils.insertHtmlAtCursor(noteEditor, note, true);
            }
        });

        dialog.setInitialText(getString(R.string.title_select_from_templates));
        dialog.setDbHelper(database2);
        dialog.setProfile(dataStore);
        // The dialog cannot be dismissed by back or outside taps.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "picktemplate");
    }

    private void printNote() {
        android.text.Editable text = noteEditor.getText();
        // The editor's spans are converted to HTML without placeholder rendering, and this
        // unrendered HTML is printed for the owner.
        String note = Html.toHtml(text);
        AttachmentViewer.forDatabase(getActivity(), dataStore, database2)
                .printNote(getRepository(), note, ownerType, itemId);
    }

    public void saveNote() {
        android.text.Editable text = noteEditor.getText();
        String note = Html.toHtml(text);
        // Persists the HTML for this owner and tab key.
        database2.setCustomField(ownerType, itemId, tabKey, note);
        AppUtils.showShortToast(getContext(), getString(R.string.msg_success_saved));
        savedHtml = note;
        if (getArguments() != null) {
            // Keeping the arguments in sync means a recreated fragment starts from the latest
            // saved text, not the original.
            getArguments().putString("savedHtml", note);
        }
        // Since savedHtml now equals the editor content, this hides the save bar and reports a
        // clean state.
        updateSaveButton();
    }

    private void updateSaveButton() {
        android.text.Editable text = noteEditor.getText();
        String current = Html.toHtml(text);
        // Trimming ignores surrounding whitespace. For example, current "<p>a</p>\n" and saved
        // "<p>a</p>" count as equal, so the tab is not dirty.
        boolean isDirty = !AppUtils.trimOrEmpty(current).equals(AppUtils.trimOrEmpty(savedHtml));
        saveBar.setVisibility((isDirty) ? View.VISIBLE : View.GONE);
        listener.onDirtyStateChanged(tabKey, isDirty);
    }

    private void resetNote() {
        // Restores the last saved text, discarding edits, then refreshes the dirty state
        // explicitly.
        noteEditor.setText(AppUtils.isBlank(savedHtml)?"":AppUtils.fromHtmlText(savedHtml));
        updateSaveButton();
    }

    private void shareNote() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        android.text.Editable text = noteEditor.getText();
        String html = Html.toHtml(text);
        // Placeholders in the HTML are filled with the owner's data, and the result is turned back
        // into styled text for EXTRA_TEXT.
        html = htmlTransformer.render(html);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtmlText(html));
        sendIntent.setType("text/html");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.title_send_to)));
    }

    private void showTutorial(){
        final Handler preFlag = new Handler();
        // Runs 200 ms later on the main thread, after onViewInflated has returned.
        preFlag.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The tutorial is skipped for project owners. Any exception, such as the fragment
                // being detached when the delayed task runs, is printed and ignored.
                if(!"project".equals(ownerType)){
                    try {
                        ShowcaseBuilder builder = ShowcaseBuilder.create(getActivity());
                        builder.setSequenceId("CUSTOM_TAB_VIEW");
                        builder.addTarget(noteEditor,
                                getString(R.string.msg_showcase_customtab_textnote_enter));
                        builder.addTarget(overflowButton,
                                getString(R.string.msg_showcase_customtab_more_button));
                        // Try to find Custom Tabs option
                        View ctt = getActivity().findViewById(R.id.menu_custom_tabs);
                        if(ctt!=null){
                            builder.addTarget(ctt,
                                    getString(R.string.msg_showcase_customtab_manage_tabs));
                        }
                        builder.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, 200);
    }

    private void toggleEditor() {
        boolean visible = editorLayout.getVisibility() == View.VISIBLE;
        editorLayout.setVisibility(visible?View.GONE:View.VISIBLE);
    }

    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognizer language is taken from dataStore's locale as a language tag.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, dataStore.getLocale().toLanguageTag());
        try {
            // Request code 1 is the one onActivityResult checks. The catch shows a toast when the
            // intent cannot be started, for example when no recognizer is installed.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppUtils.showShortToast(getContext(), getString(R.string.msg_error_speech_text));
        }
    }

    private void openTagList() {
        Intent i = new Intent(getActivity(), TagListActivity.class);
        startActivity(i);
    }
    //</editor-fold>

    //<editor-fold desc="Event handlers">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {//result from voice only!!!
            ArrayList<String> available = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is inserted at the cursor.
            String text = available.get(0);
            AppUtils.insertHtmlAtCursor(noteEditor, text, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements CustomTabListener.
        if (context instanceof CustomTabListener) {
            listener = (CustomTabListener) context;
        }
    }
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the arguments restores the fields after the system recreates the fragment, when
        // the values set in newInstance are gone.
        Bundle args = getArguments();
        if (args != null) {
            savedHtml = args.getString("savedHtml");
            title = args.getString("title");
            tabKey = args.getString("tabKey");
            itemId = args.getLong("itemId");
            ownerType = args.getString("ownerType");
        }
        //<editor-fold desc="Template Tranformers">
        Customer client = null;
        ProjectData project = null;
        LocationData location = null;
        // "customer" loads the client. "project" loads the project plus its client and location.
        // Any other type, or an itemId of zero or less, leaves all three null.
        if (ownerType != null && itemId > 0) {
            switch (ownerType) {
                case "customer":
                    client = database2.getEntity(itemId);
                    break;
                case "project":
                    project = database2.getProject(itemId);
                    client = project.getEntity();
                    location = project.getLocation();
                    break;
            }
        }
        // The transformer outputs HTML, matching the HTML that shareNote passes to it.
        htmlTransformer = TemplateFiller.buildTemplate(getContext(), repository, PlaceholderRenderer.FORMAT_HTML, dataStore, project, client, location);
        //</editor-fold>

    }

    @Override
    public void onResume() {
        super.onResume();
        // The check skips the refresh until the stub has been inflated, because updateSaveButton
        // reads noteEditor and saveBar.
        if(isInflated()){
            updateSaveButton();
        }
    }
}
