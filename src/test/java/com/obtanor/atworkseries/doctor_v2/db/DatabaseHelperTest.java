/*
 * Opens a DatabaseHelper on the Robolectric application and checks what a new database is given:
 * every table listed in TABLES, and one default company with three status rows of category 1.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** What createTables makes; acct and acct_trans come only from the upgrade of an old database. */
    private static final String[] TABLES = {"company", "prefs", "status", "tpl_notes", "tpl_print",
            "attachment", "entity", "project", "dbversion", "transactions", "tranline", "payment",
            "location", "item"};

    /**
     * Builds a new helper on each call and asks it for a writable database, which runs the schema
     * creation when the database is first opened.
     */
    private SQLiteDatabase open() {
        return new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void newDatabaseHasEveryTableOfTheSchema() {
        Set<String> names = new HashSet<>();
        // sqlite_master lists the schema's objects, and type = 'table' keeps indexes, views and
        // triggers out. Extra tables do not fail the test, because only the names in TABLES are
        // looked for.
        try (Cursor c = open().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        for (String table : TABLES) {
            assertTrue(table, names.contains(table));
        }
    }

    @Test
    public void newDatabaseOwnsOneDefaultCompanyWithTheVisitStatuses() {
        SQLiteDatabase db = open();
        // Exactly one company may have co_isdefault = 1. Its _id is then bound as st_co to count
        // that company's status rows of category 1.
        try (Cursor c = db.rawQuery("SELECT _id FROM company WHERE co_isdefault = 1", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String companyId = c.getString(0);
            try (Cursor s = db.rawQuery("SELECT st_type FROM status WHERE st_cat = 1 AND st_co = ? ORDER BY st_type",
                    new String[]{companyId})) {
                assertEquals(3, s.getCount());
            }
        }
    }
}
