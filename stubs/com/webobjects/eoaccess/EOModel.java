// Stand-in for WebObjects' EOModel (not served by any registry). It reads a model folder from disk:
// index.eomodeld (adaptorName, connectionDictionary, entities) and one <Entity>.plist per entity.
package com.webobjects.eoaccess;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

public class EOModel {

	private final String path;
	private final NSDictionary index;
	private final NSMutableDictionary entities = new NSMutableDictionary();

	public EOModel(URL url) {
		path = new File(url.getPath()).getAbsolutePath();
		index = readPropertyList("index.eomodeld");
		NSArray entityList = (NSArray) index.objectForKey("entities");
		for (int i = 0; entityList != null && i < entityList.count(); i++) {
			String name = (String) ((NSDictionary) entityList.objectAtIndex(i)).objectForKey("name");
			entities.setObjectForKey(new EOEntity(this, readPropertyList(name + ".plist")), name);
		}
	}

	private NSDictionary readPropertyList(String fileName) {
		try {
			return NSPropertyListSerialization.dictionaryForString(Files.readString(new File(path, fileName).toPath()));
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't read the model file " + fileName + " in " + path, e);
		}
	}

	public String path() {
		return path;
	}

	public EOEntity entityNamed(String name) {
		return (EOEntity) entities.objectForKey(name);
	}

	String adaptorName() {
		return (String) index.objectForKey("adaptorName");
	}

	NSDictionary connectionDictionary() {
		return (NSDictionary) index.objectForKey("connectionDictionary");
	}

	/** The same for every load of the same model folder. */
	@Override
	public String toString() {
		return "<EOModel " + path + ">";
	}
}
