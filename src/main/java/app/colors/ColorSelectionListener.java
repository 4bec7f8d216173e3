/*
 * Callbacks fired when a palette, or a shade within it, is clicked.
 */
package app.colors;

public interface ColorSelectionListener {
	void onMainColorSelected(ColorGroup palette, int position);
	void onSubColorSelected(int color, int position);
}
