/*
 * Single-method callback that is handed a pid string through onOccupied.
 */
package com.selvovel.glass3.platform.interfaces;

public interface ICheckGlxssResource {

    void onOccupied(String pid);
}
