/*
 * Binds customer rows from a database cursor into list items and keeps a multi-select state keyed
 * by adapter position. Each bind builds a Customer from the row and fills the row's texts and
 * visibilities. It wires the email, call, tap and long-tap handlers, then shows either the checked
 * marker or the picture or letter avatar, depending on selection. Callers flip positions with
 * toggleSelection. deletePatients and deactivatePatients hand the selected positions, with this
 * adapter, to background tasks whose completion callbacks notify the multi-select listener, rebind
 * all rows and clear the current index. doActivate and doDelete work on one entity at a time.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientActivateTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientDeleteTask;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ImageLoader;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The base class calls the two-argument onBindViewHolder with the cursor for each row, so binding
 * reads columns straight from it.
 */
public class CustomerAdapter extends CursorRecyclerViewAdapter<CustomerAdapter.CustomerViewHolder> {

    private OnCustomerClickListener onClickListener = null;
    private OnMultiSelectActionListener onMultiSelectActionListener;

    /**
     * Keys are adapter positions, not customer ids. A present key means selected and an absent key
     * means unselected, because toggleSelection deletes the key rather than storing false, so
     * size() is the number of selected rows.
     */
    private SparseBooleanArray selected_items;
    /**
     * The position most recently toggled, or -1 for none. It is cleared when that row is rebound
     * in toggleCheckedIcon, and after a bulk task completes.
     */
    private int current_selected_idx = -1;
    private Company company;
    private Context context;
    /**
     * Column the list is sorted by; the value "en_lname" switches rows to the sortable name. It
     * must be non-null because onBindViewHolder calls equals on it.
     */
    private String sortBy;
    private Activity activity;

    /**
     * Called from the task completion callbacks without a null check, so it must be set before
     * deletePatients or deactivatePatients runs.
     */
    public interface OnMultiSelectActionListener {
        void onPatientsActivated();
        void onPatientsDeleted();
    }

    /**
     * pos is read from the holder when the user taps, not when the row was bound, so it reflects
     * moves made since binding.
     */
    public interface OnCustomerClickListener {
        void onItemClick(View view, Customer customer, int pos);
        void onItemLongClick(View view, Customer customer, int pos);
    }

    /**
     * Looks up the row's child views once per inflated layout so that each rebind of a recycled
     * holder only sets values.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row root that carries the tap and long-tap handlers and the activated highlight for
         * selected rows.
         */
        public View parentLayout;

        private View itemView;
        private ImageView picture;
        private TextView imageLetter;
        private TextView fullName;
        private TextView parentName;
        private TextView since;
        private TextView address;
        private View spaceName;
        private View emailButton;
        private View callButton;
        private TextView status;

        /**
         * Swapped by toggleCheckedIcon: imageLayout holds the avatar and checkedLayout the
         * selection marker, and only one of them is visible at a time.
         */
        public View imageLayout;
        public View checkedLayout;

        public CustomerViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            picture = itemView.findViewById(R.id.customer_picture);
            imageLetter = itemView.findViewById(R.id.image_letter);
            fullName = itemView.findViewById(R.id.customer_fullname);
            parentName = itemView.findViewById(R.id.customer_parentname);
            since = itemView.findViewById(R.id.customer_since);
            address = itemView.findViewById(R.id.customer_address);
            status = itemView.findViewById(R.id.customer_status);

            emailButton = itemView.findViewById(R.id.btn_email);
            callButton = itemView.findViewById(R.id.btn_call);

            spaceName = itemView.findViewById(R.id.space_name);

