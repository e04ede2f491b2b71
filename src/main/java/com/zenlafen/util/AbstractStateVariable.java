/*
 * Holds a value of type T that subclasses read and store, and pushes it to registered listeners. A
 * listener gets the current value as soon as it is added. When it is removed, it can first get the
 * null value. Subclasses call notifyCurrentValue or notifyListeners after a change. Listeners are
 * kept in a HashSet, so each one is held only once and the order in which they are called is not
 * fixed.
 */
package com.zenlafen.util;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractStateVariable<T> {
	private boolean ignoreEquals;
	private T nullValue;
	private Set<StateVariableChangeListener<T>> changeListeners;
	private boolean clearListenerBeforeRemoval;
	
	public AbstractStateVariable(T nullValue, boolean clearListenerBeforeRemoval,
			boolean ignoreEquals) {
		this.nullValue = nullValue;
		this.changeListeners = new HashSet<StateVariableChangeListener<T>>();
		this.clearListenerBeforeRemoval = clearListenerBeforeRemoval;
		setIgnoreEquals(ignoreEquals);
	}
	
	public T getNullValue() {
		return nullValue;
	}
	
	public boolean getIgnoreEquals() {
		return ignoreEquals;
	}

	public void setIgnoreEquals(boolean ignoreEquals) {
		this.ignoreEquals = ignoreEquals;
	}
	
	public void addChangeListener(StateVariableChangeListener<T> changeListener) {
		if (changeListener != null) {
			changeListeners.add(changeListener);
			// A new listener hears the current value at once, so getValue must already work by the
			// time any listener is added.
			changeListener.onChanged(getValue());
		}
	}
	
	public void removeChangeListener(StateVariableChangeListener<T> changeListener) {
		if (changeListener != null) {
			if (clearListenerBeforeRemoval) {
				// With clearListenerBeforeRemoval set, the leaving listener receives nullValue as
				// its last value before it is dropped.
				changeListener.onChanged(nullValue);
			}
			
			changeListeners.remove(changeListener);
		}
	}
	
	public abstract T getValue();
	public abstract void setValue(T newValue);
	
	protected void notifyCurrentValue() {
		notifyListeners(getValue());
	}
	
	protected void notifyListeners(T value) {
		for (StateVariableChangeListener<T> changeListener : changeListeners) {
			changeListener.onChanged(value);
		}	
	}
	
	public interface StateVariableChangeListener<T> {
		public void onChanged(T newValue);
	}
}
