import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAdaptorContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EOServer {

	/**
	 * NSMutableDictionary of SQLExpressions generated for given models
	 * (key - model.toString() -- value - cached SQL statements)
	 */
	protected NSMutableDictionary m_cachedSQLStatements;

	/**
	 * Working path for EOServer
	 * 
	 */
	protected String m_EOServerWorkspacePath;

	/**
	 * Path for EOServer requests
	 * 
	 */
	private String m_EOServerRequestsPath;

	/**
	 * Path for EOServer bad requests
	 * 
	 */
	private String m_EOServerBadRequestsPath;

	/**
	 * Path for EOServer processed requests
	 * 
	 */
	private String m_EOServerProcessedRequestsPath;

	/**
	 * Path for EOServer responses
	 * 
	 */
	private String m_EOServerResponsesPath;

	/**
	 * Array of EOModels loaded from the EOServerRequest XML document
	 * 
	 */
	protected NSMutableArray m_EOModels;

	/**
	 * StringWriter for capturing stack traces exceptions
	 * 
	 */
	private StringWriter m_exceptionStringWriter;

	/**
	 * PrintWriter linked into the StringWriter for capturing stack traces
	 * exceptions
	 * 
	 */
	private PrintWriter m_exceptionPrintWriter;

	/**
	 * PrintWriter to be used for global logging
	 * 
	 */
	private PrintWriter m_EOServerExceptionsGlobalWriter;

	/**
	 * EOServer constructor initalizes all of the data structures for the
	 * EOServer system and sets up a global exception writer
	 */
	public EOServer() throws IOException {
		// This sets the four request and response folders under the workspace. The log file opened
		// next sits directly in the workspace. FileWriter throws if that directory is missing and
		// truncates any existing log on each start.
		setEOServerWorkspacePath("/tmp/EOServerWorkspace");

		// If after setting this the logger isn't working, make sure the
		// "/EOServerWorkspace"
		// directory is created.
		m_EOServerExceptionsGlobalWriter = new PrintWriter(new FileWriter(new File(m_EOServerWorkspacePath + "/EOServerSystemLog.txt")), true);
		m_managedEOFStacks = new NSMutableDictionary();
		m_cachedSQLStatements = new NSMutableDictionary();
		refreshExceptionWriters();
	}

	/**
	 * Public Accessor for the PrintWriter used for global logging
	 * 
	 * @param aPrintWriter
	 *            The PrintWriter to use for global exception logging
	 */
	public void setEOServerExceptionsGlobalWriter(PrintWriter aPrintWriter) {
		m_EOServerExceptionsGlobalWriter = aPrintWriter;
	}

	
	public void setEOServerWorkspacePath(String path) {
		m_EOServerWorkspacePath = path;
		// Example: path "/srv/ws" gives "/srv/ws/EOServerRequests". Changing the path later does
		// not reopen the global log writer.
		m_EOServerRequestsPath = m_EOServerWorkspacePath + "/EOServerRequests";
		m_EOServerBadRequestsPath = m_EOServerWorkspacePath + "/EOServerBadRequests";
		m_EOServerProcessedRequestsPath = m_EOServerWorkspacePath + "/EOServerProcessedRequests";
		m_EOServerResponsesPath = m_EOServerWorkspacePath + "/EOServerResponses";
	}

	/**
	 * Returns the entity with the given name in the model
	 * 
	 * @param entityName Name of the entity to look up
	 * @param model The model holding the entity
	 * @return The named entity object
	 */
	private EOEntity entityNamed(String entityName, EOModel model) {
		return model.entityNamed(entityName);
	}

	/**
	 * Returns all of the previews of the statements to be performed
	 * by the different EntityGroups
	 * 
	 * @param requestXML A complete EOServerRequest XML document
	 * @return The SQL statements of all loaded models, each terminated by ";"
	 */
	public String getSQLService(Document requestXML) {
		String sqlString = "";

		// Load the EOModels
		this._loadEOModels(requestXML);

		for (int i = 0; i < m_EOModels.count(); i++) {
			EOModel model = (EOModel) m_EOModels.objectAtIndex(i);

			// Start fresh with the cached statements for this model.
			m_cachedSQLStatements.removeObjectForKey(model.toString());

			// getSQLService clears the model's batch first, so a repeated preview does not add a
			// second copy of each statement. The order of these calls is the order the batch later
			// runs in: drops come before creates, and key constraints come last, once their tables
			// exist.
			sqlString = sqlString + getSQLForDropDatabaseService(model, this._entityGroupsForSchemaGenerationOptionKey("dropDatabase", model));

			sqlString = sqlString + getSQLForDropTableService(model, this._entityGroupsForSchemaGenerationOptionKey("dropTables", model));

			sqlString = sqlString + getSQLForDropPrimaryKeySupportService(model, this._entityGroupsForSchemaGenerationOptionKey("dropPrimaryKeySupport", model));

			sqlString = sqlString + getSQLForCreateDatabaseService(model, this._entityGroupsForSchemaGenerationOptionKey("createDatabase", model));

			sqlString = sqlString + getSQLForCreateTableService(model, this._entityGroupsForSchemaGenerationOptionKey("createTables", model));

			sqlString = sqlString + getSQLForPrimaryKeySupportService(model, this._entityGroupsForSchemaGenerationOptionKey("createPrimaryKeySupport", model));

			sqlString = sqlString + getSQLForPrimaryKeyConstraintService(model, this._entityGroupsForSchemaGenerationOptionKey("primaryKeyConstraints", model));

			sqlString = sqlString + getSQLForForeignKeyConstraintService(model, this._entityGroupsForSchemaGenerationOptionKey("foreignKeyConstraints", model));
		}

		return sqlString;
	}

	/**
	 * Execute the SQL statements generated by EOServer.getSQLService;
	 * 
	 * @param requestXML A complete EOServerRequest XML document
	 */
	public void executeSQLService(Document requestXML) {
		this._loadEOModels(requestXML);

		for (int i = 0; i < m_EOModels.count(); i++) {
			EOModel model = (EOModel) m_EOModels.objectAtIndex(i);

			// Uses the batch cached by an earlier preview of the same model. The SQL is
			// regenerated only when no batch is cached.
			NSArray statements = (NSArray) m_cachedSQLStatements.objectForKey(model.toString());

			if (statements == null) {
				getSQLService(requestXML);
				statements = (NSArray) m_cachedSQLStatements.objectForKey(model.toString());
				if (statements == null) {
					return;
				}
			}

			_processStatementsForModel(statements, model);
			// The batch is removed after it runs, so a second Execute builds the statements again
			// instead of replaying this run's batch.
			m_cachedSQLStatements.removeObjectForKey(model.toString());
		}
	}

	
	/**
	 * The entities argument is not used here. The statements depend only on the adaptor's
	 * connection dictionary and its administrative connection dictionary.
	 */
	protected NSArray dropDatabaseStatements(EOModel model, NSArray entities) {
		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");

		NSArray statements = factory.dropDatabaseStatementsForConnectionDictionary(adaptor.connectionDictionary(), adaptor.administrativeConnectionDictionaryForAdaptor(adaptor));

		this._cacheStatementsForModel(statements, model);
		return statements;
	}

	public String getSQLForDropDatabaseService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(dropDatabaseStatements(model, entities));
	}

	public void dropDatabaseService(EOModel model, NSArray entities) {
		NSArray statements = dropDatabaseStatements(model, entities);

		this._processStatementsForModel(statements, model);
	}

	protected NSArray dropTableStatements(EOModel model, NSArray entities) {
		if ((entities == null) || (entities.count() < 1)) {
			return new NSMutableArray();
		}

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		NSArray statements = factory.dropTableStatementsForEntityGroups(entities);
		this._cacheStatementsForModel(statements, model);
		return statements;
	}

	public String getSQLForDropTableService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(dropTableStatements(model, entities));
	}

	public void dropTableService(EOModel model, NSArray entities) {
		NSArray statements = dropTableStatements(model, entities);

		this._processStatementsForModel(statements, model);
	}

	protected NSArray dropPrimaryKeySupportStatements(EOModel model, NSArray entities) {
		if ((entities == null) || (entities.count() < 1)) {
			return new NSArray();
		}

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		NSArray statements = factory.dropPrimaryKeySupportStatementsForEntityGroups(entities);
		this._cacheStatementsForModel(statements, model);

		return statements;
	}

	public String getSQLForDropPrimaryKeySupportService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(dropPrimaryKeySupportStatements(model, entities));
	}

	public void dropPrimaryKeySupportService(EOModel model, NSArray entities) {
		NSArray statements = dropPrimaryKeySupportStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	/**
	 * As in dropDatabaseStatements, entities is not used. The statements come from the connection
	 * dictionaries alone.
	 */
	protected NSArray createDatabaseStatements(EOModel model, NSArray entities) {

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");

		NSArray statements = factory.createDatabaseStatementsForConnectionDictionary(adaptor.connectionDictionary(), adaptor.administrativeConnectionDictionaryForAdaptor(adaptor));

		this._cacheStatementsForModel(statements, model);

		return statements;
	}

	public String getSQLForCreateDatabaseService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(createDatabaseStatements(model, entities));
	}

	public void createDatabaseService(EOModel model, NSArray entities) {
		NSArray statements = this.createDatabaseStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	/**
	 * Unlike the drop builders, this does not check for empty input, so an empty or null group
	 * array is passed straight to the factory.
	 */
	protected NSArray createTableStatements(EOModel model, NSArray entities) {
		
		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		NSArray statements = factory.createTableStatementsForEntityGroups(entities);
		this._cacheStatementsForModel(statements, model);

		return statements;
	}

	public String getSQLForCreateTableService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(createTableStatements(model, entities));
	}

	public void createTableService(EOModel model, NSArray entities) {
		NSArray statements = createTableStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	protected NSArray primaryKeySupportStatements(EOModel model, NSArray entities) {
		// Nothing to do.
		if ((entities == null) || (entities.count() < 1)) {
			return new NSArray();
		}

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		NSArray statements = factory.primaryKeySupportStatementsForEntityGroups(entities);
		this._cacheStatementsForModel(statements, model);

		return statements;
	}

	public String getSQLForPrimaryKeySupportService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(primaryKeySupportStatements(model, entities));
	}

	public void primaryKeySupportService(EOModel model, NSArray entities) {
		NSArray statements = this.primaryKeySupportStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	protected NSArray primaryKeyConstraintStatements(EOModel model, NSArray entities) {
		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		NSArray statements = factory.primaryKeyConstraintStatementsForEntityGroups(entities);
		this._cacheStatementsForModel(statements, model);

		return statements;
	}

	public String getSQLForPrimaryKeyConstraintService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(primaryKeyConstraintStatements(model, entities));
	}

	public void primaryKeyConstraintService(EOModel model, NSArray entities) {
		NSArray statements = this.primaryKeyConstraintStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	// The foreignKeyConstraint constraint is different in that it doesn't use an entity groups to calculate
	// the statements. It makes statements based on the relationships of the entities.
	protected NSArray foreignKeyConstraintStatements(EOModel model, NSArray entities) {
		if ((entities == null) || (entities.count() < 1)) {
			return new NSMutableArray();
		}

		NSMutableArray results = new NSMutableArray();

		// The set keeps a relationship listed by more than one entity only once, so it gets one
		// set of constraint statements. Set iteration order is unspecified, so the order of these
		// statements can differ from run to run.
		NSMutableSet relationships = new NSMutableSet();

		// Collect the relationships of the first entity in each group
		for (int i = 0; i < entities.count(); i++) {
			NSArray entityGroup = (NSArray) entities.objectAtIndex(i);
			// Only the first entity of each group is read. That is the whole group when the groups
			// come from _entityGroupsForSchemaGenerationOptionKey.
			EOEntity e = (EOEntity) entityGroup.objectAtIndex(0);
			if (e != null) {
				NSArray r = e.relationships();
				if (r != null) {
					relationships.addObjectsFromArray(r);
				}
			}
		}

		NSArray relationshipsAsArray = relationships.allObjects();

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOSynchronizationFactory factory = (EOSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");

		for (int i = 0; i < relationshipsAsArray.count(); i++) {
			NSArray statements = factory.foreignKeyConstraintStatementsForRelationship((EORelationship) relationshipsAsArray.objectAtIndex(i));
			results.addObjectsFromArray(statements);
		}

		this._cacheStatementsForModel(results, model);
		return results;
	}

	public String getSQLForForeignKeyConstraintService(EOModel model, NSArray entities) {
		return this.sqlStringFromStatements(foreignKeyConstraintStatements(model, entities));
	}

	public void foreignKeyConstraintService(EOModel model, NSArray entities) {
		NSArray statements = foreignKeyConstraintStatements(model, entities);
		this._processStatementsForModel(statements, model);
	}

	/**
	 * Public method to run an infinite loop for processing EOServerRequests.
	 * 
	 * Runs until an exception escapes the handling of a request. You can
	 * continually run this in a shell script and start it again if it stops.
	 * 
	 * How it currently works: 1) Fetch the next request 2) Process the
	 * request, capturing the stack traces of any exceptions. 3) Write the
	 * response to the EOServerResponses dir and store the request in the
	 * ProcessedRequests folder, or in the BadRequests folder if an exception
	 * was captured.
	 * 
	 */
	public void runLoop() {

		try {
			while (true) {
				File requestFile = this._fetchRequest();
				Document requestXML = null;
				Document responseXML = null;
				String anID = null;

				try {
					// The writers are replaced for each request, so getExceptionString reports
					// only traces captured while handling this request. Traces written by helpers
					// such as _documentFromFile or _dictionaryFromFile also mark the request
					// Failed, even though those helpers catch the exception.
					refreshExceptionWriters();

					requestXML = this._documentFromFile(requestFile);
					// _documentFromFile has recorded why the file can't be read; the request is
					// answered on a standard document.
					if (requestXML == null) {
						requestXML = this._standardRequestXMLDocument();
					}

					// Grab the ID. Note if it isn't there, we still proceed but
					// won't be able to track down the request/response.
					anID = this._getIDFromRequest(requestXML);
					String command = this._getCommandFromRequest(requestXML);

					// Add the skeleton structure for the response to the
					// request XML doc
					responseXML = _appendResponseStructureToRequest(requestXML);
					if (responseXML != requestXML) {
						throw new Exception("Encountered a malformed XML in the EOServerRequest!");
					}

					// The command match is exact and case-sensitive. A missing command attribute
					// comes back as "" and lands in the unknown-command branch.
					if (command.equals("Preview")) {
						// Do preview here
						String sqlString = getSQLService(requestXML);

						NodeList elts = responseXML.getElementsByTagName("SQLStatement");
						// The text goes into the first SQLStatement element in the document. When
						// the request had none of its own, that is the one just appended to the
						// response skeleton.
						Element sqlElt = (Element) elts.item(0);
						sqlElt.appendChild(responseXML.createTextNode(sqlString));
					} else if (command.equals("Execute")) {
						executeSQLService(requestXML);
					} else {
						throw new Exception("Warning: encountered unknown command: " + command);
					}

				} catch (Exception e) {
					e.printStackTrace(this.m_exceptionPrintWriter);
					e.printStackTrace();
				} finally {
					String exceptionString = getExceptionString();

					NodeList elts = responseXML.getElementsByTagName("ExecutionLog");
					Element exeLogElt = (Element) elts.item(0);
					// Update the request based on whether or not we found
					// exceptions
					// and place the request in a folder. (processed/exception)
					// and log the exception on the response xml doc...

					if ((exceptionString == null) || exceptionString.equals("")) {
						if (exeLogElt != null) {
							exeLogElt.appendChild(responseXML.createTextNode("OK"));
						}
					} else {
						elts = responseXML.getElementsByTagName("EOServerExceptionTrackTrace");
						Element exceptionElt = (Element) elts.item(0);
						if (exceptionElt != null) {
							exceptionElt.appendChild(responseXML.createTextNode(exceptionString));
						}

						if (exeLogElt != null) {
							exeLogElt.appendChild(responseXML.createTextNode("Failed"));
						}
					}

					// The id is part of the file name. All requests without an id map to
					// "EOServerResponse-.xml" and overwrite one another.
					File responseFile = this._fileInFolder(m_EOServerResponsesPath, "EOServerResponse-" + anID + ".xml");
					FileWriter writer = new FileWriter(responseFile);
					XMLSerializer xmlSerializer = new XMLSerializer(writer, new OutputFormat());

					xmlSerializer.serialize(responseXML);
					writer.close();

					if (exceptionString.equals("")) {
						writer = new FileWriter(this._fileInFolder(m_EOServerProcessedRequestsPath, "EOServerRequest-" + anID + ".xml"));
						XMLSerializer ser = new XMLSerializer(writer, new OutputFormat());
						ser.serialize(requestXML);
						writer.close();
						// The request file is deleted once its copy is written, so _fetchRequest
						// does not return it again.
						requestFile.delete();
					} // Got an exception...
					else {
						writer = new FileWriter(this._fileInFolder(m_EOServerBadRequestsPath, "EOServerRequest-" + anID + ".xml"));
						XMLSerializer ser = new XMLSerializer(writer, new OutputFormat());
						ser.serialize(requestXML);
						writer.close();
						requestFile.delete();
					}
					
				}
			}
		} catch (Exception e) {
			// Only reached when an exception escapes the per-request handling, for example an
			// IOException while writing the response. The loop then ends.
			e.printStackTrace(this.m_EOServerExceptionsGlobalWriter);
			e.printStackTrace();
		}
	}

	
	private String sqlStringFromStatements(NSArray statements) {
		String sqlString = "";

		if (statements != null) {
			for (int i = 0; i < statements.count(); i++) {
				String sqlStatement = ((EOSQLExpression) statements.objectAtIndex(i)).statement();
				// Statements are joined by ";" and nothing else. For example, "DROP TABLE A" and
				// "DROP TABLE B" give "DROP TABLE A;DROP TABLE B;". Null or empty input gives "".
				sqlString = sqlString + sqlStatement + ";";
			}
		}
		
		return sqlString;
	}

	/* Internal Utilities and Caches for EOServer */

	/**
	 * Stacks of managed EOModels and objects.
	 */
	protected NSMutableDictionary m_managedEOFStacks;

	/**
	 * Cache Statements for a given model.
	 */
	protected void _cacheStatementsForModel(NSArray statements, EOModel model) {
		// Statements build up per model under model.toString(). Every *Statements call made after
		// getSQLService clears the entry and before executeSQLService removes it is added to the
		// batch that Execute runs, in call order.
		NSMutableArray cachedStatements = (NSMutableArray) m_cachedSQLStatements.objectForKey(model.toString());

		if (cachedStatements == null) {
			cachedStatements = new NSMutableArray();
			m_cachedSQLStatements.setObjectForKey(cachedStatements, model.toString());
		}

		cachedStatements.addObjectsFromArray(statements);
	}

	/**
	 * Process Statements for a given model. If the model is nil or the
	 * statements array is nil the nothing is done.
	 */
	protected void _processStatementsForModel(NSArray statements, EOModel model) {

		if ((statements == null) || (model == null)) {
			return;
		}

		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		EOAdaptorChannel channel = (EOAdaptorChannel) anEOFStack.objectForKey("EOAdaptorChannelKey");

		// The channel lives in the cached stack. It is opened on first use and reused by later
		// requests for the same model.
		if (!channel.isOpen()) {
			channel.openChannel();
		}

		for (int i = 0; i < statements.count(); i++) {
			channel.evaluateExpression((EOSQLExpression) statements.objectAtIndex(i));
		}
	}

	
	/**
	 * Get an EOFStack fully operational for running SQL statements. The EOFStack
	 * is fully initalized and shouldn't need to be recalculated.
	* 
	 * @param model An EOModel
	 * @return A dictionary with all of the EOFStack objects necessary for statement evaluation
	 */	 
	private NSDictionary getEOFStackForModel(EOModel model) {
		// Stacks are keyed by model.toString(), so models with equal strings share one adaptor,
		// channel and set of schema options. Nothing removes a stack, so it lasts for the whole
		// server run.
		NSDictionary anEOFStack = (NSDictionary) m_managedEOFStacks.objectForKey(model.toString());

		// Lazy evaluation of the EOFStack objects is used here.
		if (anEOFStack == null) {
			anEOFStack = new NSMutableDictionary();

			anEOFStack.takeValueForKey(model, "EOModelKey");

			EOAdaptor adaptor = EOAdaptor.adaptorWithModel(model);
			anEOFStack.takeValueForKey(adaptor, "EOAdaptorKey");

			// This cast only succeeds for JDBC adaptors. Any other adaptor type throws
			// ClassCastException here.
			JDBCPlugIn plugin = ((JDBCAdaptor) adaptor).plugIn();
			anEOFStack.takeValueForKey(plugin, "EOPluginKey");

			EOSynchronizationFactory factory = plugin.createSynchronizationFactory();
			anEOFStack.takeValueForKey(factory, "EOSynchronizationFactoryKey");

			EOAdaptorContext adaptorContext = adaptor.createAdaptorContext();
			anEOFStack.takeValueForKey(adaptorContext, "EOAdaptorContextKey");

			EOAdaptorChannel channel = adaptorContext.createAdaptorChannel();
			anEOFStack.takeValueForKey(channel, "EOAdaptorChannelKey");

			m_managedEOFStacks.takeValueForKey(anEOFStack, model.toString());
		}
		return anEOFStack;
	}

	/**
	 * Attempts to fetch a request from the m_EOServerRequestsPath by looking
	 * for the first file starting with EOServerRequest and ending with .xml,
	 * else it enters a 2000ms sleep and looks again
	 * 
	 * @return The File for a request
	 */
	protected File _fetchRequest() {
		File requestDirectory = new File(m_EOServerRequestsPath);

		while (true) {
			// listFiles gives no ordering guarantee, so requests are not necessarily handled in
			// arrival order. Files whose names don't match are left in place and skipped.
			File[] files = requestDirectory.listFiles();

			if ((files != null) && (files.length > 0)) {
				for (int i = 0; i < files.length; i++) {
					File requestFile = files[i];
					String filename = requestFile.getName();
					if (filename.startsWith("EOServerRequest")) {
						if (filename.endsWith(".xml")) {
							return requestFile;
						}
					}
				}
			}

			try {
				// Polls again after 2000 ms whenever no matching request file is present.
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace(this.m_EOServerExceptionsGlobalWriter);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Load the array of EOModels given by the XML request.
	 * 
	 * 1) Parse through the request and look for EOModel xml tags
	 * 
	 * 2) Create an EOModel object from the url attribute of each XML EOModel
	 * object found in the request
	 * 
	 * 3) Store that EOModel in the EOModels array for all future processing
	 * 
	 * 4) Load and cache the EOSchemaGenerationOptionsForModel
	 * 
	 * @param requestXML
	 *            A DOM document containing a standard EOServerRequest
	 * 
	 */
	protected void _loadEOModels(Document requestXML) {

		// Each load replaces the models of the one before, so a model is never held twice.
		m_EOModels = new NSMutableArray();
		NodeList modelNodes = requestXML.getElementsByTagName("EOModel");

		for (int i = 0; i < modelNodes.getLength(); i++) {
			Element modelNode = (Element) modelNodes.item(i);
			String urlString = modelNode.getAttribute("url");

			try {
				URL modelURL = new URL(urlString);
				EOModel model = new EOModel(modelURL);
				m_EOModels.addObject(model);
				_loadSQLSchemaGenerationOptionsForModel(model);
			} catch (MalformedURLException mue) {
				mue.printStackTrace(m_exceptionPrintWriter);
				mue.printStackTrace();
			}

		}
	}

	/**
	 * Loads in an EOModels EOSchemaGenerationOptions.plist file. This index is
	 * used to look up the given parameters for schema generation: the entity
	 * names for the different SQL expression building mechanisms.
	 * 
	 * 1) Locate the EOSchemaGenerationOptions file
	 * 
	 * 2) Load the index as a NSDictionary, parse using NSPropertyListSerialization
	 * 
	 * 3) Store each option's array of entity names in the model's EOFStack
	 * under the option key
	 * 
	 * @param model
	 *            An EOModel that should have an EOSchemaGenerationOptions.plist
	 *            file installed
	 * 
	 */
	protected void _loadSQLSchemaGenerationOptionsForModel(EOModel model) {

		String optionsPath = model.path() + "/EOSchemaGenerationOptions.plist";
		NSDictionary options = this._dictionaryFromFile(optionsPath);

		// This cast holds because getEOFStackForModel always builds an NSMutableDictionary.
		// Options go into that same dictionary as the stack objects, so an option key equal to
		// "EOAdaptorKey" would replace the adaptor.
		NSMutableDictionary anEOFStack = (NSMutableDictionary) getEOFStackForModel(model);

		NSArray optionKeys = options.allKeys();
		for (int i = 0; i < optionKeys.count(); i++) {
			String key = (String) optionKeys.objectAtIndex(i);
			// Each option value must be an NSArray of entity names, for example createTables =
			// (Person, Address). A value of any other type throws ClassCastException.
			NSArray entityNames = (NSArray) options.objectForKey(key);
			anEOFStack.takeValueForKey(entityNames, key);
		}
	}

	/**
	 * Calculate entity groups for a key given an attached EOModel. You can use
	 * a look up key from the EOSchemaGenerationOptions.plist to create their
	 * respective groups, one entity per group.
	 * 
	 * @param optionKey
	 *            An EOSchemaGenerationOptions.plist option key
	 * @param model
	 *            The EOModel holding the entities
	 * 
	 */
	protected NSArray _entityGroupsForSchemaGenerationOptionKey(String optionKey, EOModel model) {
		
		NSDictionary anEOFStack = this.getEOFStackForModel(model);
		NSArray entityNameArray = (NSArray) anEOFStack.valueForKey(optionKey);
		// Each group holds one entity: names ("A", "B") become ((A), (B)). A missing option key
		// yields an empty array, and the drop-table, key-support and foreign-key builders return
		// no statements for it.
		NSMutableArray entityGroups = new NSMutableArray();

		if (entityNameArray != null) {
			for (int i = 0; i < entityNameArray.count(); i++) {
				NSMutableArray entityGroup = new NSMutableArray();
				entityGroup.addObject(this.entityNamed((String) entityNameArray.objectAtIndex(i), model));
				entityGroups.addObject(entityGroup);
			}
		}

		return entityGroups;
	}

	/**
	 * Appends a valid EOServerResponse skeleton structure to the
	 * EOServerRequest xml document and returns it. A document without an
	 * EOServer element gets the skeleton on a standard request document
	 * instead, which is returned
	 * 
	 */
	private Document _appendResponseStructureToRequest(Document requestXML) {
		NodeList elts = requestXML.getElementsByTagName("EOServer");
		Element serverElt = (Element) elts.item(0);
		// Without an EOServer element, a new document is built so the skeleton still has a parent.
		// runLoop then counts the request as failed.
		if (serverElt == null) {
			// Fall back to a standard request document
			requestXML = this._standardRequestXMLDocument();
			serverElt = (Element) requestXML.getElementsByTagName("EOServer").item(0);
		}

		Element responseElt = requestXML.createElement("EOServerResponse");
		serverElt.appendChild(responseElt);

		Element sqlElt = requestXML.createElement("SQLStatement");
		responseElt.appendChild(sqlElt);

		Element exeLogElt = requestXML.createElement("ExecutionLog");
		responseElt.appendChild(exeLogElt);

		// These element names must match the lookups in runLoop, including
		// "EOServerExceptionTrackTrace" as spelled.
		Element stackTraceElt = requestXML.createElement("EOServerExceptionTrackTrace");
		responseElt.appendChild(stackTraceElt);

		return requestXML;
	}

	/**
	 * Returns the file with the given name inside the given folder, or throws
	 * an IOException if the name resolves to a location outside that folder
	 * 
	 */
	private File _fileInFolder(String folderPath, String fileName) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the check, so an id such as
		// "../x" cannot place the file outside the folder.
		File folder = new File(folderPath).getCanonicalFile();
		File file = new File(folder, fileName).getCanonicalFile();
		// The trailing separator keeps a folder "/tmp/ws/Res" from matching a sibling path such as
		// "/tmp/ws/ResOld/f.xml".
		String folderPrefix = folder.getPath().endsWith(File.separator) ? folder.getPath() : folder.getPath() + File.separator;
		if (!file.getPath().startsWith(folderPrefix)) {
			throw new IOException("File name resolves outside of " + folderPath + ": " + fileName);
		}
		return file;
	}

	private void moveFileToLocation(File aFile, String aPath) {

		File dir = new File(aPath);
		aFile.renameTo(dir);
	}

	/**
	 * Returns the command from the &lt;EOServerRequest
	 * command=\"Blah\"&gt;...EOServerRequest&gt; or empty if none is found
	 * 
	 */
	protected String _getCommandFromRequest(Document requestXML) {
		String command = "";

		NodeList elts = requestXML.getElementsByTagName("EOServerRequest");
		Element requestElt = (Element) elts.item(0);
		if (requestElt != null) {
			command = requestElt.getAttribute("command");
		}

		return command;
	}

	/**
	 * Returns the id from the &lt;EOServerRequest
	 * id=\"Blah\"&gt;...EOServerRequest&gt; or empty if none is found
	 * 
	 */
	protected String _getIDFromRequest(Document requestXML) {
		String ID = "";

		NodeList elts = requestXML.getElementsByTagName("EOServerRequest");
		Element requestElt = (Element) elts.item(0);
		if (requestElt != null) {
			ID = requestElt.getAttribute("id");
		}

		return ID;
	}

	/**
	 * Returns a standard EOServerRequest xml document
	 * 
	 */
	protected Document _standardRequestXMLDocument() {
		Document doc = null;

		// Get an instance of a factory that can give us a document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Get an instance of a builder
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Create an instance of a DOM
			doc = builder.newDocument();
			Element servElt = doc.createElement("EOServer");
			doc.appendChild(servElt);
		} catch (ParserConfigurationException e) {
			e.printStackTrace(this.m_EOServerExceptionsGlobalWriter);
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * Returns the document parsed from the given request file, or null if it
	 * can't be parsed
	 * 
	 */
	protected Document _documentFromFile(File requestFile) {
		// Returns null on any read or parse failure. The trace goes to the per-request writer,
		// which marks the request Failed.
		Document doc = null;

		try {
			// Get an instance of a factory that can give us a document builder
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Don't resolve external entities or DTDs of the request
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			// Get an instance of a builder
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Create an instance of a DOM
			doc = builder.parse(requestFile);

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace(m_exceptionPrintWriter);
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace(m_exceptionPrintWriter);
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace(m_exceptionPrintWriter);
			ioe.printStackTrace();
		}

		return doc;
	}

	/**
	 * Returns the dictionary read from the property list at a given filePath,
	 * or an empty dictionary if the file can't be read
	 * 
	 */
	protected NSDictionary _dictionaryFromFile(String filePath) {

		try {
			BufferedReader plistReader = new BufferedReader(new FileReader(filePath));
			String line;
			StringBuffer content = new StringBuffer();
			// Lines are joined without separators before the property list is parsed.
			while ((line = plistReader.readLine()) != null) {
				content.append(line);
			}
			plistReader.close();

			return NSPropertyListSerialization.dictionaryForString(content.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace(this.m_exceptionPrintWriter);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace(this.m_exceptionPrintWriter);
			e.printStackTrace();
		}

		// A missing or unreadable options file gives an empty dictionary. Every option lookup for
		// the model then returns null, and the matching entity groups are empty.
		return new NSDictionary();
	}

	/* Exception Methods */

	/**
	 * Return the stack trace of an exception. If one isn't found then returns
	 * the empty string "".
	 * 
	 * @return A string representing the current stack trace
	 * 
	 */
	protected String getExceptionString() {
		// The constructor sets both writers, and runLoop replaces them for each request. Should
		// they be null, "" is returned, which runLoop reads as no exception.
		if ((this.m_exceptionPrintWriter == null) || (this.m_exceptionStringWriter == null)) {
			return "";
		}

		m_exceptionPrintWriter.flush();
		m_exceptionStringWriter.flush();

		return m_exceptionStringWriter.toString();
	}

	/**
	 * Refreshes the local PrintWriters for the system
	 * 
	 */
	protected void refreshExceptionWriters() {
		m_exceptionStringWriter = new StringWriter();
		m_exceptionPrintWriter = new PrintWriter(m_exceptionStringWriter, true);
	}

	public static void main(String[] args) {
		try {
			EOServer serv = new EOServer();
			serv.runLoop();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean validateConnectionForModel(EOModel model) {
		try {
			NSDictionary anEOFStack = this.getEOFStackForModel(model);
			EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");
			// Only JDBCAdaptorException is turned into false. Any other exception propagates to
			// the caller.
			adaptor.assertConnectionDictionaryIsValid();
			return true;
		} catch (JDBCAdaptorException e) {
			e.printStackTrace(m_exceptionPrintWriter);
			e.printStackTrace();
			return false;
		}
	}
}
