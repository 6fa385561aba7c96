/*
 * Adapts a VisitPrintDialog to AppPrefs.KeyedAction: execute runs its printVisit, and getKey
 * returns a fixed constant key string.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

class ReloadCallback implements AppPrefs.KeyedAction {
    final VisitPrintDialog dialog;

    ReloadCallback(VisitPrintDialog visitprintdialog) {
        this.dialog = visitprintdialog;
    }

    @Override
    public void execute() {
        dialog.printVisit();
    }

    @Override
    public String getKey() {
        return "DED0FBF2E26D31DF6243EA86FC7AA1722";
    }
}
