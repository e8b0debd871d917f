/*
 * Tests EOServer both through its workspace folders and through direct calls. startServer gives
 * each test a fresh temporary workspace with the four request and response folders and runs the
 * server's loop on a daemon thread. send writes a request file and then renames it into
 * EOServerRequests, so it appears there whole, and waits until the loop has taken it. The test
 * then reads EOServerResponse-<id>.xml and checks whether the request went to the processed or the
 * bad folder. The Execute test also shares the H2 database at EXAMPLE_DATABASE with the server and
 * clears it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.webobjects.eoaccess.EOModel;

public class EOServerTest {

	/**
	 * Made absolute so toURI yields a complete file URL to put into a request.
	 */
	static final File EXAMPLE = new File("src/main/resources/Example.eomodeld").getAbsoluteFile();
	static final File UNREACHABLE = new File("src/test/resources/Unreachable.eomodeld").getAbsoluteFile();
	/**
	 * The test counts tables here after an Execute, so this must be the database the Example model
	 * connects to.
	 */
	static final String EXAMPLE_DATABASE = "jdbc:h2:/tmp/EOServerWorkspace/Example";
	/**
	 * The exact Preview answer: statements joined with semicolons and no spaces between them, in
	 * the order tables, sequences, primary keys, foreign keys.
	 */
	static final String EXAMPLE_SQL = "CREATE TABLE PERSON (ID INTEGER NOT NULL, NAME VARCHAR(50) NOT NULL, ADDRESS_ID INTEGER);"
			+ "CREATE TABLE ADDRESS (ID INTEGER NOT NULL, STREET VARCHAR(100));CREATE SEQUENCE PERSON_SEQ;CREATE SEQUENCE ADDRESS_SEQ;"
			+ "ALTER TABLE PERSON ADD PRIMARY KEY (ID);ALTER TABLE ADDRESS ADD PRIMARY KEY (ID);"
			+ "ALTER TABLE PERSON ADD CONSTRAINT PERSON_address_FK FOREIGN KEY (ADDRESS_ID) REFERENCES ADDRESS (ID);";

	/**
	 * A single rule for the whole class; each startServer takes a new folder from it, and all of
	 * them are deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder workspaces = new TemporaryFolder();

	@BeforeClass
	public static void createDefaultWorkspace() {
		// The constructor opens its log there, as the README asks a user to create it.
		new File("/tmp/EOServerWorkspace").mkdirs();
	}

	/** A server on a fresh workspace, its loop running on a thread of its own. */
	static File startServer() throws IOException {
		File workspace = workspaces.newFolder();
		// The server is given only the workspace path, so the folders it reads from and moves
		// files into are made here first.
		for (String folder : new String[] { "EOServerRequests", "EOServerBadRequests", "EOServerProcessedRequests", "EOServerResponses" }) {
			new File(workspace, folder).mkdir();
		}
		EOServer server = new EOServer();
		server.setEOServerWorkspacePath(workspace.getPath());
		// Daemon, because nothing stops these loops; otherwise they would keep the JVM alive after
		// the tests end.
		Thread loop = new Thread(server::runLoop);
		loop.setDaemon(true);
		loop.start();
		return workspace;
	}

	static String request(String id, String command, String modelURL) {
		return "<EOServer><EOServerRequest id=\"" + id + "\" command=\"" + command + "\"><EOModel url=\"" + modelURL + "\"/></EOServerRequest></EOServer>";
	}

	/** Drops the request into the request folder and waits until the server has moved it. */
	static void send(File workspace, String name, String content) throws Exception {
		// Written outside the request folder first, so the loop can't pick up a half-written file.
		File draft = new File(workspace, name);
		Files.writeString(draft.toPath(), content);
		File request = new File(workspace, "EOServerRequests/" + name);
		assertTrue(draft.renameTo(request));
		// Polls for at most 100 × 100 ms = 10 s; the request is gone once the server has moved it
		// to the processed or bad folder.
		for (int i = 0; i < 100 && request.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse("request still waiting: " + name, request.exists());
	}

	static String response(File workspace, String id) throws IOException {
		return Files.readString(new File(workspace, "EOServerResponses/EOServerResponse-" + id + ".xml").toPath());
	}

	static Document document(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void previewRequestIsAnsweredWithTheSchemaSQL() throws Exception {
		File workspace = startServer();
		send(workspace, "EOServerRequest-1.xml", request("1", "Preview", EXAMPLE.toURI().toString()));

		String response = response(workspace, "1");
		assertTrue(response, response.contains("<SQLStatement>" + EXAMPLE_SQL + "</SQLStatement><ExecutionLog>OK</ExecutionLog>"));
		assertTrue(new File(workspace, "EOServerProcessedRequests/EOServerRequest-1.xml").exists());
	}

	@Test
	public void executeRequestCreatesTheTablesOnce() throws Exception {
		// DROP ALL OBJECTS clears tables left by an earlier run, which would otherwise make the
		// first Execute fail.
		try (Connection connection = DriverManager.getConnection(EXAMPLE_DATABASE, "sa", ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP ALL OBJECTS");
			File workspace = startServer();

			// Without a Preview before it, each statement runs once.
			send(workspace, "EOServerRequest-1.xml", request("1", "Execute", EXAMPLE.toURI().toString()));
			assertTrue(response(workspace, "1").contains("<ExecutionLog>OK</ExecutionLog>"));
			// Both tables exist only if the first Execute really ran its statements, not just
			// answered OK.
			ResultSet tables = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('PERSON', 'ADDRESS')");
			tables.next();
			assertEquals(2, tables.getInt(1));

			// After a Preview the cached batch runs, and the database refuses tables that exist.
			send(workspace, "EOServerRequest-2.xml", request("2", "Preview", EXAMPLE.toURI().toString()));
			// The same schema again: CREATE TABLE PERSON meets an existing table, so the response
			// carries the adaptor exception and the request moves to the bad folder.
			send(workspace, "EOServerRequest-3.xml", request("3", "Execute", EXAMPLE.toURI().toString()));
			String response = response(workspace, "3");
			assertTrue(response, response.contains("<ExecutionLog>Failed</ExecutionLog><EOServerExceptionTrackTrace>com.webobjects.jdbcadaptor.JDBCAdaptorException"));
			assertTrue(new File(workspace, "EOServerBadRequests/EOServerRequest-3.xml").exists());
		}
	}

	@Test
	public void failedRequestsAreAnsweredAndTheLoopGoesOn() throws Exception {
		File workspace = startServer();
		// Four distinct failures: XML that doesn't parse, a wrong root element, an unknown
		// command, and a URL with no known protocol.
		send(workspace, "EOServerRequest-broken.xml", "<EOServer><EOServerRequest");
		send(workspace, "EOServerRequest-2.xml", "<Other><EOServerRequest id=\"2\" command=\"Preview\"/></Other>");
		send(workspace, "EOServerRequest-3.xml", request("3", "Drop", EXAMPLE.toURI().toString()));
		send(workspace, "EOServerRequest-4.xml", request("4", "Preview", "nowhere:/Example.eomodeld"));

		// The broken file has no readable id, so its response and bad-request names use an empty
		// id, for example EOServerResponse-.xml.
		String[][] expected = { { "", "SAXParseException" }, { "2", "malformed XML" }, { "3", "unknown command: Drop" },
				{ "4", "MalformedURLException" } };
		for (String[] idAndTrace : expected) {
			String response = response(workspace, idAndTrace[0]);
			assertTrue(response, response.contains("<ExecutionLog>Failed</ExecutionLog><EOServerExceptionTrackTrace>"));
			assertTrue(response, response.contains(idAndTrace[1]));
			assertTrue(new File(workspace, "EOServerBadRequests/EOServerRequest-" + idAndTrace[0] + ".xml").exists());
		}

		// A good request after the failures is still answered OK, so no failure stopped the loop.
		send(workspace, "EOServerRequest-5.xml", request("5", "Preview", EXAMPLE.toURI().toString()));
		assertTrue(response(workspace, "5").contains("<ExecutionLog>OK</ExecutionLog>"));
	}

	@Test
	public void directCallersGetResults() throws Exception {
		EOServer server = new EOServer();
		assertTrue(server.validateConnectionForModel(new EOModel(EXAMPLE.toURI().toURL())));
		// The Unreachable model's connection dictionary can't be connected to, so validation gives
		// false instead of throwing.
		assertFalse(server.validateConnectionForModel(new EOModel(UNREACHABLE.toURI().toURL())));
		// A model folder without an options file gives no statements.
		assertEquals("", server.getSQLService(document(request("1", "Preview", UNREACHABLE.toURI().toString()))));
	}

	@Test
	public void statementsOfEachKindFollowTheEntityGroups() throws Exception {
		EOServer server = new EOServer();
		EOModel model = new EOModel(EXAMPLE.toURI().toURL());
		// The schema options must be loaded before entity groups can be read for an option key.
		server._loadSQLSchemaGenerationOptionsForModel(model);

		// The options file lists no drops.
		assertEquals("", server.getSQLForDropTableService(model, server._entityGroupsForSchemaGenerationOptionKey("dropTables", model)));
		// A null group list is accepted here and gives an empty string.
		assertEquals("", server.getSQLForDropDatabaseService(model, null));

		// The createTables groups cover both entities, PERSON first, so each drop statement below
		// lists them in that order.
		com.webobjects.foundation.NSArray both = server._entityGroupsForSchemaGenerationOptionKey("createTables", model);
		assertEquals("DROP TABLE PERSON;DROP TABLE ADDRESS;", server.getSQLForDropTableService(model, both));
		assertEquals("DROP SEQUENCE PERSON_SEQ;DROP SEQUENCE ADDRESS_SEQ;", server.getSQLForDropPrimaryKeySupportService(model, both));
	}
}
