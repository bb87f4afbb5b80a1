/*
 * Keeps one open/closed flag for a collapsible section and mirrors it onto an arrow image and the
 * section view. The constructor applies the initial state at once, and each click or direct call
 * to click() flips the flag and redraws both views.
 */
package com.zalneren.callsautoresponder.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalneren.callsautoresponderlib.R;

/**
 * Opens and closes a collapsible section. The section's arrow and title share one instance, so
 * both toggle the same state.
 */
public class ExpandListener implements View.OnClickListener {

	private final ImageView expandImg;
	private final View expandedView;
	private boolean isOpen;

	public ExpandListener(ImageView expandImg, View expandedView, boolean open) {
		this.expandImg = expandImg;
		this.expandedView = expandedView;
		isOpen = open;
		setOpenStateToViews();
	}

	@Override
	public void onClick(View view) {
		click();
	}

	/**
	 * Public so the section can be toggled without a tap; it shares the flag and view updates with
	 * onClick.
	 */
	public void click() {
		isOpen = !isOpen;
		setOpenStateToViews();
	}

	public boolean isOpen() {
		return isOpen;
	}

	private void setOpenStateToViews() {
		// While open, the arrow shows the "close" image: the action of the next tap.
		expandImg.setBackgroundResource(isOpen ? R.drawable.expander_close : R.drawable.expander_open);
		// GONE, not INVISIBLE, so the closed section takes no layout space.
		expandedView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
	}
}