            parentLayout = itemView.findViewById(R.id.lyt_parent);
            checkedLayout = itemView.findViewById(R.id.lyt_checked);
            imageLayout = itemView.findViewById(R.id.lyt_image);

        }  // end of constructor
    }

    public CustomerAdapter(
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

            // Each adapter starts with nothing selected.
            selected_items = new SparseBooleanArray();

        }

        // ===================================================
        //  overridden methods
        // ===================================================

    @Override
    public void onBindViewHolder(final CustomerViewHolder holder, Cursor cursor) {

        // Column names must match the query behind the cursor, including the PARENT-prefixed
        // columns that carry the parent record's fields.
        long customerId = AppDatabase.getLongColumn(cursor, "_id");
        String email = AppDatabase.getStringValue(cursor, "en_email");
        String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        AppDatabase.getStringValue(cursor, "en_name");
        String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        String address = AppDatabase.getStringValue(cursor, "en_address");
        String picturePath = AppDatabase.getStringValue(cursor, "en_pic");
        boolean isInactiveRec = AppDatabase.readBoolean(cursor, "isinactive");
        // Stays false for rows without a parent, so those customers are always set active below.
        boolean isInactiveParent = false;
        long parentid = AppDatabase.getLongColumn(cursor, "en_parent");
        String id2label = "";
        // A positive en_parent marks a child row. The label is the parent's full name followed by
        // "  >  ", so a parent whose getFullName is X yields "X  >  ".
        if (parentid > 0) {
            String parentFname = AppDatabase.getStringValue(cursor, "PARENTen_fname");
            String parentLname = AppDatabase.getStringValue(cursor, "PARENTen_lname");
            id2label = (new Customer(parentid, parentFname, parentLname)).getFullName() + "  >  ";
            isInactiveParent = AppDatabase.readBoolean(cursor,
                    "PARENTisinactive");
        }

        // Stays empty when en_since is null, which hides the since line further down.
        String customerSince = "";
        Calendar sinceDate = AppDatabase.readCalendar(cursor, "en_since");
        if (sinceDate != null) {
            String sinceDateString = AppUtils.formatDateWithStyle(company, sinceDate.getTime(), DateFormat.MEDIUM);
            customerSince = context.getString(R.string.title_customer_since, sinceDateString);
        }

        // Selection is looked up by adapter position and the highlight is always set, so a
        // recycled holder does not keep the previous row's highlight.
        holder.parentLayout.setActivated(selected_items.get(holder.getAdapterPosition(), false));

        final Customer customer = new Customer(customerId, firstName, lastName);
        customer.setPhone1(phone1);
        customer.setPhone2(phone2);
        customer.setAddress(address);
        customer.setExtra(id2label);
        customer.setActive(!isInactiveParent);
        customer.setPicture(picturePath);
        // Tint for the plain circle that displayImage draws when the customer has no picture.
        customer.setState(ThemeUtils.getRandomMaterialColor(activity, "400"));

        // The call button depends on getDisplayName, and that same value is what the call button
        // dials. INVISIBLE keeps the buttons' space in the layout, unlike GONE.
        final boolean isNumbers = AppUtils.isNotBlank(customer.getDisplayName());
        final boolean isEmail = AppUtils.isNotBlank(email);

        holder.callButton.setVisibility(isNumbers ? View.VISIBLE : View.INVISIBLE);
        holder.emailButton.setVisibility(isEmail ? View.VISIBLE : View.INVISIBLE);

        String fullName = customer.getFullName();
        if (sortBy.equals("en_lname")) {
            fullName = customer.getSortableName();
        }

        // The avatar letter is the first character of the name as shown, so with sortBy "en_lname"
        // it comes from the sortable name; an empty name shows "-".
        if (fullName.length() > 0) {
            holder.imageLetter.setText(fullName.substring(0,1));
        } else {
            holder.imageLetter.setText("-");
        }
        holder.fullName.setText(fullName);
        holder.parentName.setText(customer.getExtra());

        // The parent label and its spacer appear together, and only for child rows.
        holder.parentName.setVisibility((parentid > 0) ? View.VISIBLE : View.GONE);
        holder.spaceName.setVisibility((parentid > 0) ? View.VISIBLE : View.GONE);

        holder.since.setText(customerSince);
        holder.since.setVisibility((AppUtils.isNotBlank(customerSince)) ? View.VISIBLE : View.GONE);

        holder.address.setText(customer.getAddress());
        holder.address.setVisibility(
                (AppUtils.isNotBlank(customer.getAddress())) ? View.VISIBLE : View.GONE);

        // The status badge follows the row's own isinactive flag, not the parent flag used for
        // setActive.
        holder.status.setVisibility((isInactiveRec) ? View.VISIBLE : View.GONE);

        // The handler captures this bind's email and customer. Every bind replaces it, so a
        // recycled holder never uses an earlier row's address.
        holder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailUtils.sendEmail(
                        activity,
                        email,
                        "",
                        "",
                        customer.getFullName());
            }
        });

        final String numbers = customer.getDisplayName();
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomer(numbers);
            }
        });

        // The listener is checked on every tap, so it may be set or replaced after the rows are
        // bound.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener == null) {
                    return;
                }
                onClickListener.onItemClick(v, customer, holder.getAdapterPosition());
            }
        });

        // Returning true consumes the long tap only when a listener handled it; with no listener,
        // false lets the event fall through.
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onClickListener == null) {
                    return false;
                }
                onClickListener.onItemLongClick(v, customer, holder.getAdapterPosition());
                return true;
            }
        });
        // Passes the adapter position, the same key used in selected_items and
        // current_selected_idx.
        toggleCheckedIcon(holder, holder.getAdapterPosition());

        displayImage(holder, customer);
    }

    @NonNull
    @Override
    public CustomerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent gives the inflated layout its layout parameters, while attachToRoot false
        // leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_customer_list, parent, false);
        return new CustomerViewHolder(view);
    }

    // ===================================================
    //  public methods
    // ===================================================

    public void setOnClickListener(OnCustomerClickListener listener) {
        onClickListener = listener;
    }

    public void setOnOnMultiSelectActionListner(OnMultiSelectActionListener listener) {
        onMultiSelectActionListener = listener;
    }

    /**
     * Flips one position: a present key is removed and an absent key is added as true, so toggling
     * 3 twice leaves the map unchanged. Only that item is rebound, which swaps its checked marker.
     */
    public void toggleSelection(int pos) {
        current_selected_idx = pos;
        if (selected_items.get(pos, false)) {
            selected_items.delete(pos);
        }
        else {
            selected_items.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Rebinds every row so all highlights and checked markers disappear along with the selection.
     */
    public void clearSelections() {
        selected_items.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selected_items.size();
    }

    /**
     * SparseBooleanArray keeps its keys ascending, so the list is sorted; toggling 5 and then 2
     * returns [2, 5].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selected_items.size());
        for (int i = 0; i < selected_items.size(); i++) {
            items.add(selected_items.keyAt(i));
        }
        return items;
    }

    public void deletePatients(AppDatabase db) {
        // Positions are read once, here, and passed to the task, so selections made later do not
        // affect this run.
        List<Integer> selectedItems = getSelectedItems();

        PatientDeleteTask task =
                new PatientDeleteTask(
                        db,
                        selectedItems,
                        this);
        // On completion the callback tells the listener, rebinds all rows and clears the current
        // index; selected_items itself is left as it is.
        task.setOnDeletePatientTaskListener(new PatientDeleteTask.OnDeletePatientTaskListener() {
            @Override
            public void onDeleted() {
                onMultiSelectActionListener.onPatientsDeleted();
                notifyDataSetChanged();
                resetCurrentIndex();
            }
        });
        task.execute();
    }

    public void deactivatePatients(AppDatabase db, boolean activate) {
        List<Integer> selectedItems = getSelectedItems();

        // The activate flag is passed to the task unchanged.
        PatientActivateTask task =
                new PatientActivateTask(
                        db,
                        selectedItems,
                        this,
                        activate);
        task.setOnActivatePatientTaskListener(new PatientActivateTask.OnActivatePatientTaskListener() {
            @Override
            public void onActivated() {
                onMultiSelectActionListener.onPatientsActivated();
                notifyDataSetChanged();
                resetCurrentIndex();
            }
        });
        task.execute();
    }

    /**
     * Writes one entity's flag directly through the database, with no background task and no list
     * refresh.
     */
    public void doActivate(AppDatabase db, long entityId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("_id", entityId);
        // The column records inactivity, so active true stores isinactive false.
        values.put("isinactive", !active);
        db.setEntityInactive(values);
    }

    public void doDelete(AppDatabase db, long customerId) {

        // Storage is checked first because deleting also removes folders. When it is not ready, a
        // toast is shown and nothing is deleted, not even the database row.
        if (!AppUtils.isExternalStorageReady()) {
            AppUtils.showShortToast(
                    context,
                    context.getString(R.string.msg_sdcard_is_not_writable)
            );
            return;
        }

        // Entities listed for this id are read before the delete so that their folders can be
        // removed along with the customer's own folder.
        ArrayList<Customer> spaces = db.getEntities(customerId);

        // Folders are removed only when the database delete reports success. An IOException stops
        // the loop, leaving the remaining folders, and is only printed.
        if (db.deleteEntity(customerId)) {
            try {
                FileUtils.deleteDirectory(
                        AppUtils.getCustomerDir(
                                context,
                                company.getId(),
                                customerId
                        )
                );
                for (int i = 0; i < spaces.size();i++) {
                    Customer p = spaces.get(i);
                    FileUtils.deleteDirectory(
                            AppUtils.getCustomerDir(
                                    context,
                                    company.getId(),
                                    p.getId()
                            )
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ===================================================
    //  private methods
    // ===================================================

    private void toggleCheckedIcon(CustomerViewHolder holder, int position) {
        // Both branches clear the current index once its row has been redrawn, whichever way the
        // toggle went.
        if (selected_items.get(position, false)) {
            holder.imageLayout.setVisibility(View.GONE);
            holder.checkedLayout.setVisibility(View.VISIBLE);

            if (current_selected_idx == position) resetCurrentIndex();
        } else {
            holder.checkedLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);

            if (current_selected_idx == position) resetCurrentIndex();
        }
    }

    private void callCustomer(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call. The
        // number is trimmed before it goes into the tel: URI.
        String uri = "tel:" + AppUtils.trimOrEmpty(phone);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_call_patient)));
    }

    private void displayImage(CustomerViewHolder holder, Customer customer) {
        // A stored picture path is taken relative to the app root directory. The tint and the
        // letter are cleared because a recycled holder may still carry them from a row without a
        // picture.
        if (!AppUtils.isBlank(customer.getPicture())) {
            File picFile = new File(AppUtils.getAppRootDir(context), customer.getPicture());
            ImageLoader.loadCircularImage(activity, context, holder.picture, picFile);
            holder.picture.setColorFilter(null);
            holder.imageLetter.setVisibility(View.GONE);
        } else {
            // Without a picture the avatar is the circle shape tinted with the customer's state
            // colour, with the name's letter on top.
            holder.picture.setImageResource(R.drawable.shape_circle);
            holder.picture.setColorFilter(customer.getState());
            holder.imageLetter.setVisibility(View.VISIBLE);
        }
    }

    private void resetCurrentIndex() {
        current_selected_idx = -1;
    }

}
