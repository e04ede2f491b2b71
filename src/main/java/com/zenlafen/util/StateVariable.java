/*
 * Keeps its value in a field and notifies listeners when setValue accepts a value; with
 * ignoreEquals set, a value equal to the current one is dropped without notice.
 */
package com.zenlafen.util;

public class StateVariable<T> extends AbstractStateVariable<T> {
	private T value;

	public StateVariable(T startingValue, T nullValue, boolean clearListenerBeforeRemoval, boolean ignoreEquals) {
		super(nullValue, clearListenerBeforeRemoval, ignoreEquals);
		this.setValue(startingValue);
	}
	
	@Override
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T value) {
		// The check compares the raw argument, so setValue(null) still notifies when the current
		// value is already a non-null nullValue.
		if (!getIgnoreEquals() || ((value == null) ? getValue() != null : !value.equals(getValue()))) {
			if (value != null) {
				this.value = value;
				
			} else {
				this.value = getNullValue();
			}

			notifyCurrentValue();
		}
	}
}
