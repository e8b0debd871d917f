// Stand-in for WebObjects' EOSynchronizationFactory (not served by any registry). It builds the
// schema statements from the model's entities: tables, one sequence per entity for primary key
// support, primary keys, and a foreign key for each to-one relationship. The database statements
// are null: H2 makes the database on the first connection.
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class EOSynchronizationFactory {

	public NSArray dropDatabaseStatementsForConnectionDictionary(NSDictionary connectionDictionary, NSDictionary administrativeConnectionDictionary) {
		return null;
	}

	public NSArray createDatabaseStatementsForConnectionDictionary(NSDictionary connectionDictionary, NSDictionary administrativeConnectionDictionary) {
		return null;
	}

	public NSArray dropTableStatementsForEntityGroups(NSArray entityGroups) {
		return statementsForEntityGroups(entityGroups, "DROP TABLE %s");
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
		return statementsForEntityGroups(entityGroups, "DROP SEQUENCE %s_SEQ");
	}

	public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
		return statementsForEntityGroups(entityGroups, "CREATE SEQUENCE %s_SEQ");
	}

	public NSArray createTableStatementsForEntityGroups(NSArray entityGroups) {
		NSMutableArray statements = new NSMutableArray();
		for (int i = 0; i < entityGroups.count(); i++) {
			EOEntity entity = firstEntity(entityGroups, i);
			NSArray attributes = entity.array("attributes");
			StringBuilder columns = new StringBuilder();
			for (int j = 0; j < attributes.count(); j++) {
				NSDictionary attribute = (NSDictionary) attributes.objectAtIndex(j);
				columns.append(j > 0 ? ", " : "").append(attribute.objectForKey("columnName")).append(' ').append(attribute.objectForKey("externalType"));
				if (attribute.objectForKey("width") != null) {
					columns.append('(').append(attribute.objectForKey("width")).append(')');
				}
				if (!"Y".equals(attribute.objectForKey("allowsNull"))) {
					columns.append(" NOT NULL");
				}
			}
			statements.addObject(new EOSQLExpression("CREATE TABLE " + entity.externalName() + " (" + columns + ")"));
		}
		return statements;
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroups(NSArray entityGroups) {
		NSMutableArray statements = new NSMutableArray();
		for (int i = 0; i < entityGroups.count(); i++) {
			EOEntity entity = firstEntity(entityGroups, i);
			NSArray keys = entity.array("primaryKeyAttributes");
			if (keys.count() > 0) {
				statements.addObject(new EOSQLExpression("ALTER TABLE " + entity.externalName() + " ADD PRIMARY KEY (" + columns(entity, keys, null) + ")"));
			}
		}
		return statements;
	}

	public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
		NSMutableArray statements = new NSMutableArray();
		if (!relationship.isToMany()) {
			EOEntity source = relationship.entity;
			EOEntity destination = relationship.destinationEntity();
			NSArray joins = (NSArray) relationship.plist.objectForKey("joins");
			statements.addObject(new EOSQLExpression("ALTER TABLE " + source.externalName() + " ADD CONSTRAINT " + source.externalName() + "_"
					+ relationship.plist.objectForKey("name") + "_FK FOREIGN KEY (" + columns(source, joins, "sourceAttribute") + ") REFERENCES "
					+ destination.externalName() + " (" + columns(destination, joins, "destinationAttribute") + ")"));
		}
		return statements;
	}

	/** One statement per group, for its first entity's table. */
	private NSArray statementsForEntityGroups(NSArray entityGroups, String format) {
		NSMutableArray statements = new NSMutableArray();
		for (int i = 0; i < entityGroups.count(); i++) {
			statements.addObject(new EOSQLExpression(String.format(format, firstEntity(entityGroups, i).externalName())));
		}
		return statements;
	}

	private EOEntity firstEntity(NSArray entityGroups, int i) {
		return (EOEntity) ((NSArray) entityGroups.objectAtIndex(i)).objectAtIndex(0);
	}

	/** The columns of the named attributes; with a join key, the names are read from each join under it. */
	private String columns(EOEntity entity, NSArray names, String joinKey) {
		StringBuilder columns = new StringBuilder();
		for (int i = 0; i < names.count(); i++) {
			Object name = names.objectAtIndex(i);
			String attribute = (String) (joinKey == null ? name : ((NSDictionary) name).objectForKey(joinKey));
			columns.append(i > 0 ? ", " : "").append(entity.columnName(attribute));
		}
		return columns.toString();
	}
}
