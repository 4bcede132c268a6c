/*
 * Runs the configured SQL query of one named operation. init reads op.<operation>.connection and
 * op.<operation>.query, takes the shared connection from ConnectionHandle, parses the query with
 * StringParser, prepares it and lets CommonData bind the timestamp parameters; read then binds the
 * record count and executes. read relies on the statement and parser built by init, so init must
 * come first.
 */
package axs.dataextractor.io;

import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.ExternalResourceException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.util.CommonData;
import axs.dataextractor.util.PropertiesWrapper;
import axs.dataextractor.util.StringParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DB reader.
 */
public class DbReader {
	private Logger logger = Logger.getLogger(DbReader.class);
	private CommonData common;
	private String operation;
	private Connection connection;
	private PreparedStatement statement;
	private StringParser parser;
	private ResultSet resultSet;
	
	public DbReader(String operation, CommonData common) {
		this.common = common;
		this.operation = operation;
	}
	
	/**
	 * Init: connect to the database and initialize the query.
	 * @throws axs.dataextractor.exception.InitializationException
	 */
	public void init() throws InitializationException {
		logger.info("Operation " + operation);
		
		PropertiesWrapper props = common.getProperties();
		String opPrefix = "op." + operation;
		
		// --- init the connection --
		props.ensureRequiredProperty(opPrefix + ".connection");
		// The property value is the ConnectionHandle cache key, so operations naming the same
		// connection share one Connection.
		connection = ConnectionHandle.getConnection(props, props.getProperty(opPrefix + ".connection"));
		
		// --- init the statement
		props.ensureRequiredProperty(opPrefix + ".query");
		parser = StringParser.parse(props.getProperty(opPrefix + ".query"));
		try {
			// The parser's parameter list is positional: entry i is bound at JDBC index i + 1.
			statement = connection.prepareStatement(parser.getStatement());
			common.fillStatementTimestamps(statement, parser);
		} catch (SQLException e) {
			// Any SQL error from preparing the statement or from the timestamp binding is reported
			// as an ExternalResourceException carrying the statement text.
			throw new ExternalResourceException("SQL statement", parser.getStatement(), "Failed to initialize statemet. " + e.getMessage());
		}
	}

	/**
	 * Executes the query.
	 * @param processedRecords value bound to the "processed-records" parameters of the query
	 * @throws axs.dataextractor.exception.ExecutionException
	 */
	public ResultSet read(long processedRecords) throws ExecutionException {
		try {
			logger.debug("Operation " + operation);
			
			setParameters(statement, parser.getParameterList(), processedRecords);
			resultSet = statement.executeQuery();
			logger.debug("> executed");
			return resultSet;
		} catch (SQLException e) {
			logger.error("SQL query failed to execute. ", e);
			throw new ExecutionException("SQL query failed to execute. " + e.getMessage());
		}
	}
		
	/**
	 * Binds only entries named processed-records; e.g. for the list [from, processed-records]
	 * index 2 gets the count, while index 1 keeps whatever init bound, since a prepared statement
	 * keeps its parameters between executions.
	 */
	private void setParameters(PreparedStatement stat, List parameterList, long processedRecords) throws SQLException {
		for (int i=0; i < parameterList.size(); i++) {
			String param = (String) parameterList.get(i);
			if ("processed-records".equals(param)) {
				stat.setLong(i + 1, processedRecords);
			}
		}
	}

}
