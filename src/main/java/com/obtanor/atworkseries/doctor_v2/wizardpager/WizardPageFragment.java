/*
 * Shows one TextPage as up to three labelled edit fields and writes every edit back into that
 * page's data. onAttach stores the activity as PageFragmentCallbacks, onCreate uses it to look the
 * page up by the key from newInstance, and onCreateView fills the fields from the stored values.
 * Only then does onViewCreated add text watchers, so filling the fields neither writes back nor
 * signals a change. Each later edit stores the text and calls notifyDataChanged on the page.
 * setMenuVisibility hides the soft keyboard when the pager stops showing this page.
 */
package com.obtanor.atworkseries.doctor_v2.wizardpager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.juliansuarez.libwizardpager.wizard.ui.PageFragmentCallbacks;

import com.obtanor.atworkseries.doctor_v2.R;

/**
 * A wizard page that can contain multiple fields displayed one below the other
 */
public class WizardPageFragment extends Fragment {
    private String key;
    private TextPage page;
    private PageFragmentCallbacks callbacks;
    /**
     * Only the first keys.length of these fields are bound; the rest stay null.
     */
    private EditText firstEdit;
    private EditText secondEdit;
    private EditText thirdEdit;

    /**
     * Factory method:
     */
    public static WizardPageFragment newInstance(String key) {
        // The key travels in the arguments so that it survives the framework recreating the
        // fragment.
        Bundle args = new Bundle();
        args.putString("key", key);

        WizardPageFragment fragment = new WizardPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the stored value for dataKey into the field, applies hint, input type and label, then
     * shows both views; pairs beyond keys.length are left as the layout sets them.
     */
    protected void bindField(EditText text, TextView label, String dataKey, String hint,
                             String title, int inputType) {

        text.setText(page.getData().getString(dataKey));
        text.setHint(hint);
        text.setInputType(inputType);

        // Multi-line input:
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            text.setSingleLine(false);
            text.setHorizontalScrollBarEnabled(false);
        }

        label.setText(title);
        text.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
    }

    protected void bindTextWatcher(final EditText text, final String dataKey) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every change replaces the stored value, so a cleared field stores "" and leaves
                // a required key incomplete.
                page.getData().putString(dataKey, s != null ? s.toString() : null);
                page.notifyDataChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at once on a host that cannot supply pages, since onCreate depends on callbacks.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException(
                    "Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance, with its resolved page, survives configuration changes; callbacks is still
        // reset in onDetach and set again in onAttach.
        setRetainInstance(true);

        Bundle args = getArguments();
        key = args.getString("key");

        page = (TextPage) callbacks.onGetPage(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_2text,
                container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page
                .getTitle());

        String[] keys = page.keys;
        String[] hints = page.hints;
        String[] titles = page.titles;
        int[] inputTypes = page.inputTypes;

        // Indices 0, 1 and 2 map to text1, text2 and text3; any key past the third is not shown.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String hint = hints[i];
            String title = titles[i];
            int inputType = inputTypes[i];
            if (i == 0) {
                firstEdit = (EditText) rootView.findViewById(R.id.text1);
                TextView label1 = (TextView) rootView.findViewById(R.id.label1);
                bindField(firstEdit, label1, key, hint, title, inputType);
            }

            if (i == 1) {
                secondEdit = (EditText) rootView.findViewById(R.id.text2);
                TextView label2 = (TextView) rootView.findViewById(R.id.label2);
                bindField(secondEdit, label2, key, hint, title, inputType);
            }

            if (i == 2) {
                thirdEdit = (EditText) rootView.findViewById(R.id.text3);
                TextView label3 = (TextView) rootView.findViewById(R.id.label3);
                bindField(thirdEdit, label3, key, hint, title, inputType);
            }

        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] keys = page.keys;

        // Uses the same index mapping as onCreateView, so each watcher lands on the field bound to
        // that key.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];

            if (i == 0) {
                bindTextWatcher(firstEdit, key);
            }

            if (i == 1) {
                bindTextWatcher(secondEdit, key);
            }

            if (i == 2) {
                bindTextWatcher(thirdEdit, key);
            }

        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // firstEdit is null until onCreateView has run, so a fragment with no view yet skips this.
        if (firstEdit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}
