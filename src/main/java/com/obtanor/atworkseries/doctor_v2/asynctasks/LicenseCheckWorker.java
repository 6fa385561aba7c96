/*
 * WorkManager worker whose doWork reports success at once without doing any other work.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LicenseCheckWorker extends Worker {

    public LicenseCheckWorker(@NonNull Context context,
                              @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }
}
