/*
 * Backs a state variable with a SharedPreferences entry under one key. getValue reads the stored
 * entry each time and falls back to the null value when the key is missing. setValue writes
 * through putValue, commits, and then notifies listeners with a fresh read. The nested subclasses
 * supply the typed read and write for enums, ints, booleans and strings. Here setValue writes and
 * notifies on every call, whether or not the value changed.
 */
package com.zenlafen.util;

import android.content.SharedPreferences;

public abstract class PreferenceVariable<T> extends AbstractStateVariable<T> {
	private String preferenceKey;
	private SharedPreferences preferenceManager;
	
	public PreferenceVariable(T nullValue, boolean clearListenerBeforeRemoval,
			boolean ignoreEquals, String preferenceKey, SharedPreferences preferenceManager) {
		super(nullValue, clearListenerBeforeRemoval, ignoreEquals);
		this.preferenceKey = preferenceKey;
		this.preferenceManager = preferenceManager;
	}
	
	public String getPreferenceKey() {
		return preferenceKey;
	}
	
	protected SharedPreferences getPreferenceManager() {
		return preferenceManager;
	}
	
	@Override
	public void setValue(T value) {
		// A null argument is replaced by the null value before storing, because the enum, int and
		// boolean putValue methods call toString, intValue or booleanValue on it.
		final T valueToStore = (value == null ? getNullValue() : value);
		// commit updates the stored entry before any listener is told, so the getValue inside
		// notifyCurrentValue reads back what was just written.
		putValue(getPreferenceManager().edit(), valueToStore).commit();
		// Listeners receive the value read back, not the argument: setValue(null) on an int
		// variable whose null value is 0 stores 0 and notifies 0.
		notifyCurrentValue();
	}
	
	protected abstract SharedPreferences.Editor putValue(SharedPreferences.Editor editor, T value);
	
	/**
	 * Stores an enum as its toString text and reads it back with Enum.valueOf, so the round trip
	 * holds only when toString returns the constant's name.
	 */
	public static class EnumPreferenceVariable<T extends Enum<T>> extends PreferenceVariable<T> {
		private final Class<T> enumType;
		
		public EnumPreferenceVariable(Class<T> enumType, T nullValue,
				boolean clearListenerBeforeRemoval, boolean ignoreEquals, String preferenceKey,
				SharedPreferences preferenceManager) {
			super(nullValue, clearListenerBeforeRemoval, ignoreEquals, preferenceKey, preferenceManager);
			this.enumType = enumType;
		}
		
		public T getValue() {
			// The null default tells a missing key apart from a stored string.
			final String strValue = getPreferenceManager().getString(getPreferenceKey(), null);
			T value = getNullValue();
			
			if (strValue != null) {
				// A stored string that names no constant throws IllegalArgumentException; it is
				// caught, so the null value is returned instead.
				try {
					value = Enum.valueOf(enumType, strValue);
					
				} catch (IllegalArgumentException ex) {
					
				}
			}
			
			return value;
		}
		
		public SharedPreferences.Editor putValue(SharedPreferences.Editor editor, T value) {
			return editor.putString(getPreferenceKey(), value.toString());
		}
		
	}
	
	public static class IntPreferenceVariable extends PreferenceVariable<Integer> {
		public IntPreferenceVariable(Integer nullValue, boolean clearListenerBeforeRemoval,
				boolean ignoreEquals, String preferenceKey, SharedPreferences preferenceManager) {
			super(nullValue, clearListenerBeforeRemoval, ignoreEquals, preferenceKey, preferenceManager);
		}
		
		public Integer getValue() {
			// A missing key returns the null value as the default.
			return getPreferenceManager().getInt(getPreferenceKey(), getNullValue());
		}
		
		public SharedPreferences.Editor putValue(SharedPreferences.Editor editor, Integer value) {
			return editor.putInt(getPreferenceKey(), value.intValue());
		}
	}
	
	public static class BooleanPreferenceVariable extends PreferenceVariable<Boolean> {
		public BooleanPreferenceVariable(Boolean nullValue, boolean clearListenerBeforeRemoval,
				boolean ignoreEquals, String preferenceKey, SharedPreferences preferenceManager) {
			super(nullValue, clearListenerBeforeRemoval, ignoreEquals, preferenceKey, preferenceManager);
		}
		
		public Boolean getValue() {
			return getPreferenceManager().getBoolean(getPreferenceKey(), getNullValue());
		}
		
		public SharedPreferences.Editor putValue(SharedPreferences.Editor editor, Boolean value) {
			return editor.putBoolean(getPreferenceKey(), value.booleanValue());
		}
	}
	
	public static class StringPreferenceVariable extends PreferenceVariable<String> {
		public StringPreferenceVariable(String nullValue, boolean clearListenerBeforeRemoval,
				boolean ignoreEquals, String preferenceKey, SharedPreferences preferenceManager) {
			super(nullValue, clearListenerBeforeRemoval, ignoreEquals, preferenceKey, preferenceManager);
		}
		
		public String getValue() {
			return getPreferenceManager().getString(getPreferenceKey(), getNullValue());
		}
		
		public SharedPreferences.Editor putValue(SharedPreferences.Editor editor, String value) {
			return editor.putString(getPreferenceKey(), value);
		}
	}
}
