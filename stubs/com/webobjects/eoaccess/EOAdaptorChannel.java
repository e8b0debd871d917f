// Stand-in for WebObjects' EOAdaptorChannel (not served by any registry): runs statements on the
// adaptor's database over one JDBC connection.
package com.webobjects.eoaccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.webobjects.jdbcadaptor.JDBCAdaptorException;

public class EOAdaptorChannel {

	private final EOAdaptor adaptor;
	private Connection connection;

	EOAdaptorChannel(EOAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public boolean isOpen() {
		return connection != null;
	}

	public void openChannel() {
		connection = adaptor.connect();
	}

	public void evaluateExpression(EOSQLExpression expression) {
		try (Statement statement = connection.createStatement()) {
			statement.execute(expression.statement());
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}
}
