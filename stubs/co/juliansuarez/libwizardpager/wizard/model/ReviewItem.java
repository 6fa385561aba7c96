// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// one line of the review page: a field's title, its value and the key of the page holding it.
package co.juliansuarez.libwizardpager.wizard.model;

public class ReviewItem {

    private final String mTitle;
    private final String mDisplayValue;
    private final String mPageKey;
    private final int mWeight;

    /**
     * @param weight orders the lines of the review page, lowest first
     */
    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
        mWeight = weight;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }

    public int getWeight() {
        return mWeight;
    }
}
