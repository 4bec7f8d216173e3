/*
 * Popup window that dismisses itself when any view it is set as click listener on is clicked, and
 * holds a tag object for the caller.
 */
package com.pelnerio.norlevan.customview.chip;

import android.view.View;
import android.widget.PopupWindow;

public class DismissPopupWindow extends PopupWindow implements View.OnClickListener {
	private Object tag;
	
	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}
}
