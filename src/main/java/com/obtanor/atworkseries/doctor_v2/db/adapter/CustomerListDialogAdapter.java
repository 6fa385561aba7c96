/*
 * Binds customer rows from a cursor into a simpler picker list. Each row shows the name, a
 * secondary line, the parent label and an avatar, with a single tap callback. Each bind builds a
 * Customer from the row and chooses the full or sortable name according to sortBy. It shows the
 * secondary and tertiary lines only when they are non-blank, then draws the picture, or a tinted
 * circle with the name's first letter. There is no selection state, and the tap handler checks the
 * listener on each click, so it can be set at any time.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ImageLoader;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.io.File;

public class CustomerListDialogAdapter extends CursorRecyclerViewAdapter<CustomerListDialogAdapter.DialogViewHolder> {

    private OnDialogItemClickListener onClickListener = null;

    private Company company;
    private Context context;
    /**
     * Column the list is sorted by; "en_lname" switches rows to the sortable name. It must be
     * non-null because onBindViewHolder calls equals on it.
     */
    private String sortBy;
    private Activity activity;

    /**
     * pos is read from the holder when the user taps, not when the row was bound.
     */
    public interface OnDialogItemClickListener {
        void onItemClick(View view, Customer customer, int pos);
    }

    /**
     * Looks up the row's child views once per inflated layout so that rebinding a recycled holder
     * only sets values.
     */
    public class DialogViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private View parentLayout;
        private TextView primaryText;
        private TextView secondaryText;
        private TextView tertiaryText;
        private ImageView picture;
        private TextView imageLetter;

        public DialogViewHolder(View itemView) {

            super(itemView);

            this.itemView = itemView;
            parentLayout = itemView.findViewById(R.id.lyt_parent);
            primaryText = itemView.findViewById(R.id.text1);
            secondaryText = itemView.findViewById(R.id.text2);
            tertiaryText = itemView.findViewById(R.id.text3);
            picture = itemView.findViewById(R.id.customer_picture);
            imageLetter = itemView.findViewById(R.id.image_letter);
        }  // end of constructor
    }

    public CustomerListDialogAdapter(
            Context context,
            Cursor cursor,
            Company company,
            String sortBy,
            Activity activity)
    {
        super(context, cursor);

        this.company = company;
        this.context = context;
        this.sortBy = sortBy;
        this.activity = activity;

    }

    // ====================================================
    //  Overridden methods
    // ====================================================

    @Override
    public void onBindViewHolder(DialogViewHolder holder, Cursor cursor) {

        // Column names must match the query behind the cursor, including the PARENT-prefixed
        // columns for the parent record.
        long customerId = AppDatabase.getLongColumn(cursor, "_id");
        String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        String picturePath = AppDatabase.getStringValue(cursor, "en_pic");
        long parentid = AppDatabase.getLongColumn(cursor, "en_parent");
        // Left null when en_parent is not positive. Otherwise it is the parent's full name
        // followed by "  > ", so a parent whose getFullName is X yields "X  > ".
        String id2label = null;
        if (parentid > 0) {
            String parentFname = AppDatabase.getStringValue(cursor, "PARENTen_fname");
            String parentLname = AppDatabase.getStringValue(cursor, "PARENTen_lname");
            id2label = (new Customer(parentid, parentFname, parentLname)).getFullName() + "  > ";
        }

        final Customer customer = new Customer(customerId, firstName, lastName);
        customer.setPhone1(phone1);
        customer.setPhone2(phone2);
        customer.setPicture(picturePath);
        // Tint for the plain circle that displayImage draws when there is no picture.
        customer.setState(ThemeUtils.getRandomMaterialColor(activity, "400"));

        // The same name rule as the main list: the sortable name when sorting by "en_lname",
        // otherwise the full name.
        String fullName = customer.getFullName();
        if (sortBy.equals("en_lname")) {
            fullName = customer.getSortableName();
        }
        holder.primaryText.setText(fullName);
        // The avatar letter is the first character of the name as shown; an empty name shows "-".
        if (fullName.length() > 0) {
            holder.imageLetter.setText(fullName.substring(0, 1));
        } else {
            holder.imageLetter.setText("-");
        }
        // Text and visibility are set on every bind so that a recycled holder never keeps another
        // row's line.
        String secondaryText = customer.getDisplayName();
        holder.secondaryText.setText(secondaryText);
        holder.secondaryText.setVisibility((AppUtils.isNotBlank(secondaryText)) ? View.VISIBLE : View.GONE);
        String tertiaryText = id2label;
        holder.tertiaryText.setText(tertiaryText);
        holder.tertiaryText.setVisibility(
                (AppUtils.isNotBlank((tertiaryText))) ? View.VISIBLE : View.GONE);

        // The handler captures this bind's customer, and every bind replaces it.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener == null) {
                    return;
                }
                onClickListener.onItemClick(v, customer, holder.getAdapterPosition());
            }
        });

        displayImage(holder, customer);
    }

    @NonNull
    @Override
    public DialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses a different row layout from the main customer list, one with three generic text
        // lines.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_customer, parent, false);
        return new DialogViewHolder(view);
    }

    // ====================================================
    //  Public methods
    // ====================================================

    public void setOnClickListener(OnDialogItemClickListener listener) {
        onClickListener = listener;
    }

    // ====================================================
    //  Private methods
    // ====================================================


    private void displayImage(DialogViewHolder holder, Customer customer) {
        // A stored picture path is taken relative to the app root directory. The tint and the
        // letter are cleared because a recycled holder may still carry them from a row without a
        // picture.
        if (!AppUtils.isBlank(customer.getPicture())) {
            File picFile = new File(AppUtils.getAppRootDir(context), customer.getPicture());
            ImageLoader.loadCircularImage(activity, context, holder.picture, picFile);
            holder.picture.setColorFilter(null);
            holder.imageLetter.setVisibility(View.GONE);
        } else {
            holder.picture.setImageResource(R.drawable.shape_circle);
            holder.picture.setColorFilter(customer.getState());
            holder.imageLetter.setVisibility(View.VISIBLE);
        }
    }

}
