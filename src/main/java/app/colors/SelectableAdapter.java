/*
 * Base for both color adapters: keeps the selected position and the view holder that both row
 * layouts share.
 */
package app.colors;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.dialogfragment.colorpicker.Payload;

public abstract class SelectableAdapter extends RecyclerView.Adapter {
	protected int selectedPosition;
	
	/**
	 * Does nothing for the current index. Otherwise both the old and new rows are notified with
	 * the SelectionChanged payload, so moving from 2 to 5 rebinds just rows 2 and 5 without a full
	 * redraw.
	 */
	protected void updateSelection(int selected) {
		Log.e("dialogs", "updateSelection selected = " + selected + " this.selected = " + selectedPosition);
		if (selectedPosition != selected) {
			int previouslySelected = selectedPosition;
			selectedPosition = selected;
			notifyItemChanged(previouslySelected, Payload.SelectionChanged);
			notifyItemChanged(selected, Payload.SelectionChanged);
		}
	}

	protected class ColorHolder extends RecyclerView.ViewHolder {
		public View selectedBackground;
		public View colorView;
		public ImageView checkIcon;
		public TextView numberLabel;

		/**
		 * Looks up the highlight, swatch, check icon and label views by id in whichever row layout
		 * was inflated.
		 */
		public ColorHolder(View itemView) {
			super(itemView);
			selectedBackground = itemView.findViewById(R.id.vSelectedBackground);
			colorView = itemView.findViewById(R.id.vColor);
			checkIcon = (ImageView) itemView.findViewById(R.id.ivSelected);
			numberLabel = (TextView) itemView.findViewById(R.id.tvColorNumber);
		}
	}
}
