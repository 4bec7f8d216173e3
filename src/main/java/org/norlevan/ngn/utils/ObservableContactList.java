/*
 * A list that notifies its observers on every add, removal and clear. Optionally it also
 * re-broadcasts changes from elements that are themselves Observable. Elements added while
 * observeElements is set get this object as an observer, and update forwards their events. Removal
 * and clearing detach the observer whatever the setting. Most notifications pass Boolean true as
 * the argument; the ...AndNotify variants send caller-supplied extras, which bypass the autoNotify
 * switch.
 */
package org.norlevan.ngn.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableContactList extends ManagerBase implements Observer{

	private final List list;
	private final List unmodifiableView;
	private boolean observeElements;
	
	public ObservableContactList(boolean observeElements) {
		super();
		// Copy-on-write, so clearAndNotify and other readers iterate over a snapshot while other
		// threads change the list. The unmodifiable view wraps the same list and shows live
		// contents.
		this.list=new  CopyOnWriteArrayList();
		this.unmodifiableView=Collections.unmodifiableList(list);
		this.observeElements=observeElements;
		super.autoNotify=true;
	}

	public void addAt(int index, Object element) {
		addAtAndNotify(index,element,null);
	}
	
	public void addAtAndNotify(int index, Object element,Object extras) {
		this.list.add(index, element);
		if (observeElements && element instanceof Observable)
		{
			final Observable observable=(Observable)element;			
			observable.addObserver(this);
		}
		if (extras==null){
			super.setChangedAndNotifyObservers(true);			
		}else{
			super.setChangedAndNotifyObservers(true,extras);	
		}
	}

	public void addAll(Collection c) {
		// Sends one notification for the whole batch, even when c is empty.
		final Collection synchronizedCollection=Collections.synchronizedCollection(c);
		for(Object element:synchronizedCollection){
			list.add(element);
			if (observeElements && element instanceof Observable)
			{
				final Observable observable=(Observable)element;
				observable.addObserver(this);
			}			
		}
		super.setChangedAndNotifyObservers(true);
	}

	public boolean add(Object element) {
		this.addAt(this.list.size(), element);
		return true;
	}

	
	public void clear() {
		this.clearAndNotify(null);
	}

	public void clearAndNotify(Object args) {
		// Detaches every Observable element, including those added while observeElements was off.
		for(Object element:list){
			if (element instanceof Observable){
				Observable observable=(Observable)element;
				observable.deleteObserver(this);
			}
		}	
		// An already empty list sends no notification.
		if (this.list.size()>0){
			
			this.list.clear();
			if (args==null){
				super.setChangedAndNotifyObservers(true);		
			}else{
				super.setChangedAndNotifyObservers(true,args);	
			}
		}
	}

	public List getUnmodifiableList(){
		return this.unmodifiableView;		
	}
	
	public List getList() {
		// This is the backing list itself. Changes made through it skip both notification and
		// observer registration.
		return this.list;
	}

	
	public Object removeAt(int index) {
		// A bad index throws IndexOutOfBoundsException. Null comes back only when a null element
		// was stored, and then nothing is notified.
		final Object result=this.list.remove(index);
		if (result!=null ){
			if ( result instanceof Observable){
				Observable observable=(Observable) result;
				observable.deleteObserver(this);
			}
			super.setChangedAndNotifyObservers(true);	
		}
		return result;
	}
	

	public boolean remove(Object element) {
		return this.removeAndNotify(element,null);
	}

	
	public boolean removeAndNotify(Object element,Object extras) {
		if (element==null){
			return false;
		}
		// Removes only the first equal element. When nothing matched, nothing is notified and
		// false is returned.
		final boolean result=this.list.remove(element);
		if (result){
			if (element instanceof Observable){
				Observable observable=(Observable) element;
				observable.deleteObserver(this);
			}
			if (extras==null){
				super.setChangedAndNotifyObservers(true);			
			}else{
				super.setChangedAndNotifyObservers(true,extras);	
			}
		}
		return result;
	}

	public int size() {
		return this.list.size();
	}

	@Override
	public void update(Observable observable, Object arg) {
		super.setChangedAndNotifyObservers(arg);
	}

}
