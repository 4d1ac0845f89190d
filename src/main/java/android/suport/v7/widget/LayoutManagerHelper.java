/*
 * Answers visible-position queries and scroll requests for a RecyclerView by checking which
 * concrete layout manager it has and calling that manager's own method. The three static methods
 * share no state. Each one either returns NO_POSITION or does nothing when the manager is null or
 * of another type.
 */
package android.suport.v7.widget;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class LayoutManagerHelper {

	public static int getFirstVisiblePosition(RecyclerView.LayoutManager layout) {

		// Returns RecyclerView.NO_POSITION (-1) for a null or unrecognised layout manager.
		int pos = RecyclerView.NO_POSITION;

		if (layout != null) {

			if (layout instanceof LinearLayoutManager) {

				pos = ((LinearLayoutManager) layout)
						.findFirstVisibleItemPosition();

			} else if (layout instanceof GridLayoutManager) {

				pos = ((GridLayoutManager) layout)
						.findFirstVisibleItemPosition();

			} else if (layout instanceof StaggeredGridLayoutManager) {

				// Passing null lets the staggered manager allocate the array itself, with one
				// entry per span. Only index 0, the first span's position, is used, so the other
				// spans are never compared.
				int[] firstPos = ((StaggeredGridLayoutManager) layout)
						.findFirstVisibleItemPositions(null);

				if (firstPos.length > 0) {
					pos = firstPos[0];
				}
			}
		}

		return pos;
	}

	public static int getLastVisiblePosition(RecyclerView.LayoutManager layout) {

		int pos = RecyclerView.NO_POSITION;

		if (layout != null) {

			if (layout instanceof LinearLayoutManager) {

				pos = ((LinearLayoutManager) layout)
						.findLastVisibleItemPosition();

			} else if (layout instanceof GridLayoutManager) {

				pos = ((GridLayoutManager) layout).findLastVisibleItemPosition();

			} else if (layout instanceof StaggeredGridLayoutManager) {

				// Same per-span lookup as for the first position: only the first span's last
				// visible item is returned.
				int[] lastPos = ((StaggeredGridLayoutManager) layout)
						.findLastVisibleItemPositions(null);


				if (lastPos.length > 0) {
					pos = lastPos[0];
				}
			}
		}
		return pos;
	}

	public static void scrollToPosition(RecyclerView.LayoutManager layout, int position) {

		if (layout != null) {

			// An offset of 0 lines the target item up with the start edge of the list, rather than
			// just scrolling it into view.
			if (layout instanceof LinearLayoutManager) {

				((LinearLayoutManager) layout).scrollToPositionWithOffset(
						position, 0);

			} else if (layout instanceof GridLayoutManager) {

				((GridLayoutManager) layout).scrollToPositionWithOffset(
						position, 0);

			} else if (layout instanceof StaggeredGridLayoutManager) {

				((StaggeredGridLayoutManager) layout).scrollToPositionWithOffset(
							position, 0);
			}
		}
	}
}
