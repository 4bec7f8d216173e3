/*
 * Returns the first element of a collection that the predicate accepts, or null when nothing
 * matches or the collection is null.
 */
package org.norlevan.ngn.utils;

import java.util.Collection;

public abstract class CollectionUtils {
	
	public static Object findFirst(final Collection collection,final Predicate predicate){
		Object result = null;
		if (collection != null) {
			for (final Object element : collection) {
				if (predicate.apply(element)) {
					result = element;
					break;
				}
			}
		}
		return result;
	}

}
