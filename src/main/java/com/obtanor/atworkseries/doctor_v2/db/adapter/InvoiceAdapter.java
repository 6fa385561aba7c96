/*
 * Binds invoice line rows from a cursor into list items that show a title, an optional
 * description, the amount, and the quantity times the unit price. Taps are forwarded with the
 * line's row id. The context, database, number format and invoice id sit in static fields, so
 * constructing another adapter replaces them for every instance, and each bind formats with
 * whichever format was set last. A tap goes through the row handler, which checks for a listener,
 * and then through the private onItemClick, which calls onItemClick2.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DecimalFormat;

public class InvoiceAdapter extends CursorRecyclerViewAdapter<InvoiceAdapter.InvoiceViewHolder> {

    /**
     * lineId is the line's _id column from the cursor, captured when the row is bound.
     */
    public interface OnInvoiceItemClickListener {
        void onItemClick2(View view, long lineId);
    }

    private static Context mContext;
    private static AppDatabase db;
    private static long transactionId;
    /**
     * Used both for the amount and for the unit price in the quantity line.
     */
    private static DecimalFormat cfNoSymbol;
    private OnInvoiceItemClickListener onItemClickListener;

    public class InvoiceViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public final TextView amountText;
        public final TextView quantityText;
        public final TextView titleText;
        public final TextView descriptionText;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleText = itemView.findViewById(R.id.line_title);
            quantityText = itemView.findViewById(R.id.line_qty);
            descriptionText = itemView.findViewById(R.id.line_description);
            amountText = itemView.findViewById(R.id.line_amount);
        }
    }

    public InvoiceAdapter(Context context,
                              Cursor items,
                              AppDatabase invoiceDb,
                              DecimalFormat decimalFormat,
                              long invoiceId) {
        super(context, items);
        mContext = context;
        db = invoiceDb;
        cfNoSymbol = decimalFormat;
        transactionId = invoiceId;
    }

    // =======================================================
    //  overriden methods
    // =======================================================

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, Cursor cursor) {
        // Captured as final so the tap handler reports the id of the line this holder was last
        // bound to.
        final long lineId = AppDatabase.getLongColumn(cursor, "_id");
        AppDatabase.getStringValue(cursor, "tran_type");
        double amount = AppDatabase.readDouble(cursor, "tl_grossamt");
        String description = AppDatabase.getStringValue(cursor, "tl_description");
        String lineTitle = AppDatabase.getStringValue(cursor, "tl_title");
        double quantity = AppDatabase.readDouble(cursor, "tl_qty");
        double unitPrice = AppDatabase.readDouble(cursor, "tl_rate");
        // Built as the quantity from formatFullPrecision, then " x ", then the formatted rate;
        // with a "0.00" pattern a rate of 12.5 prints as "12.50".
        String quantityNum = AppUtils.formatFullPrecision(quantity) + " x " +
                cfNoSymbol.format(unitPrice);

        // With a title, the description goes on a second line shown only when non-blank. Without
        // one, the description moves into the title slot and the second line is cleared and hidden
        // so that recycled rows lose any old text.
        if (AppUtils.isNotBlank(lineTitle)) {
            holder.titleText.setText(lineTitle);
            holder.descriptionText.setText(description);
            holder.descriptionText.setVisibility((AppUtils.isBlank(description)) ? View.GONE : View.VISIBLE);
        } else {
            holder.titleText.setText(description);
            holder.descriptionText.setText("");
            holder.descriptionText.setVisibility(View.GONE);
        }

        // The listener is checked on each tap, so it may be set after the rows are bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener == null) {
                    return;
                }
                onItemClick(view, lineId);
            }
        });
        holder.amountText.setText(cfNoSymbol.format(amount));
        holder.quantityText.setText(quantityNum);
        // quantityNum always contains " x ", so it is never blank and the quantity line stays
        // visible.
        holder.quantityText.setVisibility((AppUtils.isBlank(quantityNum)) ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    public InvoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent gives the layout its layout parameters, while attachToRoot false leaves
        // attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.billing_list_item_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    // =======================================================
    //  public methods
    // =======================================================

    public void setOnItemClickListener(OnInvoiceItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    // =======================================================
    //  private methods
    // =======================================================

    private void onItemClick(View view, long itemId) {
        // Only reached after the handler has checked that the listener is not null.
        onItemClickListener.onItemClick2(view, itemId);
    }


}
