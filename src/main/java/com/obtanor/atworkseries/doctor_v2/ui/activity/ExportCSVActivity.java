/*
 * Runs a one-step export screen whose behaviour depends on the "export_type" intent extra read in
 * onCreate. Only the "customer" type is handled. For it, the toolbar gets a title, and the done
 * button asks for confirmation before running ExportCustomerTask with the inherited database and
 * company. The activity finishes when that task reports onDone. Any other export type leaves the
 * title null and makes the done button do nothing.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ExportCustomerTask;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

public class ExportCSVActivity extends BaseCompatActivity {

    // STATE: Settings
    private String exportType;
    // STATE: UI
    private View step1View;
    private View step1NumberView;
    private View doneButton;

    /**
     * Every lookup goes through findViewById, so this must run after setContentView has inflated
     * activity_export_csv. Step 1 is the only step here and is forced visible.
     */
    private void initViews() {
        step1NumberView = findViewById(R.id.step_1_number);

        step1View = findViewById(R.id.step_1);
        step1View.setVisibility(View.VISIBLE);

        doneButton = findViewById(R.id.btn_done);
        // The click only calls confirmExport, so no export starts until the user has passed the
        // confirmation dialog.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExport();
            }
        });

    }

    private void confirmExport() {
        // The constant is on the left, so a missing extra (null exportType) just falls through and
        // no dialog is shown.
        if ("customer".equals(exportType)) {
            AppUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.title_export_customer)
                    .setMessage(R.string.msg_are_you_sure)
                    .setNegativeButton(R.string.title_cancel, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // database and company come from BaseCompatActivity. The callback
                            // finishes this screen once the task signals completion, which returns
                            // the user to the caller.
                            new ExportCustomerTask(ExportCSVActivity.this, database, company, new ExportCustomerTask.ExportCallback() {
                                @Override
                                public void onDone() {
                                    finish();
                                }
                            }).execute();
                        }
                    })
                    .create().show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read before the views are built, because both the title below and confirmExport branch
        // on this value.
        exportType = intent.getStringExtra("export_type");

        setContentView(R.layout.activity_export_csv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar cannot be null here, because setSupportActionBar was just called
            // with this toolbar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            String title = null;
            // Any export type other than "customer" leaves the title null.
            if ("customer".equals(exportType)) {
                title = getString(R.string.title_export_customer);
            }
            actionBar.setTitle(title);

            ThemeUtils.setStatusBarColorRes(ExportCSVActivity.this, R.color.colorPrimaryDark);
        }

        // Called last, after setContentView, so findViewById resolves against the inflated layout.
        initViews();
    }
}
