/*
 * Receives the color and stroke width that the picker dialog commits.
 */
package app.colors;

public interface PaintListener {

	void onColorChanged(int paintColor);

	void onStrokeWidthChanged(float strokeWidth);
}
