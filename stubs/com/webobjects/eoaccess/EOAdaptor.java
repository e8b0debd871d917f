// Stand-in for WebObjects' EOAdaptor (not served by any registry). Only the JDBC adaptor exists
// here; a subclass connects to the database named by the model's connection dictionary.
package com.webobjects.eoaccess;

import java.sql.Connection;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;

public abstract class EOAdaptor {

	private final NSDictionary connectionDictionary;

	protected EOAdaptor(NSDictionary connectionDictionary) {
		this.connectionDictionary = connectionDictionary;
	}

	public static EOAdaptor adaptorWithModel(EOModel model) {
		if (!"JDBC".equals(model.adaptorName())) {
			throw new IllegalArgumentException("No adaptor named " + model.adaptorName());
		}
		return new JDBCAdaptor(model.connectionDictionary());
	}

	public NSDictionary connectionDictionary() {
		return connectionDictionary;
	}

	public NSDictionary administrativeConnectionDictionaryForAdaptor(EOAdaptor adaptor) {
		return adaptor.connectionDictionary();
	}

	public EOAdaptorContext createAdaptorContext() {
		return new EOAdaptorContext(this);
	}

	/** Throws when the database can't be reached with the connection dictionary. */
	public abstract void assertConnectionDictionaryIsValid();

	/** A new connection to the database of the connection dictionary. */
	protected abstract Connection connect();
}
