package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceTemplateFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

/**
 * Settings screen for editing the printable invoice template. Hosts
 * {@link InvoiceTemplateFragment} in a single-fragment scaffold. Listens for
 * save and cancel events from the fragment and sets the corresponding result
 * code before finishing.
 */
public class SettingsTemplatePrintInvoice extends BaseCompatActivity
	implements InvoiceTemplateFragment.InvoiceTemplateListener {

    /**
     * Save ends the screen with RESULT_OK; onCancel ends it with RESULT_CANCELED.
     */
    @Override
    public void onInvoiceSaved() {
        setResult(RESULT_OK);
        finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_single_fragment);
		
		// Same scaffold layout variant as the other single-fragment settings screens.
		ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
		scaffold.setTitle(getString(R.string.title_invoice_template));
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
		// A fresh fragment is passed on every create, including after recreation.
		scaffold.setSingleFragment(new InvoiceTemplateFragment());
		scaffold.setExtras(savedInstanceState);
		scaffold.apply();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
