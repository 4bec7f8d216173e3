/*
 * Handles touches on chip spans inside a scrolling text view. On a down event it finds the chip
 * under the finger, marks it selected, sets the highlight and selects the chip's characters. A
 * move onto a different chip drops that selection. Any other action clears the selection and
 * clicks the chip only when scrollSettled is true. The touch lookup and onTouchEvent share the
 * scroll fields through a delayed runnable, and every event still reaches ScrollingMovementMethod
 * so scrolling keeps working.
 */
package com.pelnerio.norlevan.customview.chip;

import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ChipMovementMethod extends ScrollingMovementMethod {
	private ContactChipSpan selectedSpan;

	private static ChipMovementMethod instance;

	public static ChipMovementMethod getInstance() {
		if (instance == null)
			return new ChipMovementMethod();

		return instance;
	}

	// Finds the chip span under the touch point and checks 100 ms later whether scrolling has stopped.
	private ContactChipSpan findChipAt(final TextView widget, Spannable buffer,
			MotionEvent event) {
		// Converts view coordinates to layout coordinates by removing padding and adding scroll.
		// Example: y 50, top padding 10, scrollY 200 gives layout y 240.
		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		scrollYOnTouch = widget.getScrollY();

		// The runnable compares the scroll position saved at touch time with the position 100 ms
		// later, so a touch that began a scroll reports scrollSettled false.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollYAfterDelay = widget.getScrollY();
				scrollSettled = scrollYAfterDelay == scrollYOnTouch;
			}
		}, 100);

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		// If several chip spans cover the offset, the first returned one is used.
		ContactChipSpan[] spans = buffer.getSpans(off, off,
				ContactChipSpan.class);

		if (spans.length > 0) {
			ContactChipSpan span = spans[0];
			return span;
		} else {
			return null;
		}
	}
	int scrollYOnTouch;
	int scrollYAfterDelay;
	/**
	 * Starts true so an up event arriving before any delayed check has finished can still click.
	 */
	boolean scrollSettled = true;

	@Override
	public boolean onTouchEvent(final TextView widget, Spannable buffer,
			MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			selectedSpan = findChipAt(widget, buffer, event);

			if (selectedSpan != null) {
				selectedSpan.setSelected(true);

				selectedSpan.setPressed(false);

				selectedSpan.highlightSelection(widget);

				// Selecting the chip's characters makes the highlight colour set just above
				// visible over the chip.
				Selection.setSelection(buffer,
						buffer.getSpanStart(selectedSpan),
						buffer.getSpanEnd(selectedSpan));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			ContactChipSpan spanUnderMove = findChipAt(widget, buffer, event);

			// The selection is cleared only when the finger reaches another chip; moving over
			// plain text keeps the current chip selected.
			if (selectedSpan != null && spanUnderMove != null
					&& selectedSpan != spanUnderMove) {
				selectedSpan.setSelected(false);

				selectedSpan.setPressed(false);

				selectedSpan = null;

				Selection.removeSelection(buffer);
			}
			break;
		// Covers up, cancel and any other action; no chip lookup is done here, so the chip chosen
		// on down is the one clicked.
		default:
			if (selectedSpan != null) {
				selectedSpan.setSelected(false);

				selectedSpan.setPressed(true);

				if (scrollSettled)
					selectedSpan.onClick(widget);

				Selection.removeSelection(buffer);
			}
			break;
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
