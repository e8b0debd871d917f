// Stand-in for WebObjects' NSMutableSet (not served by any registry): keeps each object once, in
// the order it was first added.
package com.webobjects.foundation;

import java.util.LinkedHashSet;
import java.util.Set;

public class NSMutableSet {

	private final Set<Object> objects = new LinkedHashSet<Object>();

	public void addObjectsFromArray(NSArray array) {
		objects.addAll(array.objects);
	}

	public NSArray allObjects() {
		NSMutableArray array = new NSMutableArray();
		array.objects.addAll(objects);
		return array;
	}
}
