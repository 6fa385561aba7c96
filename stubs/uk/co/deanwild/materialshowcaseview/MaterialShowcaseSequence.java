// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (MaterialShowcaseView,
// not served here): shows its showcase views one after another. With an id, the sequence is shown
// only once: the reached position is kept in SharedPreferences, and a finished sequence is not
// shown again until MaterialShowcaseView.resetSingleUse.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence implements MaterialShowcaseView.DismissListener {

    private final Activity mActivity;
    private final PrefsManager mPrefsManager;
    private final List<MaterialShowcaseView> mShowcaseQueue = new ArrayList<>();
    private int mSequencePosition = 0;

    public MaterialShowcaseSequence(Activity activity) {
        this(activity, null);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        mActivity = activity;
        mPrefsManager = sequenceID != null ? new PrefsManager(activity, sequenceID) : null;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        mShowcaseQueue.add(sequenceItem);
        return this;
    }

    public boolean hasFired() {
        return mPrefsManager != null && mPrefsManager.hasFired();
    }

    public void start() {
        if (mPrefsManager != null) {
            if (mPrefsManager.hasFired()) {
                return;
            }
            mSequencePosition = mPrefsManager.getSequenceStatus();
        }
        if (mSequencePosition >= mShowcaseQueue.size()) {
            mSequencePosition = 0;
        }
        showNextItem();
    }

    private void showNextItem() {
        if (mActivity.isFinishing() || mSequencePosition >= mShowcaseQueue.size()) {
            if (mPrefsManager != null && mSequencePosition >= mShowcaseQueue.size()) {
                mPrefsManager.setFired();
            }
            return;
        }
        MaterialShowcaseView view = mShowcaseQueue.get(mSequencePosition);
        view.setDismissListener(this);
        view.show(mActivity);
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        mSequencePosition++;
        if (mPrefsManager != null) {
            if (mSequencePosition >= mShowcaseQueue.size()) {
                mPrefsManager.setFired();
            } else {
                mPrefsManager.setSequenceStatus(mSequencePosition);
            }
        }
        showNextItem();
    }
}
