/*
 * Declares callbacks for a connection being established and being lost.
 */
package com.pelnerio.norlevan.im;

public interface ConnectionCallback {
	
	public void onConnected() ;
	
	public void onDisconnected() ;
	

}
