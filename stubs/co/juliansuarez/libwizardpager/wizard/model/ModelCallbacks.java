// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// told when a page's data or the list of pages changes.
package co.juliansuarez.libwizardpager.wizard.model;

public interface ModelCallbacks {

    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
