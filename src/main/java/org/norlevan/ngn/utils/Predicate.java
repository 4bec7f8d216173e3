package org.norlevan.ngn.utils;

/**
 * Defines an object that checks some condition and returns true or false.
 * 
 */
public interface Predicate {

	/**
	 * Receives each element exactly as stored, which may be null.
	 */
	public boolean apply(Object object);
}
