// Stand-in for the support library's LinearLayoutManager: reads and sets the scroll position of the
// RecyclerView stand-in it is given to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int position = recyclerView.getFirstVisiblePosition();
        View first = recyclerView.getChildAt(0);
        if (first.getTop() < recyclerView.getPaddingTop() && recyclerView.getChildCount() > 1) {
            position++;
        }
        return position;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
