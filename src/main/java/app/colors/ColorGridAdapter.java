/*
 * Shows the shades of one palette as a grid of colored circles and tracks which cell is selected.
 * The cell count and each color come from the ColorGroup for the current orientation, and a cell
 * whose color is null keeps its slot but is hidden. Clicking a cell only reports its color and
 * position to the ColorSelectionListener, which calls back into updateSelection. Selection changes
 * are then rebound through the SelectionChanged payload, so only the check mark, highlight and
 * label swap.
 */
package app.colors;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.dialogfragment.colorpicker.Payload;

import java.util.Arrays;
import java.util.List;

public class ColorGridAdapter extends SelectableAdapter {

	private Context context;
	private ColorGroup palette;
	private ColorSelectionListener listener;
	
	public ColorGridAdapter(Context context, ColorGroup paletteToShow, ColorSelectionListener listener) {
		this.context = context;
		this.palette = paletteToShow;
		// Applies the palette's own selected index and notifies a full redraw, so the grid opens
		// with that shade checked.
		this.setPalette(palette, true);
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// Depends on the current orientation, so one palette can report different counts in
		// portrait and landscape.
		return palette.getColorCount(isLandscape());
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindViewHolder(holder, position, Arrays.asList());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color, parent, false);
		return new ColorHolder(row);
	}

	private boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
		ColorHolder colorHolder = (ColorHolder) holder;

		// A partial update from updateSelection: only the selection views are toggled, and color,
		// label and click handler stay as bound before.
		if (!payloads.isEmpty()) {
			if (payloads.contains(Payload.SelectionChanged)) {
				updateSelectionViews(colorHolder, position);
			}
			return;
		}

		// A null color leaves an empty slot: the row stays in place but is invisible and gets no
		// new click handler.
		if (palette.getColor(colorHolder.itemView.getContext(), isLandscape(), position) == null) {
			colorHolder.itemView.setVisibility(View.INVISIBLE);
		} else {
			colorHolder.itemView.setVisibility(View.VISIBLE);

			final int color = palette.getColor(colorHolder.itemView.getContext(), isLandscape(), position);

			// The label and check icon use a text color chosen to contrast with the swatch, so
			// they stay readable on light and dark shades.
			final int textColor = ColorUtils.INSTANCE.contrastingTextColor(color);

			String paletteColorName = palette.getColorName(colorHolder.itemView.getContext(), isLandscape(), position);

			colorHolder.numberLabel.setText(paletteColorName);
			colorHolder.numberLabel.setTextColor(textColor);
			ColorViews.setTintColor(colorHolder.checkIcon, textColor);
			updateSelectionViews(colorHolder, position);

			ColorViews.setCircleBackground(colorHolder.colorView, color, false);


			colorHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onSubColorSelected(color, position);
				}
			});
		}
		
		if (colorHolder.getOldPosition() != position) {
			ColorViews.setCircleBackground(colorHolder.selectedBackground, 0, false);
		}
	}

	private void updateSelectionViews(ColorHolder holder, final int position) {
		// The selected cell shows its highlight and check and hides its name; every other cell
		// shows the reverse.
		holder.selectedBackground.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
		holder.checkIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
		holder.numberLabel.setVisibility(position == selectedPosition ? View.INVISIBLE : View.VISIBLE);
	}

	public int getSelectedColor(Context context) {
		return palette.getColor(context, isLandscape(), selectedPosition);
	}
	
	public void setPalette(ColorGroup palette, boolean updateSelected) {
		this.palette = palette;
		
		if (updateSelected) {
			updateSelection(palette.getSelectedIndex());
		}
		notifyDataSetChanged();
	}

    /**
     * Finds the grid position holding color and selects it. The palette's index lookup is tried
     * first and checked against the color actually shown in the current orientation. If that does
     * not match, every position is scanned and the first equal one wins. An unknown color falls
     * back to the palette's default index, and a color found at no position leaves the selection
     * unchanged.
     */
    public void selectColor(int color) {
        int selected = palette.indexOfColor(context, color);
        if (selected == -1) {
            updateSelection(palette.getSelectedIndex());
            return;
        }

        boolean matches = false;
        // getColor can return null, and comparing it with an int unboxes it, so a null cell throws
        // NullPointerException, which is treated as no match.
        try {
						matches = palette.getColor(context, isLandscape(), selected) == color;
        } catch (NullPointerException e) {
            // Nothing to do. Falls through
        }

		    if (matches) {
		        updateSelection(selected);
		    }
		    // Otherwise search every position for the color
		    if (matches == false) {
				    for (int i = 0; i < getItemCount(); i++) {
						    try {
							    	if (palette.getColor(context, isLandscape(), i) == color) {
										    updateSelection(i);
										    return;
                    }
                } catch (NullPointerException e) {
                    // Nothing to do. Falls through
                }
            }
        }
    }
}
