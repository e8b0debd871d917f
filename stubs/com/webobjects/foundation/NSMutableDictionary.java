// Stand-in for WebObjects' NSMutableDictionary (not served by any registry).
package com.webobjects.foundation;

public class NSMutableDictionary extends NSDictionary {

	public void setObjectForKey(Object value, Object key) {
		map.put(key, value);
	}

	public void removeObjectForKey(Object key) {
		map.remove(key);
	}

	@Override
	public void takeValueForKey(Object value, String key) {
		setObjectForKey(value, key);
	}
}
