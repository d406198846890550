package com.bririlix.zarbolmasal;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 *  Decorated version of {@link androidx.recyclerview.widget.RecyclerView.Adapter} for {@link android.database.Cursor} data.
 *
 * @param <VH> The class of the ViewHolder that will be used by the adapter.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * True exactly when the cursor is non-null. While it is false, getItemCount reports 0 and
     * onBindViewHolder throws.
     */
    protected boolean hasData;

    protected Cursor cursor;

    /**
     * Column index of _id, or -1 when there is no cursor.
     */
    protected int idColumn;

    // --- Public constructors ---


    public CursorRecyclerAdapter(Cursor cursor) {
        // The cursor may be null. A non-null cursor must have an _id column, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        setCursor(cursor);
    }


    // --- Public & abstract methods ---

    /**
     * Bind the data in the {@link Cursor} to the provided ViewHolder.
     *
     * @param viewHolder The ViewHolder containing the View to bind the data into.
     * @param cursor     The Cursor from where to get the data.
     */
    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * Change the Cursor used by the adapter.
     * 
     * @param cursor The new Cursor to be used.
     */
    public Cursor swapCursor(Cursor cursor) {

        // Passing the current cursor changes nothing and returns null. Otherwise the old cursor is
        // returned unclosed, and the caller owns closing it.
        if (cursor == this.cursor) {
            return null;
        }
        final Cursor oldCursor = this.cursor;
        final int oldCount = getItemCount();
        this.cursor = cursor;
        if (cursor != null) {
            this.idColumn = cursor.getColumnIndexOrThrow("_id");
            this.hasData = true;
            notifyDataSetChanged();
        } else {
            this.idColumn = -1;
            this.hasData = false;
            notifyItemRangeRemoved(0, oldCount);
        }
        return oldCursor;
    }

    // --- Interface ---

    @Override
    public int getItemCount() {
        if (hasData && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the _id column, because setCursor always enables stable ids.
        if (hasStableIds() && hasData && cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumn);
            } else {
                return RecyclerView.NO_ID;
            }
        } else {
            return RecyclerView.NO_ID;
        }
    }

    /**
     * Bind the data in the {@link Cursor} to the provided ViewHolder.
     *
     * @param holder   The ViewHolder containing the View to bind the data into.
     * @param position The item's position.
     */
    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (!hasData) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // A position the cursor cannot reach is treated as a state error.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }

    // --- Package-private methods ---

    void setCursor(Cursor cursor) {
        final boolean hasData = cursor != null;
        this.cursor = cursor;
        this.hasData = hasData;
        this.idColumn = hasData ? cursor.getColumnIndexOrThrow("_id") : -1;
        // RecyclerView throws if this is changed once observers are registered. The constructor
        // calls it before the adapter can be attached.
        setHasStableIds(true);
    }

}
