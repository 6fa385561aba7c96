/*
 * Shows one invoice, a transaction chosen by transactionId, and lets the user edit it. It covers
 * the number, date, customer, fee lines, discount, tax, totals and balance. reloadData is the
 * central step: it rebuilds the line list, reads the transaction row and balance figures from the
 * database, refreshes the summary views, and then notifies the RefreshListener. The editors opened
 * from here write through the database and call reloadData afterwards, so the summary is rebuilt
 * from stored data. transactionId survives recreation through the saved state, while the listener
 * arrives only through newInstance.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.FeeInfo;
import com.obtanor.atworkseries.doctor_v2.data.RecentItem;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.InvoiceAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.AttachmentViewer;
import com.obtanor.atworkseries.doctor_v2.utils.ReportData;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class InvoiceFragment extends BaseFragment {
    private View rootView;
    private TextView dateView;
    private Customer customer;
    /**
     * transactionId selects the invoice row. projectId is read from that row in reloadData, so it
     * is 0 until the first load.
     */
    private long transactionId, projectId;
    private InvoiceAdapter invoiceAdapter;
    /**
     * Both start from the practice defaults and are overwritten by the row's own values in
     * reloadData. discountBeforeTax also sets the starting state of the discount dialog's
     * checkbox.
     */
    private String discountType;
    private boolean discountBeforeTax;
    /**
     * Set by newInstance and not saved with the instance state. A fragment recreated by the system
     * therefore has it null, and reloadData skips the callback.
     */
    RefreshListener listener;

    public interface RefreshListener {
        public void onRefresh();
    }

    /**
     * Asks for confirmation, then deletes the line through the database. The list reloads and both
     * the confirmation and the line editor close only when the delete reports success, so a failed
     * delete leaves the editor open.
     */
    private void deleteLine(final long lineId, String tranType, final InvoiceLineEditFragment dialog) {
        // Confirm deletes
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (database.deleteTranline(lineId, tranType, practice)) {
                            reloadData();
                            dialogInterface.dismiss();
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(R.string.title_cancel, null)
                .create().show();
    }

    /**
     * Stores the transaction id and the refresh listener in fields rather than arguments.
     * onSaveInstanceState later keeps the id across recreation.
     */
    public static com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceFragment newInstance(long transactionId, RefreshListener listener) {
        com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceFragment fragment = new com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceFragment();
        fragment.listener = listener;
        fragment.transactionId = transactionId;
        return fragment;
    }

    /**
     * A null report stops here and nothing is printed. Otherwise the title and email, joined by "
     * - ", are copied to the clipboard. The toast appears only if the copy succeeds, and printing
     * continues either way.
     */
    private void printInvoice() {
        ReportData html = database.buildInvoice(practice, transactionId);
        if (html == null) return;
        String message = html.getTitle() + " - " + html.getEmail();
        if (AppUtils.copyToClipboard(getContext(), message)) {
            AppUtils.showShortToast(getContext(), message);
        }
        AttachmentViewer.forDatabase(getActivity(), practice, database).printInvoice(settings, html, projectId);
    }

    /**
     * Each call builds a new adapter over the transaction's current lines, which is how reloadData
     * picks up added, edited or deleted lines. Tapping a line opens editLine with that line's id.
     */
    private void setupRecycler() {
        // Setup recyclerview
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list_fee);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        invoiceAdapter = new InvoiceAdapter(getContext(), database.getTranlinesByParent(transactionId), database
                , decimalFormat, transactionId);
        recyclerView.setAdapter(invoiceAdapter);
        recyclerView.setHasFixedSize(true);

        invoiceAdapter.setOnItemClickListener(new InvoiceAdapter.OnInvoiceItemClickListener() {
            @Override
            public void onItemClick2(View view, long id) {
                editLine(id);
            }
        });
        invoiceAdapter.notifyDataSetChanged();
    }

    /**
     * The locals start as zero, an empty number and today's date, and keep those values when the
     * transaction row is missing. In that case the summary shows zeros and blanks instead of
     * failing.
     */
    private void reloadData() {
        setupRecycler();
        Calendar date = Calendar.getInstance();
        double totalDue, gross, discount, tax, appliedDiscount, appliedDiscountPct;
        boolean appliedDiscIsPct;
        Cursor cursor = database.getTransactionDetails(transactionId);
        totalDue = 0.00D;
        gross = 0.00D;
        discount = 0.00D;
        tax = 0.00D;
        String number = "";
        appliedDiscount = 0;
        appliedDiscountPct = 0;
        appliedDiscIsPct = false;
        discountType = practice.getDiscountType();
        discountBeforeTax = practice.isDbtEnabled();
        if (cursor.moveToFirst()) {
            // transactionId is reassigned from the row's _id. The row's discount type and
            // before-tax flag replace the practice defaults set just above.
            transactionId = AppDatabase.getLongColumn(cursor, "_id");
            number = AppDatabase.getStringValue(cursor, "tran_id");
            date = AppDatabase.readCalendar(cursor, "tran_date");
            long customerId = AppDatabase.getLongColumn(cursor, "tran_en_id");
            customer = database.getEntity(customerId);
            projectId = AppDatabase.getLongColumn(cursor, "tran_proj_id");
            tax = AppDatabase.readDouble(cursor, "tran_tax1");
            gross = AppDatabase.readDouble(cursor, "tran_gross");
            discount = AppDatabase.readDouble(cursor, "tran_disc");
            totalDue = AppDatabase.readDouble(cursor, "tran_amt");
            discountType = AppDatabase.getStringValue(cursor, "tran_disctype");
            appliedDiscount = AppDatabase.readDouble(cursor, "tran_applydisc");
            appliedDiscountPct = AppDatabase.readDouble(cursor, "tran_applydiscpct");
            appliedDiscIsPct = AppDatabase.readBoolean(cursor, "tran_applydisc_ispct");
            discountBeforeTax = AppDatabase.readBoolean(cursor, "tran_applydiscb4tax");

            // save recent - use transaction.tran_id as the name stored
            RecentItem recentItem = new RecentItem("" + transactionId, "invoice", number,
                    getString(R.string.title_invoice),
                    AppUtils.formatDateTime(practice, new Date().getTime()));
            // Adds this invoice to the practice's recent items on every reload, keyed by the
            // transaction id and stamped with the current time.
            RecentItem.saveRecentItem(preferences, recentItem, practice.getId());
        }
        cursor.close();

        // Indexes 0, 1 and 2 hold owed, paid and balance. Owed and paid feed FeeInfo, whose status
        // is computed next.
        double[] balanceDetails = database.getBalanceDetails(practice, transactionId);
        double totalOwed = balanceDetails[0], totalPaid2 = balanceDetails[1], balance = balanceDetails[2];

        // Setup invoice summary data
        ((TextView) rootView.findViewById(R.id.txt_transaction_id)).setText(String.valueOf(number));
        ((TextView) rootView.findViewById(R.id.txt_customer)).setText(customer != null ? customer.getFileName() : "");
        FeeInfo feeInfo = new FeeInfo(practice.getFractionDigits(),
                totalOwed,
                totalPaid2);
        // The status decides whether the add-payment button shows and what tapping the balance row
        // opens.
        FeeInfo.Status status = feeInfo.getStatus(getActivity());

        View discountBeforeTax_block = rootView.findViewById(R.id.block_discount_before_tax);
        View discountAfterTax_block = rootView.findViewById(R.id.block_discount_after_tax);
        TextView discountBeforeTax_total = (TextView) rootView.findViewById(R.id.total_discount_beforetax);
        TextView discountAfterTax_total = (TextView) rootView.findViewById(R.id.total_discount_aftertax);
        // Both labels get the same amount; the visibility rules below decide which one shows.
        discountBeforeTax_total.setText(decimalFormat.format(discount));
        discountAfterTax_total.setText(decimalFormat.format(discount));
        // Discount rows appear only for discount type "3" with a non-zero discount, and then
        // exactly one of them shows, chosen by the before-tax flag. For example, a discount of 5
        // with discountBeforeTax true shows the before-tax row and hides the after-tax row. Both
        // rows get listeners built from the same applied values, so either opens the same dialog.
        if("3".equals(discountType)) {
            if (discount == 0) {
                discountBeforeTax_block.setVisibility(View.GONE);
                discountAfterTax_block.setVisibility(View.GONE);
            } else {
                discountBeforeTax_block.setVisibility(discountBeforeTax ? View.VISIBLE : View.GONE);
                discountAfterTax_block.setVisibility(discountBeforeTax ? View.GONE : View.VISIBLE);
                discountBeforeTax_block.setOnClickListener(new DiscountClickListener(appliedDiscIsPct, appliedDiscountPct, appliedDiscount));
                discountAfterTax_block.setOnClickListener(new DiscountClickListener(appliedDiscIsPct, appliedDiscountPct, appliedDiscount));
            }
        } else{
            discountBeforeTax_block.setVisibility(View.GONE);
            discountAfterTax_block.setVisibility(View.GONE);
        }
        View block = getView().findViewById(R.id.block_tax);
        ((TextView) getView().findViewById(R.id.total_tax)).setText(decimalFormat.format(tax));
        // The tax row hides when tax is exactly zero.
        block.setVisibility((tax == 0) ? View.GONE : View.VISIBLE);

        // Hide subtotal block if total = subtotal with no tax and no discount, and
        // show the add payment button based on status
        block = getView().findViewById(R.id.block_subtotal);
        ((TextView) getView().findViewById(R.id.total_subtotal)).setText(decimalFormat.format(gross));
        // The subtotal row hides only when nothing separates it from the total. For example, gross
        // 100, tax 0, discount 0 and owed 100 hides it, while tax 8 shows it.
        block.setVisibility((totalOwed == gross) && (tax == 0) && (discount == 0) ? View.GONE : View.VISIBLE);
        Button addPaymentButton = (AppCompatButton) rootView.findViewById(R.id.btn_add_payment);
        // A payment can be added only while the invoice is pending or partly paid.
        boolean showAddPayment = status == FeeInfo.Status.PENDING_PAYMENT
                || status == FeeInfo.Status.PARTIALLY_PAID;
        addPaymentButton.setVisibility(showAddPayment ? View.VISIBLE : View.GONE);
        addPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPayment();
            }
        });
        // The Calendar kept as the date view's tag is what the date picker opens on and edits in
        // place.
        dateView.setText(AppUtils.formatDateShort(practice, date.getTime()));
        dateView.setTag(date);
        ((TextView) getView().findViewById(R.id.total_due)).setText(decimalFormat.format(totalDue));
        ((TextView) getView().findViewById(R.id.total_paid)).setText(decimalFormat.format(totalPaid2));
        ((TextView) getView().findViewById(R.id.total_balance)).setText(decimalFormat.format(balance));

        getView().findViewById(R.id.block_total_paid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDetails();
            }
        });
        // While money is still due, the balance row opens the payment editor; otherwise it lists
        // the payments.
        getView().findViewById(R.id.block_total_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == FeeInfo.Status.PENDING_PAYMENT || status == FeeInfo.Status.PARTIALLY_PAID) {
                    showAddPayment();
                } else {
                    showPaymentDetails();
                }
            }
        });
        // The host is told after every reload, including reloads that follow edits made on this
        // screen.
        if (listener != null) {
            listener.onRefresh();
        }

    }

    /**
     * Opens the payment editor for this invoice and reloads the totals when it reports a save. Its
     * delete callback does nothing here.
     */
    private void showAddPayment() {
        PaymentEditDialog.showPaymentEdit(getFragmentManager(), transactionId, 0, new PaymentEditDialog.PaymentListener() {
            @Override
            public void onSaved() {
                reloadData();
            }

            @Override
            public void onDelete() {
            }
        });
    }

    /**
     * Lists the invoice's payments, and any change the dialog reports reloads the totals.
     */
    private void showPaymentDetails() {
        InvoicePaymentsDialog.showFor(getFragmentManager(), transactionId, new InvoicePaymentsDialog.PaymentsListener() {
            @Override
            public void onPaymentsChanged() {
                reloadData();
            }
        });
    }

    /**
     * On confirmation, deletes the whole transaction, sets RESULT_OK on the host activity and
     * finishes it. Cancel does nothing.
     */
    protected void confirmDeleteInvoice() {
        // Confirm deletes
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_confirm_delete_invoice)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.deleteTransaction(practice, transactionId);
                        Activity a = getActivity();
                        a.setResult(Activity.RESULT_OK);
                        a.finish();
                    }
                }).setNegativeButton(R.string.title_cancel, null)
                .create().show();
    }

    /**
     * Returns 0 when no customer has been loaded, either before the first reload or when the row
     * was missing.
     */
    public long getCustomerId() {
        return customer != null ? customer.getId() : 0;
    }

    public long getProjectId() {
        return projectId;
    }

    /**
     * Holds the applied discount values from one reload. The dialog receives the percent when the
     * discount is a percentage and the amount otherwise.
     */
    public class DiscountClickListener implements View.OnClickListener {

        private boolean isPercent;
        private double percent, amount;

        public DiscountClickListener(boolean isPercent, double percent, double amount) {
            this.isPercent = isPercent;
            this.percent = percent;
            this.amount = amount;
        }

        @Override
        public void onClick(View v) {
            // show edit dialog
            showDiscountDialog(isPercent, isPercent ? percent : amount);
        }
    }

    /**
     * Saving writes only the before-tax choice for this transaction and then reloads, so the
     * discount rows follow the stored flag.
     */
    protected void showDiscountDialog(boolean isPercent, double amount) {
        View editView = LayoutInflater.from(getActivity()).inflate(R.layout.billing_dialog_discount_body, null);
        final CheckBox beforeTaxCheck = (CheckBox) editView.findViewById(R.id.discount_before_tax);
        // The checkbox starts from the flag read on the last reload.
        beforeTaxCheck.setChecked(discountBeforeTax);

        AppUtils.createAlertDialogBuilder(getActivity())
                .setView(editView)
                .setTitle(R.string.title_discount)
                .setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean beforeTaxSelected = beforeTaxCheck.isChecked();
                        database.updateTransactionDiscountBeforeTax(practice, transactionId, beforeTaxSelected);

                        dialog.dismiss();
                        reloadData();
                    }
                })
                .setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Only the id is restored here. savedState is null on first creation, when newInstance has
        // already set the field.
        if (savedState != null) {
            transactionId = savedState.getLong("transactionId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("transactionId", transactionId);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_billing_invoice, viewGroup, false);
        dateView = (TextView) rootView.findViewById(R.id.fee_date);
        // A default Calendar tag lets the date picker open before the first reload replaces the
        // tag with the invoice date.
        dateView.setTag(Calendar.getInstance());

        rootView.findViewById(R.id.block_fee_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = (Calendar) dateView.getTag();
                final DatePickerDialog d = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // The tagged Calendar changes in place, so its time of day is
                                // kept. monthOfYear goes straight into Calendar.MONTH, matching
                                // the zero-based month the picker was opened with.
                                Calendar calendar = (Calendar) dateView.getTag();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // Commit the update
                                ContentValues values = new ContentValues();
                                values.put("_id", transactionId);
                                values.put("tran_co_id", practice.getId());
                                values.put("tran_date", AppUtils.formatDateTimeSql(calendar.getTime()));
                                database.updateTransaction(values);
                                reloadData();
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                d.show(getFragmentManager(), "date_picker");
            }
        });

        // Click invoice ID to edit
        rootView.findViewById(R.id.block_invoice_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the database rather than the on-screen text. The editor
                // starts empty when the row is missing.
                Cursor invoice = database.getTransactionDetails(transactionId);
                String number = "";
                if (invoice.moveToFirst()) {
                    number = AppDatabase.getStringValue(invoice, "tran_id");
                }
                invoice.close();

                editInvoiceNumber(number);
            }
        });
        rootView.findViewById(R.id.btn_add_fee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button passes 0 as the line id, which the line editor receives as its
                // transactionlineid argument.
                editLine(0);
            }
        });

        // Printing needs a license or account key; otherwise the feature gate is shown first
        rootView.findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppPrefs.checkLicenseKey(getContext()) || AppPrefs.checkAccountKey(getContext())) {
                    printInvoice();
                } else {
                    AppUtils.showFeatureGate(getActivity(), getString(R.string.msg_print_invoice),
                            new AppPrefs.KeyedAction() {
                                @Override
                                public void execute() {
                                    printInvoice();
                                }

                                @Override
                                public String getKey() {
                                    return "F1F061E45601A30385FC13E74639438D2";
                                }
                            });
                }
            }
        });

        rootView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteInvoice();
            }
        });
        return rootView;
    }

    /**
     * Reads the transaction type first, because a delete from the editor needs it. The editor gets
     * both ids through arguments, while its listener is set as a field, reloads on close and
     * routes deletes through the confirmation.
     */
    protected void editLine(final long lineId) {
        Cursor transaction = database.getTransactionDetails(transactionId);
        final String tranType = transaction.moveToFirst()
                ? AppDatabase.getStringValue(transaction, "tran_type") : null;
        transaction.close();
        final com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceLineEditFragment dialog = new com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceLineEditFragment();
        dialog.listener = new InvoiceLineEditFragment.ActionListener() {
            @Override
            public void onCloseRequested() {
                reloadData();
            }

            @Override
            public void onDeleteRequested() {
                deleteLine(lineId, tranType, dialog);
            }
        };
        Bundle args = new Bundle();
        args.putLong("transactionid", transactionId);
        args.putLong("transactionlineid", lineId);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "edit_dialog");
    }

    protected void editInvoiceNumber(String invoiceNumber) {
        // Uses the parent fragment manager under the tag that onResume searches, so a restored
        // editor can be found and given numberListener again.
        EditInvoiceNumberDialog.showEditor(getParentFragmentManager(), invoiceNumber, numberListener);
    }

    /**
     * A single final instance, so the same listener can go to new editors and to restored ones in
     * onResume. It writes only the id and the new number, then reloads.
     */
    private final EditInvoiceNumberDialog.NumberListener numberListener = new EditInvoiceNumberDialog.NumberListener() {
        @Override
        public void onNumberChosen(String num) {
            ContentValues values = new ContentValues();
            values.put("_id", transactionId);
            values.put("tran_id", num);
            database.updateTransaction(values);
            reloadData();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume both loads the screen the first time and refreshes it when the
        // user comes back to it.
        reloadData();
        // A number editor restored after a rotation has lost its listener and gets this screen's.
        EditInvoiceNumberDialog shown = (EditInvoiceNumberDialog) getParentFragmentManager().findFragmentByTag("edit_invoice_number");
        if (shown != null)
            shown.listener = numberListener;
    }
}
