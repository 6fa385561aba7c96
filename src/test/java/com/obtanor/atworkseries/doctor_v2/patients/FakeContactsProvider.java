/*
 * Answers contact queries from two in-memory tables that the static block fills once: CONTACTS
 * holds one row per person, and DATA holds one row per name, email, address and phone, keyed by
 * contact_id. query picks the table from the first path segment. It narrows rows by a contact id
 * taken from the path or the selection, and by MIME type taken from the path or the selection
 * arguments. It then copies the requested columns into a MatrixCursor. The lists are static and
 * shared by every instance; no shown code adds rows after class load, and insert, delete and
 * update throw UnsupportedOperationException.
 */
package com.obtanor.atworkseries.doctor_v2.patients;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's contacts for the tests: a few people answered as the contacts provider does. */
public class FakeContactsProvider extends ContentProvider {

    private static final List<Map<String, Object>> CONTACTS = new ArrayList<>();
    private static final List<Map<String, Object>> DATA = new ArrayList<>();

    static {
        // The three people cover the optional parts: the first has two phones, the second has no
        // address, and the third has no email and no phone.
        person(7, "Nora", "Vance", "nora@example.org", "7 Oak Lane", "555-0707", "555-0708");
        person(8, "Otto", "Reyes", "otto@example.org", null, "555-0808");
        person(9, "Pia", "Lund", null, "9 Birch Way");
    }

    /**
     * Phone rows get data2 values "1", "2" and so on in argument order, so the first phone is type
     * 1 and the second type 2; email and address rows always use type "1".
     */
    private static void person(long id, String given, String family, String email, String address, String... phones) {
        CONTACTS.add(row("_id", id, "display_name", given + " " + family, "photo_uri", null));
        DATA.add(row("contact_id", id, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", given + " " + family, "data2", given, "data3", family));
        if (email != null) {
            DATA.add(row("contact_id", id, "mimetype", Email.CONTENT_ITEM_TYPE, "data1", email, "data2", "1"));
        }
        if (address != null) {
            DATA.add(row("contact_id", id, "mimetype", StructuredPostal.CONTENT_ITEM_TYPE, "data1", address, "data2", "1"));
        }
        for (int i = 0; i < phones.length; i++) {
            DATA.add(row("contact_id", id, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", phones[i], "data2", String.valueOf(i + 1)));
        }
    }

    /**
     * Arguments alternate key and value, and each key must be a String; an odd count throws on the
     * last key, and a repeated key keeps its later value.
     */
    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A first segment of 'contacts' reads CONTACTS, and any other first segment reads DATA.
        boolean contacts = path.get(0).equals("contacts");
        List<Map<String, Object>> rows = contacts ? CONTACTS : DATA;
        // A second segment of 'emails' or 'phones' keeps only data rows of that kind, so a phones
        // query for the first person yields its two phone rows.
        String mimeType = path.size() > 1 && path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE
                : path.size() > 1 && path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : null;
        // For contacts/<n> the second segment is the id; a non-numeric segment throws
        // NumberFormatException.
        Long id = contacts && path.size() > 1 ? Long.valueOf(path.get(1)) : null;
        List<String> mimeTypes = null;
        // The selection is read only by its shape. A leading contact_id=? takes the first argument
        // as the id, and any mention of mimetype makes every remaining argument an allowed type.
        // Both checks need args, so a selection without args filters nothing.
        if (selection != null && args != null) {
            int next = 0;
            if (selection.startsWith("contact_id=?")) {
                id = Long.valueOf(args[next++]);
            }
            if (selection.contains("mimetype")) {
                mimeTypes = Arrays.asList(args).subList(next, args.length);
            }
        }
        // With no projection, the columns are the first row's keys in HashMap order; any row
        // lacking a requested column gets null in that cell.
        String[] columns = projection != null ? projection : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object key = row.get(contacts ? "_id" : "contact_id");
            // A row is skipped when any filter that was set disagrees with it; filters left null
            // let every row through.
            if ((id != null && !id.equals(key)) || (mimeType != null && !mimeType.equals(row.get("mimetype")))
                    || (mimeTypes != null && !mimeTypes.contains(row.get("mimetype")))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
