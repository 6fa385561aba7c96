/*
 * Shows the fee card and account balance for one visit and routes taps to fee, payment, refund and
 * invoice screens. onCreate reads the visit id from the arguments, and onViewInflated builds the
 * card, wires the balance block and starts the first load. ShowAllTask fills the transaction id,
 * fee number, fee info and fee flag on a background thread, then updates the balance block and
 * binds the card on the UI thread. Every dialog's save or close callback calls reloadData, so the
 * card is rebuilt from the database after each change. onResume reloads only once the stub view
 * has been inflated.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.data.FeeInfo;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardView;

public class VisitFeesFragment extends ViewStubFragment {

    private ProjectData visit;
    private Card card;
    private CardView feeCard;
    private long visitId;
    private FeeInfo feeInfo;

    /**
     * The _id of the first transaction row for the visit, or 0 when there is none; openTransaction
     * does nothing for values of 0 or less.
     */
    private long transactionId;
    private String feeNumber;
    /**
     * True when the visit has at least one transaction; it decides whether taps open the fee
     * editor or the payment and invoice screens.
     */
    boolean hasFees;
    private View balanceBlock;

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_visit_fees;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        card = createFeeCard();
        // The card itself ignores taps; the fee and payment blocks inside it get their own
        // listeners in bindFeeCard.
        card.setClickable(false);
        feeCard = (CardView) view.findViewById(R.id.card_fees_visit);
        feeCard.setCard(card);

        //balance block pay button
        balanceBlock = view.findViewById(R.id.block_account_balance);
        balanceBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAcceptPayment();
            }
        });

        // The first load happens here because onResume skips loading until the stub is inflated.
        reloadData();
    }

    protected Card createFeeCard() {
        Card card = new Card(getActivity(), R.layout.card_visit_fees);
        CardHeader header = new CardHeader(getActivity());
        header.setTitle(getString(R.string.title_visit_fee));
        card.addCardHeader(header);
        return card;
    }

    protected void showAcceptPayment() {
        // Uses the customer id of the visit loaded in onCreate and refreshed by each ShowAllTask;
        // closing the payment dialog reloads the card.
        AcceptPaymentFragment.showPaymentDialog(getFragmentManager(), visit.getEntity().getId(), visitId, new AcceptPaymentFragment.PaymentDismissListener() {
            @Override
            public void onDismissed() {
                reloadData();
            }
        });
    }

    protected void reloadData() {
        ShowAllTask tsk = new ShowAllTask();
        tsk.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            visitId = b.getLong("id");
            visit = database2.getProject(visitId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before inflation the card and balance views do not exist yet, and onViewInflated will
        // load the data anyway.
        if (isInflated()) {
            //re-load visit fees card
            reloadData();
        }
    }

    private void bindFeeCard() {
        // Must run after setCard so the card's view and inner layout exist.
        View contentView = card.getCardView().getInternalMainCardLayout();

        //get fee amount
        final double totalFee = feeInfo.getTotal();
        double totalPaid = feeInfo.getPaid();
        final FeeInfo.Status status = feeInfo.getStatus(getActivity());
        double balance = feeInfo.getBalance();

        TextView feeLabel = (TextView) contentView.findViewById(R.id.fee_number);
        feeLabel.setText(feeNumber);

        TextView visitFee = (TextView) contentView.findViewById(R.id.amount_due);
        TextView visitBalance = (TextView) contentView.findViewById(R.id.amount_balance);
        TextView visitStatus = (TextView) contentView.findViewById(R.id.amount_status);

        visitFee.setText(formatAmount(totalFee));
        visitFee.setTextColor(colorForStatus(status));
        visitBalance.setText(formatAmount(balance));

        // Defaults to the "paid" text, which also covers fully paid and any other status; for
        // example, PARTIALLY_PAID shows "pay balance" and PENDING_PAYMENT shows "pay now".
        String payAction = getString(R.string.action_paid);
        if (status == FeeInfo.Status.PARTIALLY_PAID) {
            payAction = getString(R.string.action_pay_balance);
        }
        if (status == FeeInfo.Status.OVERPAYMENT) {
            payAction = getString(R.string.action_paid);
        }
        if (status == FeeInfo.Status.PENDING_PAYMENT) {
            payAction = getString(R.string.action_pay_now);
        }

        visitStatus.setText(payAction);
        // The balance amount only shows when part of the fee remains or more than the fee was
        // paid.
        visitBalance.setVisibility(status == FeeInfo.Status.PARTIALLY_PAID || status == FeeInfo.Status.OVERPAYMENT ? View.VISIBLE : View.GONE);
        feeLabel.setVisibility(hasFees ? View.VISIBLE : View.GONE);

        // With no fee transaction yet, the status line invites adding a fee instead of any payment
        // action.
        if (!hasFees) {
            //NO FEES YET!
            visitStatus.setText(getString(R.string.title_add_fee));
        }

        //tap to add a fee or open the transaction
        LinearLayout feeBlock = (LinearLayout) contentView.findViewById(R.id.btn_add_fee);
        // Listeners are set again on every bind so they use the latest hasFees value.
        feeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasFees) {
                    showEditFeeDialog();
                } else {
                    openTransaction();
                }
            }
        });


        //tap to pay or refund
        LinearLayout clickView = (LinearLayout) contentView.findViewById(R.id.btn_add_payment);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasFees) {
                    //NO FEES YET
                    showEditFeeDialog();
                } else {
                    //if we have balance, show pay or refund
                    if (status == FeeInfo.Status.PENDING_PAYMENT) {
                        showPaymentDialog();
                    } else {
                        //refund, void
                        showRefundDialog();
                    }
                }
            }
        });

        // Redraws the card so the values set above appear.
        feeCard.refreshCard(card);
    }

    //open the transaction in billing
    private void openTransaction() {
        // With no transaction yet there is nothing to open.
        if (transactionId<=0) {
            return;
        }


        // Checks that the transaction record still exists before opening the invoice; otherwise it
        // shows a short "not found" message.
        if (database2.hasRows(transactionId)) {
            BillingNavigator.openInvoice(getActivity(), transactionId);
        } else {
            AppUtils.showShortToast(getContext(), getString(R.string.msg_record_not_found));
            return;
        }
    }

    private void showEditFeeDialog() {
        InvoiceLineEditFragment.ActionListener listener = new InvoiceLineEditFragment.ActionListener() {
            @Override
            public void onCloseRequested() {
                reloadData();
            }

            @Override
            public void onDeleteRequested() {

            }
        };

        Bundle bundle = new Bundle();
        bundle.putLong("visitid", visitId);
        // transactionId is 0 when the visit has no fee transaction yet.
        bundle.putLong("transactionid", transactionId);
        bundle.putLong("transactionlineid", 0);

        InvoiceLineEditFragment dlg = new InvoiceLineEditFragment();
        dlg.listener = listener;
        dlg.setArguments(bundle);
        dlg.show(getFragmentManager(), "edit_dialog");
    }

    private void showPaymentDialog() {
        PaymentEditDialog.PaymentListener listener = new PaymentEditDialog.PaymentListener() {
            @Override
            public void onSaved() {
                reloadData();
            }

            @Override
            public void onDelete() {

            }
        };

        PaymentEditDialog.showPaymentEdit(getFragmentManager(), transactionId, 0, listener);
    }

    private void showRefundDialog() {
        //show refund dialog
        InvoicePaymentsDialog.PaymentsListener listener = new InvoicePaymentsDialog.PaymentsListener() {
            @Override
            public void onPaymentsChanged() {
                reloadData();
            }
        };

        InvoicePaymentsDialog.showFor(getFragmentManager(), transactionId, listener);
    }

    /**
     * Green for fully paid and overpaid, orange for partially paid, red for pending, and blue for
     * any other status.
     */
    private int colorForStatus(FeeInfo.Status status) {
        int color;
        switch (status) {
            case FULLY_PAID:
                color = getResources().getColor(R.color.android_green);
                break;
            case OVERPAYMENT:
                color = getResources().getColor(R.color.android_green);
                break;
            case PARTIALLY_PAID:
                color = getResources().getColor(R.color.android_orange);
                break;
            case PENDING_PAYMENT:
                color = getResources().getColor(R.color.android_red);
                break;
            default:
                color = getResources().getColor(R.color.android_blue);
                break;
        }

        return color;
    }

    private void updateBalance() {
        //account balance
        double balance = feeInfo.getNetAmount();
        double totalNetFees = feeInfo.getTax();
        double totalTax = feeInfo.getSubtotal();

        TextView netAmount = (TextView) getView().findViewById(R.id.account_balance);
        netAmount.setText(formatAmount(balance));

        // Hidden only when the net amount is exactly zero.
        balanceBlock.setVisibility(balance == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes the shared fields on the background thread and reads them only after the background
     * work completes, in onPostExecute.
     */
    private class ShowAllTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            //run prior to background thread. hide balance block
            balanceBlock.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reloads the visit so the customer id used below and in showAcceptPayment is current.
            visit = database2.getProject(visitId);

            //look for the fee transaction
            Cursor cursor = database2.getProjectTransactions(visitId);
            // Only the first transaction row is used for the id and the displayed fee number.
            if (cursor.moveToFirst()) {
                transactionId = AppDatabase.getLongColumn(cursor,"_id");
                feeNumber = AppDatabase.getStringValue(cursor,"tran_id");
            } else {
                // The fee number keeps its previous value here, but it is hidden because hasFees
                // is false when there are no transactions.
                transactionId = 0;
            }
            cursor.close();

            feeInfo = database2.getFeeInfo(dataStore, visit.getEntity().getId(), visitId);

            // The fee flag comes from a separate count query rather than the cursor above.
            int visitFees = database2.countProjectTransactions(visitId);
            hasFees = visitFees>0;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //show balance block
            balanceBlock.setVisibility(View.VISIBLE);

            //UPDATE balance block
            updateBalance();

            // Binds the card after the balance block, and both read the fee info loaded above.
            bindFeeCard();
        }

    }
}
