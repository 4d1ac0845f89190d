/*
 * Serves a Cursor's rows to a RecyclerView: the count, item ids and binding all move the one
 * shared cursor to the requested position and hand it on to the subclass. A cursor enters or
 * leaves only through swapCursor, which moves the two observers from the old cursor to the new
 * one. mDataValid is set there and by the data-set observer, and it gates every read, so an
 * invalidated or absent cursor shows as an empty list.
 */
package android.suport.v7.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor, the counterpart of android.widget.CursorAdapter. Subclasses
 * bind the row the cursor has been moved to.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Same value as android.widget.CursorAdapter: watch the cursor's content and call
	 * onContentChanged when it changes.
	 */
	public static final int FLAG_REGISTER_CONTENT_OBSERVER = 0x02;

	private Context mContext;
	private Cursor mCursor;
	private boolean mDataValid;
	private int mRowIdColumn = -1;
	private int mFlags;

	/**
	 * Handler() binds to the constructing thread's Looper, so the adapter must be built on a
	 * thread that has one, and onChange is posted to that thread.
	 */
	private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this process also reach onContentChanged.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			// After invalidation getCount reports 0 until the cursor calls onChanged again.
			mDataValid = false;
			notifyDataSetChanged();
		}
	};

	public CursorAdapter(Context context, Cursor c, int flags) {
		mContext = context;
		mFlags = flags;
		// mFlags is assigned first because swapCursor reads it to decide whether to register the
		// content observer.
		swapCursor(c);
	}

	public Context getContext() {
		return mContext;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	public int getCount() {
		return (mDataValid && mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public int getItemCount() {
		return getCount();
	}

	/**
	 * The cursor moved to the given position, or null when there is no such row.
	 */
	public Cursor getItem(int position) {
		if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIdColumn);
		}
		return 0;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// A row that can't be reached is left unbound, so the holder keeps whatever it showed
		// before.
		if (!mDataValid || mCursor == null || !mCursor.moveToPosition(position)) {
			return;
		}
		onBindViewHolder(mContext, holder, mCursor);
	}

	public abstract void onBindViewHolder(Context context, VH holder, Cursor cursor);

	/**
	 * Called when the content of the registered cursor changes.
	 */
	protected void onContentChanged() {
	}

	/**
	 * Puts in a new cursor; the old one is not closed (the loader that made it owns it).
	 */
	public void swapCursor(Cursor newCursor) {
		// Without this check, passing the current cursor again would register the same observers
		// twice, which the platform's Observable rejects with an exception.
		if (newCursor == mCursor) {
			return;
		}
		Cursor old = mCursor;
		if (old != null) {
			if ((mFlags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) old.unregisterContentObserver(mChangeObserver);
			old.unregisterDataSetObserver(mDataSetObserver);
		}
		mCursor = newCursor;
		if (newCursor != null) {
			if ((mFlags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) newCursor.registerContentObserver(mChangeObserver);
			newCursor.registerDataSetObserver(mDataSetObserver);
			// This is -1 when there is no _id column, and getItemId then returns 0 for every row.
			mRowIdColumn = newCursor.getColumnIndex("_id");
			mDataValid = true;
		} else {
			mRowIdColumn = -1;
			mDataValid = false;
		}
		notifyDataSetChanged();
	}
}
