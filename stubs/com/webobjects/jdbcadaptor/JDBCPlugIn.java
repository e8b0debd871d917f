// Stand-in for WebObjects' JDBCPlugIn (not served by any registry).
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOSynchronizationFactory;

public class JDBCPlugIn {

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new EOSynchronizationFactory();
	}
}
