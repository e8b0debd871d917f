// Stand-in for WebObjects' JDBCAdaptorException (not served by any registry): unchecked, as
// EOServer catches it where no method declares it.
package com.webobjects.jdbcadaptor;

import java.sql.SQLException;

public class JDBCAdaptorException extends RuntimeException {

	public JDBCAdaptorException(SQLException cause) {
		super(cause.getMessage(), cause);
	}
}
