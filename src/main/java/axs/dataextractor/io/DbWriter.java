/*
 * Runs the configured update statement of one named operation, either once with no row data or
 * once per row of a source result set. init resolves op.<operation>.connection and
 * op.<operation>.update as the reader does, and builds a ResultSetWrapper with
 * NumToBoolTransformer and BoolToNumTransformer registered for the columns listed in the
 * .numToBool and .boolToNum properties. write(rs, processedRecords) binds the statement's named
 * parameters from the current row through that wrapper and executes; finishWork only logs. Both
 * write methods use the statement init prepares, so init must run first.
 */
package axs.dataextractor.io;

import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.ExternalResourceException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.transformer.BoolToNumTransformer;
import axs.dataextractor.transformer.NumToBoolTransformer;
import axs.dataextractor.transformer.ResultSetWrapper;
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
 * DB writer.
 */
public class DbWriter implements IWriter {

	private Logger logger = null;
	private CommonData common;
	private String operation;
	private Connection connection;
	private PreparedStatement statement;
	private StringParser parser;
	private ResultSetWrapper resultSetWrapper = null;

	public DbWriter(String operation, CommonData common) {
		logger = Logger.getLogger(DbWriter.class);
		this.common = common;
		this.operation = operation;
	}
	
	public void init() throws InitializationException {
		logger.info("Operation " + operation);
				
		PropertiesWrapper props = common.getProperties();
		String opPrefix = "op." + operation;
		
		// --- init the connection --
		props.ensureRequiredProperty(opPrefix + ".connection");
		connection = ConnectionHandle.getConnection(props, props.getProperty(opPrefix + ".connection"));
		
		// --- init the statement
		props.ensureRequiredProperty(opPrefix + ".update");
		parser = StringParser.parse(props.getProperty(opPrefix + ".update"));
		resultSetWrapper = new ResultSetWrapper();
		// Both column lists are comma-separated property values; every listed column gets the same
		// transformer instance.
		resultSetWrapper.registerTransformerForAll(props.getCommaSeparatedValues(opPrefix + ".numToBool"), new NumToBoolTransformer());
		resultSetWrapper.registerTransformerForAll(props.getCommaSeparatedValues(opPrefix + ".boolToNum"), new BoolToNumTransformer());
		
		try {
			statement = connection.prepareStatement(parser.getStatement());
			common.fillStatementTimestamps(statement, parser);
		} catch (SQLException e) {
			throw new ExternalResourceException("SQL statement", parser.getStatement(), "Failed to initialize statement. " + e.getMessage());
		}
	}

	public void write() throws ExecutionException {
		try {
			logger.info("Operation " + operation);
			// Runs with only the parameters bound in init, such as the timestamps.
			statement.executeUpdate();
			logger.info("> executed");
		} catch (SQLException e) {
			throw new ExecutionException("SQL statement failed to execute. " + e.getMessage());
		}
	}
	
	public void write(ResultSet rs, long processedRecords) throws ExecutionException {
		try {
			logger.debug("Operation " + operation);
			
			// The wrapper reads from the caller's result set, whose cursor must already sit on the
			// row to write.
			resultSetWrapper.setResultSet(rs);
			setParameters(statement, parser.getParameterList(), resultSetWrapper, processedRecords);
			statement.executeUpdate();
			logger.debug("> executed");
			
		} catch (SQLException e) {
			throw new ExecutionException("SQL statement failed to execute. " + e.getMessage());
		}
	}
	
	/**
	 * A processed-records entry gets the count, an entry naming a column of the row gets that
	 * column's value, and any other entry keeps its earlier binding. E.g. [id, processed-records,
	 * note] with only id in the row binds indexes 1 and 2, leaving note as bound by init or by the
	 * previous row.
	 */
	private void setParameters(PreparedStatement stat, List parameterList, ResultSetWrapper rs, long processedRecords) throws SQLException {
		for (int i=0; i < parameterList.size(); i++) {
			String name = (String) parameterList.get(i);
			if ("processed-records".equals(name)) {
				stat.setLong(i + 1, processedRecords);
			}
			else if (rs.hasColumn(name)) stat.setObject(i + 1, rs.getObject(name));
		}
	}


	public void finishWork(long processedRecords) throws ExecutionException {
		logger.info("Operation " + operation);
		// Nothing to finish: this writer works row by row.
	}

}
