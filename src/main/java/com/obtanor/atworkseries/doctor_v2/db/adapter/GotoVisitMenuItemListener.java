/*
 * Handles clicks in a visit row's popup menu by opening the edit screen of the visit whose id it
 * was built with, using the activity held by that VisitHistoryAdapter.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

class GotoVisitMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final VisitHistoryAdapter adapter;
    final long visitId;

    GotoVisitMenuItemListener(VisitHistoryAdapter adapter, long visitId){
        this.adapter = adapter;
        this.visitId = visitId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the go-to-visit item is handled, and it returns true as consumed; any other item
        // returns false and is left unhandled.
        switch (menuItem.getItemId()) {
            case R.id.menu_goto_visit:
                ActivityNavigator.openVisitEdit(adapter.activity, visitId);
                return true;
            default:
                return false;
        }
    }
}
