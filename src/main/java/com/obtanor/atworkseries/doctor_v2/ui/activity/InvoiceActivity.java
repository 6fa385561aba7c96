/*
 * Shows one transaction's invoice in an InvoiceFragment inside the shared single-fragment layout.
 * The transaction id comes from the "tid" extra. If the database has no rows for it, the activity
 * shows a toast and finishes before any fragment is created. The options menu opens the invoice's
 * customer or visit, the invoice print template settings, or the billing home; going to billing
 * home also closes this screen.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class InvoiceActivity extends BaseCompatActivity {

    /**
     * Stays 0 when there is no intent or no "tid" extra; hasRows then decides whether the screen
     * is shown.
     */
    private long transactionId = 0L;

    private InvoiceFragment invoiceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        Intent intent = getIntent();

        if (intent != null) {
            transactionId = intent.getLongExtra("tid", 0L);
        }

        // The return after finish keeps the fragment and scaffold below from being built for a
        // missing record.
        if (!database.hasRows(transactionId)) {
            AppUtils.showShortToast(this, getString(R.string.msg_record_not_found));
            finish();
            return;
        }

        // ---------- Activity Fragment Container and Toolbar
        invoiceFragment = InvoiceFragment.newInstance(transactionId, null);

        ActivityScaffold scaffold = ActivityScaffold.createForLayout(this,
                3);
        scaffold.setTitle(getString(R.string.title_invoice));
        scaffold.setNavigationIcon(R.drawable.ic_close);
        scaffold.setSingleFragment(invoiceFragment);
        scaffold.setExtras(savedInstanceState);
        scaffold.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_billing_invoice_body, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Handled items return true. Any other id falls through to false so default menu handling
        // can run.
        switch (itemId) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_goto_customer:
                // The customer and visit ids are taken from the fragment at click time.
                ActivityNavigator.openCustomerView(this, invoiceFragment.getCustomerId());
                return true;

            case R.id.menu_goto_visit:
                ActivityNavigator.openVisitEdit(this, invoiceFragment.getProjectId());
                return true;

            case R.id.menu_print_template:
                ActivityNavigator.openSettingsTemplatePrintInvoice(this);
                return true;

            case R.id.menu_billing_home:
                BillingNavigator.openBilling(this);
                // Finishing after opening billing means going back from billing does not return to
                // this invoice.
                this.finish();
                return true;

        }

        return false;

    }
}
