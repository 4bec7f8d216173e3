/*
 * Lists all palettes as a vertical column of swatches and tracks which one is selected. Clicking a
 * row reports the palette and position through ColorSelectionListener, which calls
 * updateSelection. The resulting SelectionChanged payload only toggles the highlight.
 */
package app.colors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.dialogfragment.colorpicker.Payload;

import java.util.Arrays;
import java.util.List;

public class MainColorAdapter extends SelectableAdapter {
	private Context context;
	private ColorGroup[] palettes;
	private ColorSelectionListener listener;
	
	public MainColorAdapter(Context context, ColorGroup[] palettes, int selectedPosition, ColorSelectionListener listener) {
		this.context = context;
		this.palettes = palettes;
		this.selectedPosition = selectedPosition;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return palettes.length;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindViewHolder(holder, position, Arrays.asList());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main_color, parent, false);
		return new ColorHolder(row);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
		ColorHolder colorHolder = (ColorHolder) holder;

		// Set on every bind, including payload-only ones, so the highlight always follows
		// selectedPosition.
		colorHolder.selectedBackground.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

		// A bind carrying just the selection payload stops here; the swatch and click handler stay
		// as already bound.
		if (payloads.size() == 1 && payloads.get(0) == Payload.SelectionChanged) {
			return;
		}

		// The swatch, highlight background and click handler are applied only when the holder's
		// old position differs from position.
		if (colorHolder.getOldPosition() != position) {
			final ColorGroup palette = palettes[position];

			ColorViews.setCircleBackground(colorHolder.selectedBackground, 0, true);
			palette.applyToView(colorHolder.colorView);
			
			colorHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onMainColorSelected(palette, position);
				}
			});
		}
	}

	public ColorGroup getSelectedPalette() {
		// selectedPosition must be a valid index into palettes, or this throws
		// ArrayIndexOutOfBoundsException.
		return palettes[selectedPosition];
	}
}
