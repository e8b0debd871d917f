// Stand-in for WebObjects' NSArray (not served by any registry): an ordered list, with only the
// members that EOServer and the other stand-ins call.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSArray {

	protected final List<Object> objects = new ArrayList<Object>();

	public int count() {
		return objects.size();
	}

	public Object objectAtIndex(int index) {
		return objects.get(index);
	}
}
