package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

/**
 * Implemented by fragments whose content can be refreshed.
 */
public interface Refreshable {
    /**
     * Other fragments that utilize this fragment should
     * call this method to refresh the view.
     */
    void refresh();
}
