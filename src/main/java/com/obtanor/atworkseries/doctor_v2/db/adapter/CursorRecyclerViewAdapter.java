package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row. Subclasses bind a row in
 * onBindViewHolder(VH, Cursor), with the cursor already moved to that row. Item ids come from the
 * cursor's _id column.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context context;
    private Cursor cursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Closes the cursor of an adapter that a new one has replaced, unless the new one holds the
     * same cursor.
     */
    public static void closeReplaced(RecyclerView.Adapter<?> old, Cursor replacement) {
        if (old instanceof CursorRecyclerViewAdapter && ((CursorRecyclerViewAdapter<?>) old).cursor != replacement) {
            ((CursorRecyclerViewAdapter<?>) old).cursor.close();
        }
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(@NonNull VH viewHolder, int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * The row's _id, or NO_ID when the cursor has no such row or no _id column.
     */
    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            int idColumn = cursor.getColumnIndex("_id");
            if (idColumn >= 0) {
                return cursor.getLong(idColumn);
            }
        }
        return RecyclerView.NO_ID;
    }
}
