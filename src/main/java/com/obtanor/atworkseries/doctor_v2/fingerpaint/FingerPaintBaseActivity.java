/*
 * Base activity for the drawing screen that adds nothing of its own: onCreate and
 * setContentView(View) only pass their arguments on to BaseCompatActivity.
 */
package com.obtanor.atworkseries.doctor_v2.fingerpaint;

import android.os.Bundle;
import android.view.View;

import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;

class FingerPaintBaseActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }
}
