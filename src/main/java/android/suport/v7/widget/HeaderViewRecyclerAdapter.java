/*
 * Shows the wrapped adapter's rows first and then one row per footer view, sending each position
 * either to the wrapped adapter or to a footer index. Each footer gets its own view type, so
 * RecyclerView builds one holder per footer around the stored view. Footers carry no id and need
 * no binding. Changes the wrapped adapter reports are passed on at the same positions, because its
 * rows always come first.
 */
package android.suport.v7.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and shows footer views after its rows. Footer rows use view types below
 * FOOTER_TYPE_BASE so they never meet the wrapped adapter's own types.
 */
public class HeaderViewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * This equals -1073741824, and footer i has the view type FOOTER_TYPE_BASE + i.
	 */
	private static final int FOOTER_TYPE_BASE = Integer.MIN_VALUE / 2;

	private final RecyclerView.Adapter mAdapter;
	private final List<View> mFooterViews = new ArrayList<>();

	public HeaderViewRecyclerAdapter(RecyclerView.Adapter adapter) {
		mAdapter = adapter;
		// Changes of the wrapped adapter are passed on; its positions are ours, footers follow.
		mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(positionStart, itemCount);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(positionStart, itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(positionStart, itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				// A move is reported as a full refresh instead of being passed on as a move.
				notifyDataSetChanged();
			}
		});
	}

	public void addFooterView(View view) {
		mFooterViews.add(view);
		notifyDataSetChanged();
	}

	public int getFooterCount() {
		return mFooterViews.size();
	}

	@Override
	public int getItemCount() {
		return mAdapter.getItemCount() + mFooterViews.size();
	}

	@Override
	public int getItemViewType(int position) {
		int count = mAdapter.getItemCount();
		if (position >= count) {
			// With 3 rows and 2 footers, position 4 gives FOOTER_TYPE_BASE + 1, and
			// onCreateViewHolder turns that back into footer index 1.
			return FOOTER_TYPE_BASE + (position - count);
		}
		return mAdapter.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		if (position >= mAdapter.getItemCount()) {
			return RecyclerView.NO_ID;
		}
		return mAdapter.getItemId(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int footer = viewType - FOOTER_TYPE_BASE;
		// A wrapped type fails this range check: type 0 gives 1073741824, and a large positive
		// type overflows to a negative difference, so both go to the wrapped adapter.
		if (footer >= 0 && footer < mFooterViews.size()) {
			return new FooterViewHolder(mFooterViews.get(footer));
		}
		return mAdapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Footer views are shown as they are, with nothing bound to them.
		if (position < mAdapter.getItemCount()) {
			mAdapter.onBindViewHolder(holder, position);
		}
	}

	private static class FooterViewHolder extends RecyclerView.ViewHolder {
		FooterViewHolder(View v) {
			super(v);
		}
	}
}
