/*
 * Dialog for recording a payment against a customer's outstanding transaction balances, all keyed
 * by invoiceId. Each onResume reloads the balance rows in the background into the lines list, and
 * a checkbox adapter shows them. Ticking a row updates that line's selected flag and recomputes
 * the total, which turns the save button on or off. Save works in two steps. The first press opens
 * the details block for method, date and memo. A press with the block open asks for confirmation
 * and then writes every line through the database. Lines survive recreation through the
 * saved-state Bundle, and the dismiss callback fires whenever the dialog closes.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.PaymentMethodAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AcceptPaymentFragment extends BaseFragment {

    /**
     * Shared by the adapter, recalculateTotal, applyPayment and the saved state. loadLines
     * replaces the whole list rather than editing it.
     */
    ArrayList<PaymentLine> lines = new ArrayList<>();
    private Customer account;
    /**
     * Used to look up the customer, the balance rows and the fee total, so it must be set before
     * onCreate ends.
     */
    private Long invoiceId;
    private Long selectedLineId;
    private RecyclerView recyclerView;

    private EditText dateView;
    private View contentLayout;
    private View progressLayout;
    private TextView totalView;
    private EditText memoView;
    private View saveButton;
    private AutoCompleteTextView methodView;
    /**
     * Fee total from getFeeInfo, shown when the view is built. It is not the sum of the selected
     * lines.
     */
    private double total;
    PaymentDismissListener callback;

    /**
     * Asks first, then opens the visit's billing tab for the given project and closes this dialog.
     * Cancel does nothing.
     */
    private void confirmGoToVisit(final long projectId) {
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_billing_go_to_unpaid_visit)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityNavigator.openVisitEditWithTab(getActivity(), projectId,
                                getString(R.string.title_billing), false);

                        AcceptPaymentFragment.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null).create().show();
    }

    /**
     * Only the positive button saves, and cancel leaves the dialog open without changes.
     */
    private void confirmApplyPayment() {
        String msg = getString(R.string.msg_confirm_apply_payment);
        AppUtils.createAlertDialogBuilder(getActivity()).setMessage(msg)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applyPayment();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null).create().show();
    }

    /**
     * Writes the fee total as text and keeps the raw double in the view's tag. recalculateTotal
     * later replaces this text with the sum of the selected lines.
     */
    private void updateTotalText() {
        totalView.setText(decimalFormat.format(total));
        totalView.setTag(total);
    }

    /**
     * The ids go into the arguments so onCreate can restore them. The callback is kept only in the
     * field and is not part of the arguments.
     */
    public static void showPaymentDialog(FragmentManager fm, Long projectId, Long selectedLineId, PaymentDismissListener callback){
        AcceptPaymentFragment f = new AcceptPaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable("invoice_id", projectId);
        args.putSerializable("selected_line_id", selectedLineId);
        f.setArguments(args);
        f.callback = callback;
        f.invoiceId = projectId;
        f.selectedLineId = selectedLineId;
        f.show(fm, "payment_dialog");
    }

    /**
     * The chosen date lives in the view's tag as a Calendar. A missing tag falls back to now, and
     * the Calendar is stored back so later reads find the same object.
     */
    private void updateDateText() {
        Calendar cal = (Calendar) dateView.getTag();
        if (cal == null) {
            cal = Calendar.getInstance();
        }
        dateView.setText(AppUtils.formatDateShort(settings, cal.getTime()));
        dateView.setTag(cal);
    }

    /**
     * Runs on every onResume. The rows are read on a background thread while the progress layout
     * hides the content.
     */
    private void loadLines() {
        View v = getView();
        ((TextView) v.findViewById(R.id.account_customer)).setText(account.getFullName());

        new AsyncTask<Void, Void, Void>() {
            private final ArrayList<PaymentLine> loaded = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                loaded.clear();
                Cursor cur = database.queryTransactionBalances(invoiceId);
                // Walks the cursor by position and builds one PaymentLine per row. Every line
                // starts unselected because selected defaults to false.
                for (int i = 0; i < cur.getCount(); i++) {
                    cur.moveToPosition(i);

                    long id = AppDatabase.getLongColumn(cur, "_id");
                    long trnProjectId = AppDatabase.getLongColumn(cur, "tran_proj_id");
                    double balance = AppDatabase.readDouble(cur, "BALANCE");
                    String trnId = AppDatabase.getStringValue(cur, "tran_id");
                    Calendar cal = AppDatabase.readCalendar(cur, "tran_date");
                    // A row with no transaction date gets empty date text, and the adapter then
                    // hides the description line.
                    String dateText = (cal != null) ? AppUtils.formatDateWithStyle(settings,
                            cal.getTime(), DateFormat.MEDIUM)
                            : "";

                    PaymentLine line = new PaymentLine();
                    line.recordId = id;
                    line.projectId = trnProjectId;
                    line.balance = balance;
                    line.transactionId = trnId;
                    line.date = cal;
                    line.dateText = dateText;

                    loaded.add(line);
                }
                // The cursor is closed only after every row has been copied into loaded.
                cur.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                // Runs on the main thread. The list is swapped and a new adapter is set, so every
                // row is bound from the fresh data.
                lines = loaded;
                recyclerView.setAdapter(new MyPaymentAdapter());
            }
        }.execute();
    }

    class MyPaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, not the record ids of the lines.
            return position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.billing_list_item_payment_accept, parent, false);
            return new PaymentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            PaymentViewHolder vh = (PaymentViewHolder) holder;
            final PaymentLine line = lines.get(position);

            String desc1 = line.transactionId;
            String desc2 = line.dateText;
            vh.titleView.setText(desc1);
            vh.descriptionView.setText(desc2);
            vh.descriptionView.setVisibility(AppUtils.isNotBlank(desc2) ? View.VISIBLE : View.GONE);
            vh.amountView.setText(AppUtils.formatRounded2(line.balance));
            vh.selectBox.setChecked(line.selected);

            vh.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the checkbox state into the line before recomputing. recalculateTotal
                    // reads the selected flags, not the views.
                    boolean selected = vh.selectBox.isChecked();
                    line.selected = selected;
                    recalculateTotal();
                }
            });

            vh.invoiceBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offers to jump to the line's visit only when a selected line id was given
                    // and it differs from this line's project id.
                    if (selectedLineId != null && selectedLineId != line.projectId) {
                        confirmGoToVisit(line.projectId);
                    }
                }
            });
        }

        private class PaymentViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            View invoiceBlock;
            TextView titleView;
            TextView descriptionView;
            TextView amountView;
            CheckBox selectBox;

            public PaymentViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                this.invoiceBlock = itemView.findViewById(R.id.block_invoice);
                this.titleView = itemView.findViewById(R.id.line_title);
                this.descriptionView = itemView.findViewById(R.id.line_description);
                this.amountView = itemView.findViewById(R.id.line_amount);
                this.selectBox = itemView.findViewById(R.id.line_options);
            }
        }
    }


    /**
     * Sums the balances of the selected lines and enables save only for a positive sum. For
     * example, 40.00 and 25.50 both ticked gives 65.50 with save on, and none ticked gives 0 with
     * save off.
     */
    protected void recalculateTotal() {
        double sum = 0.0;
        for (PaymentLine line : lines) {
            if (line.selected) {
                sum += line.balance;
            }
        }
        totalView.setText(decimalFormat.format(sum));

        saveButton.setEnabled(sum > 0);
    }

    /**
     * Reads the memo, the method text and the date Calendar and writes them onto every line in the
     * list. The whole list, selected flags included, is then passed to saveAcceptedPayments, and
     * dismissing the dialog fires the callback.
     */
    protected void applyPayment() {
        EditText memoView = (EditText) getView().findViewById(R.id.pay_memo);
        Calendar cal = (Calendar) dateView.getTag();
        for (PaymentLine line : lines) {
            line.memo = memoView.getText().toString();
            line.paymentMethod = methodView.getText().toString();
            line.date = cal;
        }
        database.saveAcceptedPayments(settings, lines);

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            invoiceId = (Long) args.getSerializable("invoice_id");
            selectedLineId = (Long) args.getSerializable("selected_line_id");
        }

        // Needs invoiceId already set, either from the arguments or from showPaymentDialog.
        account = database.getEntity(invoiceId);

        if (savedInstanceState != null) {
            // Restores the lines saved in onSaveInstanceState, though the next onResume reloads
            // them from the database.
            lines = (ArrayList<PaymentLine>) savedInstanceState.getSerializable("data");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Builds a full-width dialog without a title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_fragment_payment_accept);
        dialog.setCancelable(true);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Queried when the view is built, before updateTotalText displays it.
        this.total = database.getFeeInfo(settings, invoiceId, null).getTotal();

        View v = inflater.inflate(R.layout.billing_fragment_payment_accept, null);

        contentLayout = v.findViewById(R.id.lyt_content);
        progressLayout = v.findViewById(R.id.lyt_progress);
        recyclerView = v.findViewById(R.id.list);

        final View detailsBlock = v.findViewById(R.id.block_pay_details);

        totalView = v.findViewById(R.id.pay_amount);
        totalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the total shows or hides the payment details block.
                int visibility = detailsBlock.getVisibility();
                detailsBlock.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });
        methodView = v.findViewById(R.id.pay_method);
        dateView = v.findViewById(R.id.pay_date);
        // Seeds the date tag with the current date and time, which the picker and applyPayment
        // both read.
        dateView.setTag(Calendar.getInstance());
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored date. When a date is set, the same Calendar has
                // its year, month and day replaced while the time of day is kept. Month is
                // zero-based, as in Calendar.
                final Calendar cal = (Calendar) dateView.getTag();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar cal = (Calendar) dateView.getTag();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                dateView.setTag(cal);
                                updateDateText();
                            }
                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "date_picker");
            }
        });
        memoView = v.findViewById(R.id.pay_memo);
        saveButton = v.findViewById(R.id.btn_save);
        // Save stays disabled until recalculateTotal finds a positive selected sum.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View detailsBlock = getView().findViewById(R.id.block_pay_details);
                boolean isLayoutVisible = detailsBlock.getVisibility() == View.VISIBLE;
                // First press: shows the details and focuses the method field if it is blank, or
                // the memo field otherwise. A press with the details already visible asks to
                // apply, but only when lines exist.
                if (!isLayoutVisible) {
                    detailsBlock.setVisibility(View.VISIBLE);
                    if (AppUtils.isBlank(methodView.getText().toString()))
                        methodView.requestFocus();
                    else memoView.requestFocus();
                } else {
                    if (!lines.isEmpty()) {
                        confirmApplyPayment();
                    }
                }
            }
        });

        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updateDateText();

        ContextThemeWrapper ctw = new ContextThemeWrapper(this.getActivity(), R.style.AlertDialog_Light);
        // The method defaults to the stored "if_payt" setting, or to the localised cash label.
        // Suggestions appear after one typed character.
        methodView.setText(settings.getSettingOrDefault("if_payt", getString(R.string.title_cash)));
        methodView.setAdapter(PaymentMethodAdapter.create(ctw, settings, database));
        methodView.setThreshold(1);

        updateTotalText();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);

        // Fires on every dismissal, whether by cancel, by save or by jumping to a visit.
        if (callback != null) callback.onDismissed();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadLines();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // PaymentLine and its Calendar are Serializable, so the whole list fits in the Bundle.
        outState.putSerializable("data", lines);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the text set there by updateTotalText is replaced by the
        // selected sum.
        recalculateTotal();
    }

    /**
     * One outstanding transaction row. memo, paymentMethod and date are only filled in by
     * applyPayment, just before saving.
     */
    public static class PaymentLine implements Serializable {
        private static final long serialVersionUID = -4246978105483591995L;

        public long projectId;
        public boolean selected;
        public String transactionId;
        public double balance;
        public long recordId;
        public Calendar date;
        public String dateText;
        public String memo;
        public String paymentMethod;
    }

    public interface PaymentDismissListener{
        void onDismissed();
    }
}
