// Stand-in for WebObjects' EOSQLExpression (not served by any registry): one SQL statement.
package com.webobjects.eoaccess;

public class EOSQLExpression {

	private final String statement;

	public EOSQLExpression(String statement) {
		this.statement = statement;
	}

	public String statement() {
		return statement;
	}
}
