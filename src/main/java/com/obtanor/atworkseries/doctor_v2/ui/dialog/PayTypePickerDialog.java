/*
 * Shows payment method names in a searchable dialog fragment, grouped under sticky headers by
 * first character, and reports the tapped name to a listener. showPicker creates the instance,
 * sets the title and listener as plain fields, and shows it. Each resume and each change to the
 * search text runs loadPayTypes, which queries the inherited database with the current text as a
 * prefix. It then puts a new cursor adapter in place and closes the previous adapter's cursor. The
 * last cursor is closed in onDestroyView.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.FontUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PayTypePickerDialog extends BaseFragment implements AdapterView.OnItemClickListener {

    public interface PayTypeSelectedListener
    {
        public void onPayTypeSelected(int position,String paytype);
    }

    /**
     * An inner class, so it can call the enclosing fragment's getActivity() when inflating
     * headers.
     */
    public class PayTypeAdapter extends CursorAdapter implements StickyListHeadersAdapter {

        public PayTypeAdapter(Context context, Cursor c){
            super(context, c, true);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            // A new header view is inflated on every call; convertView is not reused.
            final View root = LayoutInflater.from(getActivity()).inflate(R.layout.item_section, null);
            FontUtils.applyLightFont(getActivity(), root);
            TextView sectionTextView = (TextView) root.findViewById(R.id.title_s);

            Cursor cursor = this.getCursor();
            if (cursor.moveToPosition(position)){
                String methodString = AppDatabase.getStringValue(cursor,"pay_method");
                // Header text is the first character as stored, or empty when pay_method is empty.
                // getHeaderId trims the value before taking its first character.
                String header = (methodString.length() > 0) ? methodString.substring(0,1) : "";
                sectionTextView.setText(header);
            }

            return root;
        }

        @Override
        public long getHeaderId(int position)
        {
            // Rows whose pay_method is blank or unreadable at this position all share header id 0.
            long id = 0;

            Cursor cursor = this.getCursor();
            if (cursor.moveToPosition(position)){
                String methodString = AppDatabase.getStringValue(cursor,"pay_method");
                String s = AppUtils.trimOrEmpty(methodString);
                if (AppUtils.isNotBlank(s)){
                    Character c = s.charAt(0);
                    // The char widens to its code value, e.g. "Cash" gives 'C', 67. Rows share a
                    // header only when their first characters match exactly, so "cash" (99) is
                    // grouped apart.
                    id = c;
                }
            }

            return id;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            String payMethod = AppDatabase.getStringValue(cursor, "pay_method");
            TextView nameView = (TextView) view.findViewById(R.id.text1);
            nameView.setText(payMethod);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View root = LayoutInflater.from(context).inflate(R.layout.billing_list_item_paytypes, null);
            return root;
        }

    }

    public static void showPicker(FragmentManager fm, String title, PayTypeSelectedListener listener){

        PayTypePickerDialog dialog = new PayTypePickerDialog();

        // Set directly on the instance, not through arguments, so only this instance carries them.
        dialog.title = title;
        dialog.listener = listener;

        dialog.show(fm,"paytype_picker");
    }

    private EditText searchField;
    private ListView listView;
    private String title;
    public int selectedPosition;

    private PayTypeSelectedListener listener;

    protected void loadPayTypes() {

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private Cursor cursor;

            @Override
            protected Boolean doInBackground(Void... params) {
                // The search text is the prefix passed to the payment method query.
                String prefix = searchField.getText().toString();

                cursor = database.queryPaymentMethodSuggestions(settings.getId(),prefix,true);
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The old adapter is captured before the swap so its cursor can be closed once the
                // new adapter is attached; changeCursor(null) closes the old cursor.
                ListAdapter oldAdapter = listView.getAdapter();
                PayTypeAdapter adapter = new PayTypeAdapter(getActivity(), cursor);
                listView.setAdapter(adapter);
                if (oldAdapter instanceof CursorAdapter) {
                    ((CursorAdapter) oldAdapter).changeCursor(null);
                }
            }

        };
        task.execute();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(title);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.billing_fragment_picker_paytype, null);

        searchField = (EditText) root.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own query task.
                loadPayTypes();
            }
        });

        listView = (ListView) root.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        View emptyView = root.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        ListAdapter adapter = listView.getAdapter();

        // For a CursorAdapter, getItem returns the cursor moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String payMethod = AppDatabase.getStringValue(cursor,"pay_method");

        if (listener != null) {
            // The first argument is the selectedPosition field, not the position of the tapped
            // row.
            listener.onPayTypeSelected(this.selectedPosition,payMethod);
        }
        // Dismissal follows the callback, so the listener runs while the dialog is still attached.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's cursor before the view goes away.
        if (listView != null && listView.getAdapter() instanceof CursorAdapter) {
            ((CursorAdapter) listView.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first load happens here, and the list reloads on every later resume as well.
        loadPayTypes();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard hidden when the dialog opens, even though the search field is
        // present.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
