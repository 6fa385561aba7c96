// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// a scrolling column of preference rows. Rows declared inside it in XML go into its column; a
// switch row can show or hide other rows.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MaterialPreferenceScreen extends ScrollView {

    private final LinearLayout container;
    /** For each controlling row: the ids of the rows it shows, and the value that shows them. */
    private final Map<AbsMaterialCheckablePreference, List<Rule>> controlled = new LinkedHashMap<>();

    public MaterialPreferenceScreen(Context context) {
        this(context, null);
    }

    public MaterialPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        super.addView(container, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the rows with the controlled ids while the switch row with the controller id is on
     * (showWhenChecked true) or off (false), and hides them otherwise, now and on every change of
     * the switch. Setting it again for the same rows replaces the earlier setting.
     */
    public void setVisibilityController(int controllerId, List<Integer> controlledIds, boolean showWhenChecked) {
        View view = findViewById(controllerId);
        if (!(view instanceof AbsMaterialCheckablePreference)) {
            return;
        }
        final AbsMaterialCheckablePreference controller = (AbsMaterialCheckablePreference) view;
        List<Rule> rules = controlled.get(controller);
        if (rules == null) {
            rules = new ArrayList<>();
            controlled.put(controller, rules);
            controller.setValueChangedAction(new Runnable() {
                @Override
                public void run() {
                    applyVisibility(controller);
                }
            });
        }
        for (Integer id : controlledIds) {
            // One rule per controlled row: a new setting replaces the old one.
            for (int i = rules.size() - 1; i >= 0; i--) {
                if (rules.get(i).id == id) {
                    rules.remove(i);
                }
            }
            rules.add(new Rule(id, showWhenChecked));
        }
        applyVisibility(controller);
    }

    private void applyVisibility(AbsMaterialCheckablePreference controller) {
        List<Rule> rules = controlled.get(controller);
        if (rules == null) {
            return;
        }
        boolean checked = controller.getValue();
        for (Rule rule : rules) {
            View target = findViewById(rule.id);
            if (target != null) {
                target.setVisibility(checked == rule.showWhenChecked ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public void addView(View child) {
        container.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        container.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        container.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        container.addView(child, index, params);
    }

    /** A row shown while the controlling switch has the given value. */
    private static class Rule {
        final int id;
        final boolean showWhenChecked;

        Rule(int id, boolean showWhenChecked) {
            this.id = id;
            this.showWhenChecked = showWhenChecked;
        }
    }
}
