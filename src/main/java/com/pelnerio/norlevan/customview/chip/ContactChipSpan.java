/*
 * Clickable span that carries a contact and a selected flag. The movement method sets the flag,
 * and highlightSelection then changes the widget's highlight colour only while it is set: red for
 * groups, the app's main colour otherwise. onClick and setPressed do nothing here; subclasses
 * override onClick.
 */
package com.pelnerio.norlevan.customview.chip;

import android.graphics.Color;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnContact;

import app.notification.AppContext;

public abstract class ContactChipSpan extends ClickableSpan {
	private boolean selected;

	private NgnContact contact;

	public ContactChipSpan(NgnContact contact) {
		super();
		this.contact = contact;
	}

	@Override
	public void onClick(View widget) {

	}

	public void setPressed(boolean pressed) {
		
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void highlightSelection(TextView widget) {
		if (selected && contact != null) {
			widget.setHighlightColor(contact.isGroup() ? Color.RED : AppContext.getContext().getResources().getColor(R.color.app_main_color));
		}
	}
}
