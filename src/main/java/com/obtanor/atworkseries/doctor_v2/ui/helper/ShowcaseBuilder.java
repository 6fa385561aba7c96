/*
 * Collects views and their explanation texts in order and then shows them as one
 * MaterialShowcaseSequence, a step-by-step highlight tour where each step is dismissed by touch.
 * Targets and settings are added through the fluent addTarget, setDelayMillis and setSequenceId
 * calls, and nothing is shown until show or showSequence runs. The library uses the sequence id to
 * remember that a tour has already been seen.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.app.Activity;
import android.view.View;

import com.obtanor.atworkseries.doctor_v2.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

/**
 * Provides a convenient way to set up a showcase sequence based on the
 * MaterialShowcaseView library.
 */
public class ShowcaseBuilder {

    /**
     * The delay before each step appears. backgroundColor holds a color resource id, which is
     * resolved to a color value when the steps are built.
     */
    private int delayMillis = 500;
    private int backgroundColor = R.color.blue_800;
    private final Activity activity;

    private class ShowcaseTarget {
        int targetId;
        View view;
        String text;

        public ShowcaseTarget(View view, String text) {
            this.view = view;
            this.text = text;
        }
    }

    private ArrayList<ShowcaseTarget> targets = new ArrayList<ShowcaseTarget>();
    private String sequenceId;


    public ShowcaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public static ShowcaseBuilder create(Activity activity) {
        return new ShowcaseBuilder(activity);
    }

    /**
     * Null views are skipped, so a step whose view is not in the layout drops out of the tour
     * instead of failing.
     */
    public ShowcaseBuilder addTarget(View view, String text) {
        if (view != null) {
            ShowcaseTarget target = new ShowcaseTarget(view, text);
            targets.add(target);
        }
        return this;
    }

    public ShowcaseBuilder setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }

    public ShowcaseBuilder setSequenceId(String id) {
        this.sequenceId = id;
        return this;
    }

    public void show() {
        showSequence(false);
    }

    /**
     * With no targets, nothing is built. Each step's dismiss label is the uppercased title_next
     * string, except for the last step, which shows msg_got_it. For example, with three targets,
     * steps one and two show the next label and step three shows the got-it label.
     */
    public void showSequence(boolean forceRestart) {
        if (targets.isEmpty()) {
            return;
        }
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, sequenceId);
        String nextText = activity.getString(R.string.title_next).toUpperCase();
        String gotItText = activity.getString(R.string.msg_got_it).toUpperCase();
        for (int i = 0; i < targets.size(); i++) {
            boolean isLast = (i == targets.size() - 1);
            ShowcaseTarget target = targets.get(i);
            if (forceRestart) {
                // Clears the library's stored shown flag for this sequence id, so the tour plays
                // again even if it was finished before.
                MaterialShowcaseView.resetSingleUse(activity, sequenceId);
            }
            if (target.targetId > 0) {
                MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity);
                builder.setContentText(target.text);
                builder.setDelay(this.delayMillis);
                // The mask color and the delay are applied to each step separately.
                builder.setMaskColour(activity.getResources().getColor(this.backgroundColor));
                builder.setDismissText(isLast ? gotItText : nextText);
                builder.setDismissOnTouch(true);
                MaterialShowcaseView msv = builder.build();
                msv.setTarget(new ViewTarget(target.targetId, activity));
                sequence.addSequenceItem(msv);
            }

            if (target.view != null) {
                MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity);
                builder.setTarget(target.view);
                builder.setContentText(target.text);
                builder.setDelay(this.delayMillis);
                builder.setMaskColour(activity.getResources().getColor(this.backgroundColor));
                builder.setDismissText(isLast ? gotItText : nextText);
                builder.setDismissOnTouch(true);
                sequence.addSequenceItem(builder.build());
            }
        }
        // Steps appear in the order their targets were added.
        sequence.start();
    }

}
