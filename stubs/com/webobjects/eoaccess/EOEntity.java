// Stand-in for WebObjects' EOEntity (not served by any registry): one entity of a model, read from
// its <Entity>.plist (name, externalName, attributes, primaryKeyAttributes, relationships).
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class EOEntity {

	final EOModel model;
	final NSDictionary plist;
	private final NSMutableArray relationships = new NSMutableArray();

	EOEntity(EOModel model, NSDictionary plist) {
		this.model = model;
		this.plist = plist;
		NSArray list = array("relationships");
		for (int i = 0; i < list.count(); i++) {
			relationships.addObject(new EORelationship(this, (NSDictionary) list.objectAtIndex(i)));
		}
	}

	public NSArray relationships() {
		return relationships;
	}

	/** The array under the key in the entity's plist, empty when the key is missing. */
	NSArray array(String key) {
		NSArray array = (NSArray) plist.objectForKey(key);
		return array == null ? new NSArray() : array;
	}

	String externalName() {
		return (String) plist.objectForKey("externalName");
	}

	/** The column of the attribute with the given name. */
	String columnName(String attributeName) {
		NSArray attributes = array("attributes");
		for (int i = 0; i < attributes.count(); i++) {
			NSDictionary attribute = (NSDictionary) attributes.objectAtIndex(i);
			if (attributeName.equals(attribute.objectForKey("name"))) {
				return (String) attribute.objectForKey("columnName");
			}
		}
		throw new IllegalArgumentException("No attribute " + attributeName + " in " + plist.objectForKey("name"));
	}
}
