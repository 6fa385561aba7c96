// Part of the stand-in for MaterialShowcaseView (not served here): keeps, per showcase id, how far
// a sequence got, so that a finished one is not shown again.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsManager {

    static final int SEQUENCE_NEVER_STARTED = 0;
    static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    private final Context context;
    private final String showcaseId;

    PrefsManager(Context context, String showcaseId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.showcaseId = showcaseId;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Position of the next item to show, or SEQUENCE_FINISHED. */
    int getSequenceStatus() {
        return prefs().getInt(STATUS + showcaseId, SEQUENCE_NEVER_STARTED);
    }

    boolean hasFired() {
        return getSequenceStatus() == SEQUENCE_FINISHED;
    }

    void setSequenceStatus(int status) {
        prefs().edit().putInt(STATUS + showcaseId, status).apply();
    }

    void setFired() {
        setSequenceStatus(SEQUENCE_FINISHED);
    }

    static void resetShowcase(Context context, String showcaseId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(STATUS + showcaseId).apply();
    }
}
