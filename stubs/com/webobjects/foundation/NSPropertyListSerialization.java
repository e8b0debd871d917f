// Stand-in for WebObjects' NSPropertyListSerialization (not served by any registry). It hands the
// parsing of old-style (ASCII) property lists on to dd-plist; dictionaries, arrays and strings come
// back as NSDictionary, NSArray and String.
package com.webobjects.foundation;

import java.text.ParseException;
import java.util.Map;

import com.dd.plist.ASCIIPropertyListParser;
import com.dd.plist.NSObject;

public class NSPropertyListSerialization {

	public static NSDictionary dictionaryForString(String string) {
		try {
			return (NSDictionary) foundationObject(ASCIIPropertyListParser.parse(string));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a property list: " + e.getMessage(), e);
		}
	}

	private static Object foundationObject(NSObject object) {
		if (object instanceof com.dd.plist.NSDictionary) {
			NSDictionary dictionary = new NSDictionary();
			for (Map.Entry<String, NSObject> entry : ((com.dd.plist.NSDictionary) object).entrySet()) {
				dictionary.map.put(entry.getKey(), foundationObject(entry.getValue()));
			}
			return dictionary;
		}
		if (object instanceof com.dd.plist.NSArray) {
			NSMutableArray array = new NSMutableArray();
			for (NSObject element : ((com.dd.plist.NSArray) object).getArray()) {
				array.addObject(foundationObject(element));
			}
			return array;
		}
		return object.toString();
	}
}
