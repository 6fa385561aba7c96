/*
 * Full-screen dialog that lists customers matching the search box text, sorted by the field and
 * order stored in preferences, and reports the choice to a CustomerPickListener. Each text change
 * starts a PatientListTask, and its cursor replaces the list adapter. Tapping a row reloads that
 * customer by id, hands it to the listener and dismisses; the "all" button calls onAllCustomers
 * instead. The listener is set only by newInstance and is kept in a field rather than the
 * arguments, so every callback checks it for null.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientListTask;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerListDialogAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.BaseSettingsDialog;
import com.obtanor.atworkseries.doctor_v2.editors.ClearCallbackTouchListener;

public class CustomerPickerDialog2 extends BaseSettingsDialog {
  // Request code of the patient selection
  private static final int INTENT_SELECT_PATIENT = 1;

  CustomerPickListener listener;
  private EditText searchBox;
  private RecyclerView resultsList;
  private CustomerListDialogAdapter customerAdapter;
  private String sortField;
  private String sortOrder;
  /**
   * Reloads on every edit with the whole current text, so clearing the box, as the clear callback
   * does, lists all customers again.
   */
  private TextWatcher searchWatcher = new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
      String term = searchBox.getText().toString();
      loadCustomers(term);
    }
  };

  public CustomerPickerDialog2() {
  }

  public static CustomerPickerDialog2 newInstance(CustomerPickListener listener2) {
    CustomerPickerDialog2 dialog = new CustomerPickerDialog2();
    Bundle bundle = new Bundle();
    bundle.putBoolean("po", true);
    bundle.putBoolean("co", false);
    dialog.setArguments(bundle);
    dialog.listener = listener2;
    return dialog;
  }

  @Override public int getTitleResId() {
    return R.string.blank;
  }

  /**
   * Puts the customer's first and last names, id and parent id into an Intent under en_fname,
   * en_lname, _id and en_parent, and passes it with the customer; row taps pass null instead.
   */
  protected void returnSelection(Customer customer) {
    String fName = customer.getFirstName();
    String lName = customer.getLastName();
    long patientId = customer.getId();
    long parent = customer.getParentId2();
    Intent retData = new Intent();
    retData.putExtra("en_parent", parent);
    retData.putExtra("en_fname", fName);
    retData.putExtra("en_lname", lName);
    retData.putExtra("_id", patientId);
    if (listener != null) {
      listener.onCustomerPicked(customer, retData);
    }
  }

  public void showPicker(FragmentManager fmgr) {
    FragmentTransaction ft = fmgr.beginTransaction();
    // Removing any dialog already tagged "customer_picker" in the same transaction leaves only one
    // picker shown; the back stack entry lets back close it.
    Fragment prev = fmgr.findFragmentByTag("customer_picker");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    this.setCancelable(true);
    this.show(ft, "customer_picker");
  }

  public void loadCustomers(String term) {

    // Each call, one per keystroke, starts its own task with the sort settings read in
    // onCreateView.
    PatientListTask task = new PatientListTask(database, profile, term, true, sortField, sortOrder);
    task.setOnFetchPatientTaskListener(new PatientListTask.OnFetchPatientTaskListener() {

      @Override public void onLoadStarted() {

      }

      @Override public void onLoadFinished(Cursor cursor) {
        // A result that arrives when the list view does not exist is ignored.
        if (resultsList != null) {
          CustomerListDialogAdapter oldAdapter = customerAdapter;
          // A new adapter is built for each result. The previous one is handed to closeReplaced
          // only after the list has switched to the new adapter.
          customerAdapter =
              new CustomerListDialogAdapter(getContext(), cursor, profile, sortField, getActivity());
          customerAdapter.notifyDataSetChanged();
          customerAdapter.setOnClickListener(new CustomerListDialogAdapter.OnDialogItemClickListener() {

                @Override public void onItemClick(View view, Customer selection, int position) {
                  // The tapped row is read again from the database by id, so the listener gets the
                  // stored entity, together with a null Intent.
                  Customer edited = database.getEntity(selection.getId());
                  if (listener != null) {
                    listener.onCustomerPicked(edited, null);
                  }
                  dismiss();
                }
              });
          resultsList.setAdapter(customerAdapter);
          CursorRecyclerViewAdapter.closeReplaced(oldAdapter, cursor);
        }
      }
    });
    task.execute();
  }

  @Override public void onActivityCreated(Bundle savedInsanceState) {
    super.onActivityCreated(savedInsanceState);
    // onCreateView has already run at this point, so the list and the sort settings exist before
    // the first load with an empty term.
    loadCustomers("");
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case INTENT_SELECT_PATIENT:
        if (resultCode == Activity.RESULT_OK) {
          // A missing extra gives id 0; if getEntity finds no customer, nothing is returned to the
          // listener.
          long customerId = data.getLongExtra("_id", 0);
          Customer edited = database.getEntity(customerId);
          if (edited != null) {
            returnSelection(edited);
          }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onAttach(Context activity) {

    super.onAttach(activity);
    boolean isListener = activity instanceof CustomerPickListener;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_pick_customer_report, null);
    // Without stored values, the list sorts by "en_fname" in ascending order.
    sortField = preferences.getString("71815C3DEFD6783852DEC425CC44EA46", "en_fname");
    sortOrder = preferences.getString("89384AC389D2E2698F66A0EBE793616A", "asc");
    resultsList = (RecyclerView) v.findViewById(R.id.list);
    searchBox = (EditText) v.findViewById(R.id.searchbox);
    searchBox.addTextChangedListener(searchWatcher);
    searchBox.setOnTouchListener(
        new ClearCallbackTouchListener(searchBox, new ClearCallbackTouchListener.ClearCallback() {
          @Override public void onClear() {
            searchBox.setText("");
          }
        }));

    v.findViewById(R.id.btn_all).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onAllCustomers();
        }
        dismiss();
      }
    });
    v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    return v;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Detaches the watcher so later text changes no longer start loads.
    searchBox.removeTextChangedListener(searchWatcher);
  }

  @Override public void onResume() {
    super.onResume();
    // make the dialog fill the screen
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    Window window = getDialog().getWindow();
    // Copies the current window attributes first, so only width and height change to fill the
    // screen.
    lp.copyFrom(window.getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    getDialog().getWindow().setAttributes(lp);
  }

  public interface CustomerPickListener {
    void onCustomerPicked(Customer selection, Intent newDataIntent);
    void onAllCustomers();
  }
}
