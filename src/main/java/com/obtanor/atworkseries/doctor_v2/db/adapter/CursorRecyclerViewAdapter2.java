/*
 * Base cursor adapter whose constructor always turns on auto-requery, so every subclass refreshes
 * its cursor when the underlying data changes.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class CursorRecyclerViewAdapter2 extends CursorAdapter {

    protected CursorRecyclerViewAdapter2(Context c, Cursor cursor) {
        super(c, cursor, true);
    }
}
