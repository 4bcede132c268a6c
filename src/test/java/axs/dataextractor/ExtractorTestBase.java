/*
 * Test base that gives each test a new temporary folder as wsm.home and a new named H2 in-memory
 * database loaded from examples/example.sql. The run methods wrap the configuration text in a
 * ConfigurationBean and call ScheduledDataExtractor.run directly. They return what the axs logger
 * wrote during that call, captured by a WriterAppender into a buffer that is cleared before each
 * run.
 */
package axs.dataextractor;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.data.DBManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the extractor as the WSM scheduler does, on an H2 database and a wsm.home of its own.
 */
public abstract class ExtractorTestBase {
	/**
	 * The counter is static because JUnit makes a new instance for each test, so each test gets
	 * its own database name. DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last
	 * connection closes, so data set up through sql() is still there for the run.
	 */
	private static int databases = 0;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String dir;
	private StringWriter log = new StringWriter();
	private WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);

	/** Reads ITEMS of the example (examples/example.sql) into dir/items.csv. */
	protected String base;

	@Before
	public void setUp() throws Exception {
		// Forward slashes keep the path usable inside property values, where a backslash would be
		// read as an escape.
		dir = folder.getRoot().getPath().replace('\\', '/');
		System.setProperty("wsm.home", dir);
		System.setProperty("wsm.db.url", "jdbc:h2:mem:test" + (databases++) + ";DB_CLOSE_DELAY=-1");
		// The script path is relative to the working directory, so the tests must run from the
		// project root.
		sql("RUNSCRIPT FROM 'examples/example.sql'");
		// The logger is shared across tests, so the appender is removed in tearDown. Without that,
		// each test would add one more appender.
		Logger.getLogger("axs").addAppender(appender);
		base = "operation.sequence=export\n"
			+ "group.export.read=read\ngroup.export.write=write\n"
			+ "op.read.connection=db\nop.read.query=SELECT NAME, CREATED, ACTIVE, NOTE FROM ITEMS ORDER BY ID\n"
			+ "op.write.connection=csv\nop.write.writeHeader=true\nop.write.writeContent=true\n"
			+ "connection.csv.path.prefix=" + dir + "/items\nconnection.csv.path.suffix=.csv\n";
	}

	@After
	public void tearDown() {
		Logger.getLogger("axs").removeAppender(appender);
	}

	protected void sql(String statement) throws Exception {
		Connection c = DBManager.getConnection();
		try {
			Statement s = c.createStatement();
			s.execute(statement);
		} finally {
			c.close();
		}
	}

	/** Runs the configuration under the tag DATA_EXTRACTOR and returns what was logged. */
	protected String run(String config) {
		return run("DATA_EXTRACTOR", config);
	}

	protected String run(String tag, String config) {
		// Clearing the buffer makes the returned text hold only this run's log.
		log.getBuffer().setLength(0);
		ConfigurationBean bean = new ConfigurationBean("test", "Test title", config);
		bean.setTag(tag);
		ScheduledDataExtractor job = new ScheduledDataExtractor();
		job.setConfiguration(bean);
		job.run();
		return log.toString();
	}

	protected File file(String name) {
		return new File(dir, name);
	}

	protected String log() {
		return log.toString();
	}

	/**
	 * The lines are decoded as UTF-8, so a file in another charset that is not valid UTF-8 makes
	 * this throw.
	 */
	protected List lines(String name) throws Exception {
		return Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8);
	}
}
