/*
 * Records named timestamps in insertion order. markNow stamps the current time, and putTime stores
 * a given time. Reusing a name replaces its time but keeps its place. copyTimes returns a shallow
 * clone that holds the same DateTime objects.
 */
package com.zenlafen.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;

public class Statistics {
	public static Statistics instance;
	
	private static final String tag = Statistics.class.getSimpleName();
	
	private HashMap<String, DateTime> times;
	
	public Statistics() {
		times = new LinkedHashMap<String, DateTime>();
	}
	
	public void markNow(String name) {
		putTime(name, DateTime.now());
	}

	public void putTime(String name, DateTime time) {
		times.put(name, time);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, DateTime> copyTimes() {
		return (HashMap<String, DateTime>) times.clone();
	}
}
