/*
 * Shows a single-choice dialog of visit statuses and reports the chosen status id through
 * StatusListener when Save is pressed. create stores the dependencies. showStatusDialog then loads
 * the statuses from the database and preselects the one matching the current visit. Each tap is
 * tracked in selectedStatusId, which the Save handler passes on.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.visit;

import android.content.Context;
import android.content.DialogInterface;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

class VisitStatusDialog {

	private com.obtanor.atworkseries.doctor_v2.db.AppDatabase database;
	private Company visit;
	private Context context;
	private ProjectData currentVisit;
	/**
	 * Shared by the preselection loop and both click handlers. It stays 0 on a fresh instance if
	 * no status matches and none is tapped, and Save then reports 0.
	 */
	private int selectedStatusId;

	public static VisitStatusDialog create(Context context,
                                            com.obtanor.atworkseries.doctor_v2.db.AppDatabase db, Company visit, ProjectData currentVisit) {
		VisitStatusDialog generator = new VisitStatusDialog();
		generator.context = context;
		generator.database = db;
		generator.visit = visit;
		generator.currentVisit = currentVisit;
		return generator;
	}

	public void showStatusDialog(StatusListener listener) {

		// -1 tells setSingleChoiceItems to check no row. This applies when there is no current
		// visit or its status is not in the list.
		int pre_selectedStatusIndex = -1;

		final ArrayList<LabelValue> statuses = database.getStatusList(visit.getId(), 1);
		String[] statusArr = new String[statuses.size()];
		for (int i = 0; i < statuses.size(); i++) {
			LabelValue statusLabelValue = statuses.get(i);
			statusArr[i] = statusLabelValue.label;
			// Values are compared with equals against the visit's status, and the matching row's
			// value is parsed as a decimal int, so a non-numeric value throws
			// NumberFormatException.
			if (currentVisit != null && statusLabelValue.value.equals(currentVisit.getStatus())) {
				selectedStatusId = new Integer(statusLabelValue.value);
				pre_selectedStatusIndex = i;
			}
		}

		AppUtils.createAlertDialogBuilder(context)
            .setTitle(R.string.title_visit_status)
            .setSingleChoiceItems(statusArr, pre_selectedStatusIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // which is the row index, and it is also the index into statuses because
                        // statusArr was filled in list order.
                        LabelValue selectedStatusLabelValue = statuses.get(which);
                        selectedStatusId = new Integer(selectedStatusLabelValue.value);
                    }
                }
            })
            .setNegativeButton(R.string.title_cancel, null)
            .setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends whatever selectedStatusId holds when Save is pressed: the last tapped
                    // row, otherwise the preselected one.
                    listener.onStatusSelected(selectedStatusId);
                }
            })
            .create()
            .show();

	}

	public interface StatusListener {
		void onStatusSelected(int statusId);
	}
}
