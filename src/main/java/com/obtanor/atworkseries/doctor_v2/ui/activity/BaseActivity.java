package com.obtanor.atworkseries.doctor_v2.ui.activity;

/**
 * Base of the single-pane activities; everything it offers comes from BaseCompatActivity,
 * including the static bundleFromIntent helper.
 */
public abstract class BaseActivity extends BaseCompatActivity {
}
