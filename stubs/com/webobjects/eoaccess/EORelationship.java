// Stand-in for WebObjects' EORelationship (not served by any registry): a relationship read from
// its entity's plist (name, destination, isToMany, joins of sourceAttribute/destinationAttribute).
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;

public class EORelationship {

	final EOEntity entity;
	final NSDictionary plist;

	EORelationship(EOEntity entity, NSDictionary plist) {
		this.entity = entity;
		this.plist = plist;
	}

	boolean isToMany() {
		return "Y".equals(plist.objectForKey("isToMany"));
	}

	EOEntity destinationEntity() {
		return entity.model.entityNamed((String) plist.objectForKey("destination"));
	}
}
