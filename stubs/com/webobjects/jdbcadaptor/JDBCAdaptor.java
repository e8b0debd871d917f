// Stand-in for WebObjects' JDBCAdaptor (not served by any registry): connects over JDBC with the
// URL, username and password of the model's connection dictionary.
package com.webobjects.jdbcadaptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.foundation.NSDictionary;

public class JDBCAdaptor extends EOAdaptor {

	public JDBCAdaptor(NSDictionary connectionDictionary) {
		super(connectionDictionary);
	}

	public JDBCPlugIn plugIn() {
		return new JDBCPlugIn();
	}

	@Override
	public void assertConnectionDictionaryIsValid() {
		try {
			connect().close();
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}

	@Override
	protected Connection connect() {
		NSDictionary dictionary = connectionDictionary();
		try {
			return DriverManager.getConnection((String) dictionary.objectForKey("URL"), (String) dictionary.objectForKey("username"),
					(String) dictionary.objectForKey("password"));
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}
}
