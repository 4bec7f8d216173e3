/*
 * Hosts a dialog for choosing a paint color and brush size: a vertical list of palettes, a grid of
 * shades for the chosen palette, a brush preview and a size slider. Both adapters share one
 * ColorSelectionListener built in the constructor, which moves the selection, recolors the preview
 * and tints the Select button. Nothing is reported outward until Select is pressed, when the
 * chosen color and stroke width go to the PaintListener. Callers set the listener, sample type,
 * size ratio and size visibility before showing; onStart then syncs the adapters to the stored
 * color and sizes the window for the orientation.
 */
package app.colors;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.photoeditor.BrushView;

import dialog.BaseDialogFragment;
import app.util.UiHelper;

public class ColorPickerDialog extends BaseDialogFragment implements View.OnClickListener {
	public static String TAG = "q3.c";

	private RecyclerView mainColorsList;
	private RecyclerView colorsList;
	private TextView headerText;
	private ColorGroup selectedPalette;
	private MainColorAdapter mainAdapter;
	private ColorGridAdapter colorAdapter;
	private BrushView brushView;
	private DisplayMetrics displayMetrics;
	private ColorSelectionListener selectionListener;

	private Button selectButton;
	
	private PaintListener paintListener;
	
	private int selectedColor;
	
	private float sizeMultiplier;
	private float smallBrushWidth;
	private float largeBrushWidth;
	private float baseStrokeWidth;
	private float sizeProgress;
	
	private int sampleType;
	private boolean sizeVisible;
	
	private SeekBar sizeSeekBar;
	
	public ColorPickerDialog(Activity context) {
		super(context);

    selectedPalette = ColorPalettes.INSTANCE.getDefaultPalette();
    selectedColor = selectedPalette.getDefaultColor(context);
		// The callbacks use brushView and selectButton, which are only assigned in onCreateView;
		// the clicks that trigger them come from views created there.
		selectionListener = new ColorSelectionListener() {
			
			@Override
			public void onSubColorSelected(int color, int position) {
				colorAdapter.updateSelection(position);
				brushView.setPaintColor(color);
				updateButtonColor(color);
			}
			
			@Override
			public void onMainColorSelected(ColorGroup palette, int position) {
				findGroupIndex(palette);
				mainAdapter.updateSelection(position);
				// Passing true resets the grid selection to the new palette's own selected index,
				// and the preview switches to that palette's default color.
				colorAdapter.setPalette(palette, true);
				colorsList.scrollToPosition(0);
				headerText.setText(palette.getUpperCaseLabel(context));
				int color = palette.getDefaultColor(ColorPickerDialog.this.context);
				brushView.setPaintColor(color);
				updateButtonColor(color);
			}
		};
		mainAdapter = new MainColorAdapter(context, ColorPalettes.INSTANCE.getPalettes(), findGroupIndex(selectedPalette), selectionListener);
		colorAdapter = new ColorGridAdapter(context, selectedPalette, selectionListener);

		displayMetrics = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// These are base widths before scaling; getStrokeWidth adds the slider progress to the
		// base and multiplies the sum by display density and sizeMultiplier.
		smallBrushWidth = 3;
    largeBrushWidth = 12;
    baseStrokeWidth = 3;
    sizeMultiplier = 1;
    sizeProgress = 0;
	}
	
	private int findGroupIndex(ColorGroup palette) {
		return GroupedColorIndex.paletteIndexOf(palette);
	}
	
	private void updateButtonColor(int color) {
		selectButton.setBackgroundColor(color);
		
		int textColor = ColorUtils.INSTANCE.contrastingTextColor(color);
		selectButton.setTextColor(textColor);
	}
	
	@Override
	public void onClick(View v) {
		// Only the Select button commits: the palette and shade selected in the adapters become
		// the stored choice and are pushed to paintListener, which must already be set. Any other
		// click just closes the dialog without reporting.
		if (v.getId() == R.id.btSelectColor) {
			selectedPalette = mainAdapter.getSelectedPalette();
			selectedColor = colorAdapter.getSelectedColor(context);
			paintListener.onColorChanged(selectedColor);
			paintListener.onStrokeWidthChanged(getStrokeWidth());
		} 
		
		dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		// Portrait uses 90% of the screen width, four columns and a grid that wraps its content.
		// Landscape uses half the screen height, five columns and a grid fixed at 100dp. With a
		// 1080px screen width, portrait gives 972px.
		int dialogWidth = (int) (screenWidth * 0.9f);

    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    ((GridLayoutManager)colorsList.getLayoutManager()).setSpanCount(4);
  	  colorsList.setMinimumHeight(UiHelper.dpToPx(context, 150));  
  	  colorsList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else {
    	dialogWidth = (int) (screenHeight * 0.5f);
      ((GridLayoutManager)colorsList.getLayoutManager()).setSpanCount(5);
      colorsList.setMinimumHeight(UiHelper.dpToPx(context, 100));
      colorsList.getLayoutParams().height = UiHelper.dpToPx(context, 100);
    }    
    
    dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.dialog_color_picker, parent, false);
		
		headerText = (TextView) rootView.findViewById(R.id.tvGroupColorHeader);
		headerText.setText(selectedPalette.getUpperCaseLabel(context));
		
		mainColorsList = (RecyclerView) rootView.findViewById(R.id.rvMaterialMainColors);
		colorsList = (RecyclerView) rootView.findViewById(R.id.rvMaterialColors);
		
		mainColorsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		mainColorsList.setAdapter(mainAdapter);

