/*
 * An Observable base class. Its one-argument notify respects the autoNotify switch, while the
 * two-argument form fires whenever changed is true and ignores the switch.
 */
package org.norlevan.ngn.utils;

import java.util.Observable;

public class ManagerBase  extends Observable{
	protected boolean autoNotify=true;
	
	public void setAutoNotify(boolean value){
		this.autoNotify=value;
	}
	
	public void setChangedAndNotifyObservers(Object args) {
		if (autoNotify){
			super.setChanged();
			super.notifyObservers(args);
		}
	}

	public void setChangedAndNotifyObservers(final boolean changed,final Object args) {
		if (changed){
			super.setChanged();
			super.notifyObservers(args);
		}
	}
}
