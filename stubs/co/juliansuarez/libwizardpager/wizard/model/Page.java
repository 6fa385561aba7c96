// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// one step of the wizard. Its values are kept in a Bundle; its key is its title.
package co.juliansuarez.libwizardpager.wizard.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class Page {

    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getKey() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * @return this page when its key is the given one, else null
     */
    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    /**
     * Adds the pages now in the wizard's sequence: a plain page adds itself.
     */
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    /**
     * @return the fragment that shows and edits this page
     */
    public abstract Fragment createFragment();

    /**
     * Adds this page's lines for the review page.
     */
    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    /**
     * @return whether the page holds all it needs; a required, incomplete page blocks the steps
     * after it
     */
    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the page's values (as restored from saved state) and reports the change.
     */
    public void resetData(Bundle data) {
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }
}
