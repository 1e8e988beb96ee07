/*
 * Carries a named event from a source object, with a string-keyed argument map and a consumed
 * flag. Arguments are added with put and read with get or contains, all of which ignore null or
 * empty keys. consume marks the event handled, isConsumed reports it, and nothing clears the flag.
 */
package com.caltanix.mosdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MOEvent {
	public MOEvent(Object aSource, String aName) {
		mSource    = aSource;
		mName      = aName;
		mArguments = new HashMap<String, Object>();
	}

	/**
	 * Renders name:{key="value";...}; e.g. name "e" with argument k=1 gives e:{k="1";}. Entry
	 * order follows the HashMap and is not stable.
	 */
	public String toString() {
		StringBuilder aSb = new StringBuilder();
		aSb.append(mName).append(":{");
		HashMap<String, Object> aArgs = mArguments;
		Set<Map.Entry<String, Object>> aSet = aArgs.entrySet();
		for (Map.Entry<String, Object> aEntry : aSet) {
			aSb.append(aEntry.getKey()).append("=\"")
					.append(aEntry.getValue()).append("\";");
		}
		aSb.append("}");
		return aSb.toString();
	}

	public Object getSource() {
		return mSource;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Null or empty keys are dropped without error. A null value is stored, and a repeated key
	 * replaces the earlier value.
	 */
	public void put(String aKey, Object aValue) {
		if (aKey != null && !aKey.isEmpty()) {
			HashMap<String, Object> aArgs = mArguments;
			aArgs.put(aKey, aValue);
		}
	}

	/**
	 * Returns null both for a missing key and for a key stored with a null value; contains tells
	 * them apart.
	 */
	public Object get(String aKey) {
		Object aValue;
		if (aKey != null && !aKey.isEmpty()) {
			HashMap<String, Object> aArgs = mArguments;
			aValue = aArgs.get(aKey);
		} else {
			aValue = null;
		}
		return aValue;
	}

	public boolean contains(String aKey) {
		boolean aContains;
		if (aKey != null && !aKey.isEmpty()) {
			HashMap<String, Object> aArgs = mArguments;
			aContains = aArgs.containsKey(aKey);
		} else {
			aContains = false;
		}
		return aContains;
	}

	public void consume() {
		mConsumed = true;
	}

	public boolean isConsumed() {
		return mConsumed;
	}

	private Object mSource;
	private String mName;
	private boolean mConsumed;
	private HashMap<String, Object> mArguments;
}
