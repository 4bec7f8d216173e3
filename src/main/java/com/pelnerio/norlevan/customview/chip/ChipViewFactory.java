/*
 * Produces the view drawn for one contact chip. item_chip is inflated only on the first call, and
 * a holder stored in the view's tag rebinds it on every later call. Because every call returns the
 * same View object, a caller must finish with it, for example by drawing it to a bitmap, before
 * asking for the next chip.
 */
package com.pelnerio.norlevan.customview.chip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;

import org.norlevan.ngn.model.NgnContact;

import app.util.UiHelper;

public class ChipViewFactory {
	private Context context;
	private View cachedView;
	private LayoutInflater inflater;

	class ChipViewHolder {
		private TextView nameView;
		private CircularImageView avatarView;
		private LinearLayout container;

		public ChipViewHolder(View chipView) {
			container = (LinearLayout) chipView.findViewById(R.id.ln);
			nameView = (TextView) container.findViewById(R.id.tv);
			avatarView = (CircularImageView) container.findViewById(R.id.iv);
			
			// Set once when the holder is built, since every later chip reuses this avatar view.
			avatarView.setBorderColor(Color.BLACK);
		}

		public void bind(NgnContact contact) {
			String displayName = contact.getDisplayName();
			
			// Names longer than 10 characters are cut. For example, "abcdefghijkl" becomes
			// "abcdefghij...".
			if (displayName.length() > 10) {
				displayName = displayName.substring(0, 10) + "...";
				nameView.setText(displayName);
			} else
			nameView.setText(contact.getDisplayName());
			
			// Groups get the red background and other contacts the blue one.
			if (contact.isGroup())
				container.setBackgroundResource(R.drawable.background_chip_red);
			else
				container.setBackgroundResource(R.drawable.background_chip_blue);
			
			UiHelper.setAvatarImage(context, contact, avatarView);
		}
	}

	public ChipViewFactory(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public View getChipView(NgnContact contact) {
		ChipViewHolder holder;
		if (cachedView == null) {
			// Inflated without a parent, so the view has no layout params from a container and is
			// sized by its own measure.
			cachedView = inflater.inflate(R.layout.item_chip, null);
			holder = new ChipViewHolder(cachedView);
			cachedView.setTag(holder);
		} else {
			holder = (ChipViewHolder) cachedView.getTag();
		}

		holder.bind(contact);

		return cachedView;
	}
}
