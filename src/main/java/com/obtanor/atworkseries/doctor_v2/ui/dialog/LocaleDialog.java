/*
 * Shows a dialog fragment whose list of locales is loaded off the main thread, behind a progress
 * dialog, each time the fragment resumes. onCreateDialog wraps the inflated list in an alert
 * dialog. onResume widens the window to 98% of the screen and starts the load. onPostExecute
 * attaches a new adapter built over the loaded list, and a tap looks up the entry by position in
 * that same list field.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.adapter.LocaleDataAdapter;
import com.obtanor.atworkseries.doctor_v2.data.Locales;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Picks a locale from a list and passes it to the listener after the dialog is dismissed. The
 * listener is a plain field, not an argument, so only an instance built by newInstance has it; a
 * dialog recreated after a rotation shows the list but reports no pick.
 */
public class LocaleDialog extends DialogFragment {
	
	public interface LocaleSelectedListener {
		public void onLocaleSelected(Locale locale);
	}
	
	private ListView localeList;
	private LocaleDataAdapter adapter;
	/**
	 * Starts empty and is replaced whole by the background load, not filled in place. The adapter
	 * and the click handler both read whichever list the field holds at the time.
	 */
	private ArrayList<Locales.LocaleData> locales = new ArrayList<Locales.LocaleData>();
	
	public LocaleSelectedListener listener;
	
	private View createContentView() {
		
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_locales, null);
		
		localeList = root.findViewById(R.id.list);
		localeList.setFastScrollEnabled(true);
		localeList.setTextFilterEnabled(true);
		localeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The dialog is dismissed before the listener runs, so a listener that opens
				// another dialog does not stack it over this one.
				dismiss();
				// Position indexes the locales field, the same list the current adapter was built
				// from.
				Locales.LocaleData data = LocaleDialog.this.locales.get(position);
				if (listener != null) {
					listener.onLocaleSelected(data.locale);
				}
			}
			
		});
		
		return root;
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		// getSize fills the Point with the display size in pixels; only the width is returned.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}
	
	public static LocaleDialog newInstance(BaseCompatActivity activity, 
										 LocaleSelectedListener listener) {
		LocaleDialog dialog = new LocaleDialog();
		// The listener is not kept in the arguments bundle; the dialog inflates with getActivity().
		dialog.listener = listener;
		return dialog;
		
	}


	private void loadLocales() {
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			private ProgressDialog wait;

			@Override
			protected Void doInBackground(Void... params) {
				
				// Runs on a background thread and reassigns the field; the main thread reads it in
				// onPostExecute.
				locales = Locales.getInstance().getLocaleDataList();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Any exception from dismissing the progress dialog is swallowed, so the adapter
				// below is still attached.
				try {
					wait.dismiss();
				}
				catch (Exception ex) {}
				
				// A new adapter is built on every load, and onResume triggers a load on each
				// resume, so the list is rebuilt each time the fragment comes back.
				adapter = new LocaleDataAdapter(getActivity(), locales);
				localeList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onPreExecute() {
				// Passing true makes the progress dialog indeterminate; it stays up until
				// onPostExecute dismisses it.
				wait = ProgressDialog.show(getActivity(), null, 
						getActivity().getString(R.string.msg_please_wait_), true);
				super.onPreExecute();
			}
			
		};
		
		task.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(getActivity());
		b.setView(createContentView());
		AppCompatDialog dialog = b.create();
		dialog.setTitle(R.string.title_select_a_locale);
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The width is truncated to int, e.g. a 1080 px screen gives 1058.4, so 1058 px, while
			// the height wraps the content.
			int width = (int)(getScreenWidth(getActivity()) * 0.98);
			dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		// Runs after the window size is set, on every resume, including the first.
		loadLocales();
	}

}
