// Stand-in for com.onegravity.contactpicker.core.ContactPickerActivity (android-contactpicker, not
// served here). Lists the device's contacts from ContactsContract, each with a checkbox and one
// detail line (EXTRA_CONTACT_DESCRIPTION of type EXTRA_CONTACT_DESCRIPTION_TYPE), sorted by
// EXTRA_CONTACT_SORT_ORDER, with a "select all" box when EXTRA_SHOW_CHECK_ALL is set. Done returns
// RESULT_OK with the checked contacts as an ArrayList<Contact> in RESULT_CONTACT_DATA; Cancel and
// Back return RESULT_CANCELED. It shows no pictures and no groups.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactImpl;
import com.onegravity.contactpicker.contact.ContactSortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactPickerActivity extends Activity {

    public static final String EXTRA_THEME = "EXTRA_THEME";
    /**
     * This stub never reads this extra, so the picture shape the caller asks for has no effect,
     * whereas the library uses it to choose a ContactPictureType for each contact's picture.
     */
    public static final String EXTRA_CONTACT_BADGE_TYPE = "EXTRA_CONTACT_BADGE_TYPE";
    public static final String EXTRA_SHOW_CHECK_ALL = "EXTRA_SHOW_CHECK_ALL";
    public static final String EXTRA_CONTACT_DESCRIPTION = "EXTRA_CONTACT_DESCRIPTION";
    public static final String EXTRA_CONTACT_DESCRIPTION_TYPE = "EXTRA_CONTACT_DESCRIPTION_TYPE";
    public static final String EXTRA_CONTACT_SORT_ORDER = "EXTRA_CONTACT_SORT_ORDER";

    public static final String RESULT_CONTACT_DATA = "RESULT_CONTACT_DATA";
    public static final String RESULT_GROUP_DATA = "RESULT_GROUP_DATA";

    private final List<ContactImpl> contacts = new ArrayList<>();
    private ListView listView;
    private CheckBox checkAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        ContactDescription description = ContactDescription.lookup(intent.getStringExtra(EXTRA_CONTACT_DESCRIPTION));
        int descriptionType = intent.getIntExtra(EXTRA_CONTACT_DESCRIPTION_TYPE, 0);
        ContactSortOrder sortOrder = ContactSortOrder.lookup(intent.getStringExtra(EXTRA_CONTACT_SORT_ORDER));

        contacts.addAll(readContacts(getContentResolver()));
        sort(contacts, sortOrder);

        List<String> rows = new ArrayList<>();
        for (ContactImpl contact : contacts) {
            String detail = contact.describe(description, descriptionType);
            rows.add(detail != null ? contact.getDisplayName() + "\n" + detail : contact.getDisplayName());
        }

        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        checkAll = new CheckBox(this);
        checkAll.setPadding(pad, pad, pad, pad);
        checkAll.setText(android.R.string.selectAll);
        checkAll.setVisibility(intent.getBooleanExtra(EXTRA_SHOW_CHECK_ALL, true) && !contacts.isEmpty() ? View.VISIBLE : View.GONE);
        root.addView(checkAll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
        empty.setText("\u2014");
        empty.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    for (int i = 0; i < contacts.size(); i++) {
                        listView.setItemChecked(i, isChecked);
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                checkAll.setChecked(listView.getCheckedItemCount() == contacts.size());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
    }

    private void returnSelection() {
        ArrayList<Contact> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(contacts.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_CONTACT_DATA, selected));
        finish();
    }

    /** Reads every contact with its name, emails, phones and postal addresses. */
    static List<ContactImpl> readContacts(ContentResolver resolver) {
        Map<Long, ContactImpl> byId = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_URI},
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String photo = cursor.getString(2);
                    byId.put(id, new ContactImpl(id, cursor.getString(1), photo != null ? Uri.parse(photo) : null));
                }
            } finally {
                cursor.close();
            }
        }
        if (byId.isEmpty()) {
            return new ArrayList<>();
        }

        // every kind keeps its value in DATA1 and its type in DATA2; a name keeps the given
        // name in DATA2 and the family name in DATA3
        Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE},
                null);
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    ContactImpl contact = byId.get(data.getLong(0));
                    if (contact == null) {
                        continue;
                    }
                    String mimeType = data.getString(1);
                    String value = data.getString(2);
                    int type = data.isNull(3) ? 0 : parseType(data.getString(3));
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.setName(data.getString(3), data.getString(4));
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.addEmail(type, value);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.addPhone(type, value);
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.addAddress(type, value);
                    }
                }
            } finally {
                data.close();
            }
        }
        return new ArrayList<>(byId.values());
    }

    private static int parseType(String type) {
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void sort(List<ContactImpl> contacts, final ContactSortOrder order) {
        Collections.sort(contacts, new Comparator<ContactImpl>() {
            @Override
            public int compare(ContactImpl a, ContactImpl b) {
                int result = 0;
                if (order == ContactSortOrder.FIRST_NAME) {
                    result = key(a.getFirstName()).compareTo(key(b.getFirstName()));
                } else if (order == ContactSortOrder.LAST_NAME) {
                    result = key(a.getLastName()).compareTo(key(b.getLastName()));
                }
                return result != 0 ? result : key(a.getDisplayName()).compareTo(key(b.getDisplayName()));
            }
        });
    }

    private static String key(String text) {
        return text == null ? "" : text.toLowerCase(Locale.getDefault());
    }
}
