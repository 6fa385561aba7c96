/*
 * Loads the currency list on a background thread and then fills the currency picker dialog's list
 * view with it, showing an indeterminate progress dialog while it runs. The result is written
 * straight into the dialog's currencies field, so the dialog's activity and list view must still
 * exist when onPostExecute runs.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.adapter.CurrencyAdapter;
import com.obtanor.atworkseries.doctor_v2.data.Locales;

class CurrencyLoadTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    final CurrencyPickerDialog dialog;

    CurrencyLoadTask(CurrencyPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground(Void... params) {
        dialog.currencies = Locales.getInstance().getCurrencies();
        return null;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(dialog.getActivity(), null, dialog.getActivity().getString(R.string.msg_please_wait_), true);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from dismissing the progress dialog is swallowed, so the adapter below is
        // still built and attached.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        dialog.adapter = new CurrencyAdapter(dialog.activity, dialog.currencies);
        dialog.listView.setAdapter(dialog.adapter);
        dialog.adapter.notifyDataSetChanged();
    }
}
