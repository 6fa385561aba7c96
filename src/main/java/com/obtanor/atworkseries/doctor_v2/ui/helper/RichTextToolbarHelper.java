/*
 * Connects the buttons of a rich-text toolbar layout to a RichEditText. Three buttons toggle bold,
 * italic and underline, one removes formatting, and one clears the text. An optional save-as
 * button converts the styled text to HTML and opens the template editor with it. bindToolbar and
 * bindToolbarByTag both lead into bindToolbarFull, which looks up the buttons by id inside the
 * view it is given.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.editors.EffectToggleListener;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.List;

public class RichTextToolbarHelper {

    /**
     * Binds with no fragment and with save-as hidden, so the save-as action, which needs a
     * fragment, is not offered on this path.
     */
    public static void bindToolbar(View view, final RichEditText editText) {
        bindToolbarFull(null, view, editText, false);
    }

    public static void bindToolbarFull(final Fragment fragment, View view, final RichEditText editText, boolean showSaveAs) {
        final View toolbar = view.findViewById(R.id.richtext_block);
        editText.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int i, int i1, List<Effect<?>> list) {

            }
        });

        // Each style button toggles its own RichEditText effect on the edit text.
        view.findViewById(R.id.btn_richtext_bold).setOnClickListener(new EffectToggleListener(editText, RichEditText.BOLD));
        view.findViewById(R.id.btn_richtext_italics).setOnClickListener(new EffectToggleListener(editText, RichEditText.ITALIC));
        view.findViewById(R.id.btn_richtext_underline).setOnClickListener(new EffectToggleListener(editText, RichEditText.UNDERLINE));
        view.findViewById(R.id.btn_richtext_remove).setOnClickListener(new EffectToggleListener(editText, null));

        view.findViewById(R.id.btn_richtext_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // The save-as button is optional in the layout; when it is absent, the rest of the toolbar
        // still binds.
        View btnSaveAs = view.findViewById(R.id.btn_richtext_saveas);
        if (btnSaveAs != null) {
            btnSaveAs.setVisibility(showSaveAs ? View.VISIBLE : View.GONE);
            btnSaveAs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int start = editText.getSelectionStart();
                    final int end = editText.getSelectionEnd();
                    AppUtils.createAlertDialogBuilder(fragment.getActivity())
                            .setTitle(R.string.msg_confirm_saveas_template)
                            .setNegativeButton(R.string.title_cancel, null)
                            .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                                        // Html.toHtml turns the text's spans into HTML markup,
                                        // which is passed to the template editor as its starting
                                        // content.
                                        public void onClick(DialogInterface dialog, int id) {
                                            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(editText.getText());
                                            Spanned spanned = new SpannedString(editText.getText());
                                            String text = Html.toHtml(spanned);
                                            ActivityNavigator.openTemplateEdit(fragment, text, null);
                                        }
                                    }
                            )
                            .create()
                            .show();
                }
            });
        }
    }

    // Used to bind the rich toolbar for a particular view tag
    public static void bindToolbarByTag(Fragment fragment, View view, String tag, RichEditText editText) {
        // Looks up the toolbar by tag inside the view. If nothing matches, the edit text is left
        // without a toolbar. Save-as is always hidden on this path.
        View toolbar = view.findViewWithTag(tag);
        if (toolbar != null) {
            bindToolbarFull(fragment, toolbar, editText, false);
        }
    }
}
