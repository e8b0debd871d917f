// Stand-in for WebObjects' NSMutableArray (not served by any registry).
package com.webobjects.foundation;

public class NSMutableArray extends NSArray {

	public void addObject(Object object) {
		objects.add(object);
	}

	/** A null array adds nothing. */
	public void addObjectsFromArray(NSArray array) {
		if (array != null) {
			objects.addAll(array.objects);
		}
	}
}
