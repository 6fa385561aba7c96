/*
 * Lists the table names that take part in sync and tests names against them by exact,
 * case-sensitive match.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import java.util.Arrays;

public class SyncTables {

    public static final String[] TABLES = {
            "company",
            "entity",
            "project",
            "prefs",
            "tpl_notes",
            "tpl_print",
            "item",
            "transactions",
            "payment",
            "attachment",
            "location"
    };

    /**
     * A null or unlisted name returns false, since TABLES holds no nulls.
     */
    public static boolean isSyncTable(String fileName) {
        return Arrays.asList(TABLES).contains(fileName);
    }
}
