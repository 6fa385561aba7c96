/*
 * Runs in the background and stores the given Context in the Locales singleton, building the
 * locale list first if it does not exist yet.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.Context;
import android.os.AsyncTask;

final class SetAppContextTask extends AsyncTask<Void, Void, Void> {

    final Context context;

    SetAppContextTask(Context c) {
        super();
        context = c;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Locales.getInstance().appContext = context;
        return null;
    }
}