		// Starts with four columns; onStart and onConfigurationChanged then set four or five
		// columns according to orientation.
		colorsList.setLayoutManager(new GridLayoutManager(context, 4, RecyclerView.VERTICAL, false));
		colorsList.setAdapter(colorAdapter);
		
		brushView = (BrushView) rootView.findViewById(R.id.brush_view);

		sizeSeekBar = (SeekBar) rootView.findViewById(R.id.size_seek_bar);		
		// Matches sample type 0; setSampleType raises it to 12 for type 1.
		sizeSeekBar.setMax(10); 
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 

			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
			} 

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) { 
			} 

			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ColorPickerDialog.this.sizeProgress = progress;

				// Uses the same formula as getStrokeWidth, so the preview width and the reported
				// width agree.
				float strokeWidth = (progress + baseStrokeWidth) * displayMetrics.density;
				brushView.setPaintStrokeWidth(strokeWidth * sizeMultiplier);
				brushView.invalidate();
			} 
		});
		
		selectButton = (Button) rootView.findViewById(R.id.btSelectColor);
		selectButton.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();		
		if (dialog == null) {
			return;
		}

		// Runs before the preview is painted, so reopening shows the last committed color even if
		// other shades were clicked before the dialog was dismissed.
		syncSelection();
		
		//size seek bar
		((View)sizeSeekBar.getParent()).setVisibility(sizeVisible ? View.VISIBLE : View.GONE);
		// Reapplied here because a call made before onCreateView could not set the slider maximum
		// or the preview sample.
		setSampleType(sampleType);
		brushView.setPaintColor(selectedColor);
		brushView.setPaintStrokeWidth(getStrokeWidth());
		
		updateButtonColor(selectedColor);

    // Same sizing as onConfigurationChanged, applied when the dialog first appears.
    int dialogWidth = (int) (screenWidth * 0.9f);

	  int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    ((GridLayoutManager)colorsList.getLayoutManager()).setSpanCount(4);
  	  colorsList.setMinimumHeight(UiHelper.dpToPx(context, 150));  
  	  colorsList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else {
    	dialogWidth = (int) (screenHeight * 0.5f);
      ((GridLayoutManager)colorsList.getLayoutManager()).setSpanCount(5);
      colorsList.setMinimumHeight(UiHelper.dpToPx(context, 100));
      colorsList.getLayoutParams().height = UiHelper.dpToPx(context, 100);
    }
    
    dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public int getSelectedColor() {
		return selectedColor;
	}
	
	public float getStrokeWidth() {
    // Example: progress 4 on the small brush (base 3) at density 2 with ratio 1 gives (4 + 3) × 2
    // × 1 = 14px; the large brush at full slider gives (12 + 12) × 2 = 48px.
    return (sizeProgress + baseStrokeWidth) * displayMetrics.density * sizeMultiplier;
	}
	
	/**
	 * Restores the default palette, color, ratio and small brush; the view updates are skipped
	 * when the layout has not been created yet.
	 */
	public void reset() {
		//restore defaults
		selectedPalette = ColorPalettes.INSTANCE.getDefaultPalette();
    selectedColor = selectedPalette.getDefaultColor(context);

		sizeMultiplier = 1;

		setSampleType(0);
		
		if (brushView == null) {
			return;
		}
		
		brushView.setPaintColor(selectedColor);
		sizeSeekBar.setProgress(0);
		brushView.setPaintStrokeWidth(getStrokeWidth());
		
		((View)brushView.getParent()).setVisibility(View.VISIBLE);
	}
	
	public void setPaintListener(PaintListener listener) {
		this.paintListener = listener;
		// Pushes the current width immediately, so listener must not be null.
		paintListener.onStrokeWidthChanged(getStrokeWidth());
	}
	
	/**
	 * Type 0 selects the small base width with slider range 0–10, and type 1 the large base with
	 * range 0–12. Any other value is stored and passed to the preview but keeps the previous base
	 * width.
	 */
	public void setSampleType(int type) {
		sampleType = type;
		if (type == 0) {
			baseStrokeWidth = smallBrushWidth;
			if (sizeSeekBar != null) {
				sizeSeekBar.setMax(10);
			}
		} else if (type == 1) {
			baseStrokeWidth = largeBrushWidth;
			if (sizeSeekBar != null) {
				sizeSeekBar.setMax(12);
			}
		}
		
		if (paintListener != null) {
			paintListener.onStrokeWidthChanged(getStrokeWidth());
		}
		
		if (brushView == null) {
			return;
		}
		
		brushView.setTypeSample(type);
		brushView.invalidate();
	}
	
	/** How much larger than the brush preview a stroke is drawn (the video's scale on screen); reset puts back 1. */
	public void setSizeRatio(float ratio) {
		sizeMultiplier = ratio;
	}
	
	public void setSizeVisible(boolean visible) {
		sizeVisible = visible;
	}
	
	public void onStrokeSizeChanged(float size) {
		if (brushView == null) {
			return;
		}
		
		brushView.setPaintStrokeWidth(getStrokeWidth());
		brushView.invalidate();
	}
	
	/**
	 * The palette is swapped only when the main list points elsewhere. Passing false keeps the
	 * grid from jumping to the palette default before selectColor sets the stored color.
	 */
	public void syncSelection() {
		int selectedPaletteIndex = findGroupIndex(selectedPalette);
		if (selectedPaletteIndex != mainAdapter.selectedPosition) {
			mainAdapter.updateSelection(selectedPaletteIndex);
			colorAdapter.setPalette(selectedPalette, false);
		}

		colorAdapter.selectColor(selectedColor);
	}
	
}
