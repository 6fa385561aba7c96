// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// the base of the preference rows: a title and a summary, with the value kept in the app's default
// SharedPreferences under the row's key. The row is built in code; from XML it reads the attributes
// app:mp_key, app:mp_title, app:mp_summary and app:mp_default_value (declared in res/values/attrs.xml).
package com.yarolegovich.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsMaterialPreference<T> extends LinearLayout implements View.OnClickListener {

    /** The SharedPreferences key; with none the value is only kept in the view. */
    protected String key;
    /** The value's default from XML, as text. */
    protected String defaultValue;

    private TextView titleView;
    private TextView summaryView;
    private final List<OnClickListener> clickListeners = new ArrayList<>();

    public AbsMaterialPreference(Context context) {
        this(context, null);
    }

    public AbsMaterialPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsMaterialPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        key = readString(attrs, "mp_key");
        defaultValue = readString(attrs, "mp_default_value");
        buildRow(readString(attrs, "mp_title"), readString(attrs, "mp_summary"));
    }

    public abstract T getValue();

    public abstract void setValue(T value);

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Listeners set here are told of clicks after the row's own handling (onClick).
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (listener != null && !clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /**
     * The row's own reaction to a click (toggle, input dialog); nothing here.
     */
    @Override
    public void onClick(View view) {
    }

    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Adds a view at the row's right end (a value, a switch).
     */
    protected void addWidget(View widget) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(16);
        addView(widget, params);
    }

    /**
     * @return the XML attribute's value as text, following a resource reference, or null
     */
    protected String readString(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                if (resId != 0) {
                    return getResources().getString(resId);
                }
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * @return the string array the XML attribute refers to, or null
     */
    protected CharSequence[] readTextArray(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                return resId != 0 ? getResources().getTextArray(resId) : null;
            }
        }
        return null;
    }

    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void buildRow(String title, String summary) {
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(56));
        setPadding(dp(16), dp(12), dp(16), dp(12));
        TypedArray theme = context.obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground, android.R.attr.textColorSecondary});
        setBackground(theme.getDrawable(0));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(title);
        texts.addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (theme.getColorStateList(1) != null) {
            summaryView.setTextColor(theme.getColorStateList(1));
        }
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
        texts.addView(summaryView);
        theme.recycle();
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        setClickable(true);
        setFocusable(true);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AbsMaterialPreference.this.onClick(view);
                for (OnClickListener listener : new ArrayList<>(clickListeners)) {
                    listener.onClick(view);
                }
            }
        });
    }
}
