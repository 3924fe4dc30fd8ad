/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list keeps no
 * adapter or item views.
 */
package com.syriVan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context _context) {
		super(_context);
	}

	public DetachingRecyclerView(Context _context, AttributeSet _attr) {
		super(_context, _attr);
	}

	public DetachingRecyclerView(Context _context, AttributeSet _attr, int _defStyle) {
		super(_context, _attr, _defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The true flag also removes and recycles the views on screen, and the list stays empty
		// until an adapter is set again.
		swapAdapter(null, true);
	}
}
