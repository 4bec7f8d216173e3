/*
 * Callback interface receiving a button number and its state value.
 */
package com.selvovel.glass3.library.camera;

public interface IButtonCallback {
	void onButton(int button, int state);
}
