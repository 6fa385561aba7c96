/*
 * Runs work off the main thread: onCreate starts a HandlerThread and binds a handler to its
 * looper, each onStartCommand posts an empty message that the handler turns into a doWork call on
 * that thread, and onDestroy quits the looper.
 */
package com.obtanor.atworkseries.doctor_v2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A service that runs startup work on a background HandlerThread.
 */
public class Startup extends Service {

    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no binder, so the service is driven only by start
        // requests.
        return null;
    }


    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread(Startup.class.getSimpleName(), 10);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = new Message();
        serviceHandler.sendMessage(msg);
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests arrive.
        return START_NOT_STICKY;
    }


    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            doWork();
        }
    }


    private void doWork() {
    }

}
