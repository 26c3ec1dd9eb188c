/*
 * Turns single taps on RecyclerView rows into onItemClick callbacks. It feeds intercepted touch
 * events to a GestureDetector and passes the tapped child view and its adapter position.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemClickListener implements RecyclerView.OnItemTouchListener {

    private ItemClickCallback listener;
    GestureDetector detector;

    public interface ItemClickCallback {
        void onItemClick(View view, int position);
    }

    public ItemClickListener(Context context, final ItemClickCallback listener) {

        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks a completed single tap, which makes detector.onTouchEvent
                // report true on that up event.
                return true;

            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && detector.onTouchEvent(e)) {
            // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // changing.
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Returns false so the RecyclerView keeps handling scrolls and touches itself; the tap is
        // only observed.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Do nothing
    }
}
