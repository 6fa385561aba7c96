/*
 * Builds one shared startup object that loads tag mappings when it is constructed and, on request,
 * runs the rest of the app setup on a background thread before notifying a listener on the main
 * thread. getInstance creates the object on first use, and the constructor stores it in the static
 * instance, so later calls return the same object and its Context. initAsync saves the listener
 * and starts InitTask, which runs initializeAll in the background and then calls onInitialized.
 * The tag mappings, decoded pks text, database and a lazily built sync notification are then read
 * through getters.
 */
package com.obtanor.atworkseries.doctor_v2.application;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppHelper;
import com.obtanor.atworkseries.doctor_v2.utils.Utils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeApp {

    private Notification syncNotification;
	private static InitializeApp instance;
    private final Context context;
    private DatabaseHelper database;
    private TagMapping tagMappings;
    private String pksData;
    /**
     * Runs on the calling thread, so tag mappings are read from assets before initAsync and
     * getTagMappings works even before background setup finishes.
     */
    private InitializeApp(Context ctx) {
        context = ctx;

        // Stored before the other setup so that getInstance hands back this object on every later
        // call instead of building another.
        instance = this;

        database = DatabaseHelper.getInstance(context);
        tagMappings = loadTagMappings();
    }

    @SuppressLint("WrongConstant")
    private void createSyncChannel() {
        // Notification channels exist only from Android O (API 26); on older versions nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.title_sync);
            String CHANNEL_ID = "CHANNEL_ID_SYNC_MESSAGES";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Runs on the InitTask background thread; all four steps complete before onPostExecute calls
     * the listener, so a listener can rely on each of them having run.
     */
    private void initializeAll() {

        initImageLoader();

        createSyncChannel();

        loadPksData();

        initUtils();
        
    }

    /**
     * Returns the stored instance when one exists, and otherwise constructs one, which registers
     * itself; the Context passed on any later call is ignored.
     */
    public static InitializeApp getInstance(Context context) {
        return instance != null ? instance : new InitializeApp(context);
    }

    private void initUtils() {
        AppHelper.init(context);
    }

    /**
     * Configures the shared Universal Image Loader with thread priority 3, one cached size per
     * image in memory, MD5-hashed disk cache file names, and last-in-first-out task order so the
     * most recently requested images load first.
     */
    private  void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration imgConfig = config.build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(imgConfig);
    }
    /**
     * Reads the JSON asset tags/tag_mappings.txt into a TagMapping; on a read or parse error the
     * stack trace is printed and null is returned, so getTagMappings can return null.
     */
    private TagMapping loadTagMappings() {

        String filename = "tags/tag_mappings.txt";
        String jsonString = null;
        try {
            jsonString = Utils.readStream(context.getAssets().open(filename));
            JSONObject jsonObject = new JSONObject(jsonString);
            return  new TagMapping(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs in the background step; it stores the result of Utils.decode on the asset text in
     * pksData, and on an IOException pksData stays null.
     */
    private void loadPksData() {
        String filename = "core/pks.txt";
        String jsonString = null;
        try {
            jsonString = Utils.readStream(context.getAssets().open(filename));
            pksData = Utils.decode(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private OnInitListener listener;

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(context);
    }

    public String getPksData() {
        return pksData;
    }

    /**
     * Built on the first call and then cached, so every later caller gets the same Notification
     * object.
     */
    public Notification getSyncNotification() {
        if (syncNotification == null) {

            syncNotification = Utils.buildNotification(context, R.drawable.ic_check_circle,
                    "Sync has started",
                    null, null, 101);
        }

        return syncNotification;
    }

    public interface OnInitListener {
        void onInitialized();
    }

    public TagMapping getTagMappings() {
        return tagMappings;
    }

    /**
     * The listener lives in a field that InitTask reads after its work, so a second call made
     * before the first task finishes replaces the listener that the first task will notify.
     */
    public void initAsync(OnInitListener listener) {
        this.listener = listener;

        new InitTask().execute();

    }

    /**
     * Inner, non-static task, so it holds this InitializeApp and can call its private
     * initializeAll and read its listener.
     */
    class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            initializeAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the listener can update the UI directly.
            InitializeApp.this.listener.onInitialized();
        }
    }

}
