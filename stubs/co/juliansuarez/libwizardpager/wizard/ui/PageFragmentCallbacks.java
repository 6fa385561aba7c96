// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// what a page's fragment asks of its activity.
package co.juliansuarez.libwizardpager.wizard.ui;

import co.juliansuarez.libwizardpager.wizard.model.Page;

public interface PageFragmentCallbacks {

    /**
     * @return the page with the key
     */
    Page onGetPage(String key);
}
