// Stand-in for WebObjects' NSDictionary (not served by any registry): a map, with only the members
// that EOServer and the other stand-ins call. It can't be changed; NSMutableDictionary can.
package com.webobjects.foundation;

import java.util.HashMap;
import java.util.Map;

public class NSDictionary {

	protected final Map<Object, Object> map = new HashMap<Object, Object>();

	public Object objectForKey(Object key) {
		return map.get(key);
	}

	public Object valueForKey(String key) {
		return map.get(key);
	}

	public void takeValueForKey(Object value, String key) {
		throw new IllegalStateException("NSDictionary can't be changed: " + key);
	}

	public NSArray allKeys() {
		NSMutableArray keys = new NSMutableArray();
		keys.objects.addAll(map.keySet());
		return keys;
	}
}
