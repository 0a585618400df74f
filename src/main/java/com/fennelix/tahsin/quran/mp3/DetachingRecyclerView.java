/*
 * A RecyclerView that lets go of its adapter whenever the view is detached from its window.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping in a null adapter with true removes and recycles the current item views and
        // drops the adapter reference.
        swapAdapter(null, true);
    }

}
