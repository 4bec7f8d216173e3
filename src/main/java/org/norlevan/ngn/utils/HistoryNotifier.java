/*
 * A key-value store that notifies its own observers whenever an entry is added or removed.
 * Optionally it also forwards changes raised by values that are themselves Observable. Each value
 * stored while observeValues is set gets this object as an observer, and update passes those
 * events on. Notification goes through ManagerBase, so the autoNotify switch applies except on
 * calls that pass explicit args.
 */
package org.norlevan.ngn.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class HistoryNotifier extends ManagerBase implements Observer{
	
	private final HashMap map=new HashMap();
	private final boolean observeValues;
	
	public HistoryNotifier(boolean observeValues) {
		super();
		this.observeValues=observeValues;
	}

	public void clear() {
		this.map.clear();
		super.setChangedAndNotifyObservers(true);
	}

	public boolean containsKey(Object key) {
		return this.map.containsKey(key);
	}

	public Object get(Object key) {
		return this.map.get(key);
	}

	public Set entrySet() {
		return this.map.entrySet();
	}

	public Collection keySet() {
		return this.map.keySet();
	}

	public Object put(Object key, Object value) {
		return putAndNotify(key,value,null);
	}
	
	public Object putAndNotify(Object key, Object value,Object args) {
		// Null values are dropped: nothing is stored, no notification is sent, and null is
		// returned.
		if (value==null){
			return null;
		}
		final Object oldValue=this.map.put(key, value);
		// java.util.Observable ignores an observer that is already registered, so putting the same
		// value again does not double its events.
		if (observeValues && value instanceof Observable){
			Observable observable=(Observable)value;
			observable.addObserver(this);
		}
		// Without args, the old value is sent under the autoNotify switch. With args, the
		// notification always fires, whatever the switch says.
		if (args==null){
			super.setChangedAndNotifyObservers(oldValue);
		}else{
			super.setChangedAndNotifyObservers(true, args);
		}
		
		return oldValue;
	}


	public Object remove(Object key) {
		final Object oldValue=this.map.remove(key);
		// Detaches from the removed value, so it stops forwarding that value's changes.
		if (observeValues && oldValue!=null
				&& oldValue instanceof Observable){
			Observable observable=(Observable)oldValue;
			observable.deleteObserver(this);
		}
		// Fires even when the key was absent, with null as the argument.
		super.setChangedAndNotifyObservers(oldValue);
		return oldValue;
	}

	public int size() {
		return this.map.size();
	}

	public Collection values() {
		return this.map.values();
	}

	// The names the map's users call; each is the method above of the same meaning.
	public Object getValue(Object key) {
		return get(key);
	}

	public Object putValue(Object key, Object value) {
		return put(key, value);
	}

	public Object putValue(Object key, Object value, Object args) {
		return putAndNotify(key, value, args);
	}

	public int count() {
		return size();
	}

	public Object removeValue(Object key) {
		return remove(key);
	}

	public Collection getValues() {
		return values();
	}

	public Set getEntries() {
		return entrySet();
	}

	public Collection getKeys() {
		return keySet();
	}

	
	@Override
	public void update(Observable arg0, Object arg1) {
		super.setChangedAndNotifyObservers(arg1);
	}

}
