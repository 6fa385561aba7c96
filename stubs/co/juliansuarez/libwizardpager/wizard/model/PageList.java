// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// the pages of a wizard, in order.
package co.juliansuarez.libwizardpager.wizard.model;

import java.util.ArrayList;

public class PageList extends ArrayList<Page> {

    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }

    /**
     * @return the first page with the key, or null
     */
    public Page findByKey(String key) {
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page page : this) {
            page.flattenCurrentPageSequence(dest);
        }
    }
}
