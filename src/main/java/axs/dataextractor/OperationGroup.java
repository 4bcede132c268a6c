package axs.dataextractor;

import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.IllegalPropertiesException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.io.DbReader;
import axs.dataextractor.io.DbWriter;
import axs.dataextractor.io.IWriter;
import axs.dataextractor.io.TextFileHandle;
import axs.dataextractor.io.TextWriter;
import axs.dataextractor.util.CommonData;
import axs.dataextractor.util.PropertiesWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An object that contains two types of operations:
 * <ul>
 * <li>A single read operation - to control the flow of the whole group.</li>
 * <li>A collection of write operations - those are repeated multiple times 
 * with varying row as input.</li>
 * </ul>
 * 
 *
 */
public class OperationGroup {

	/** You won't believe but we use log4j. */
	private Logger logger;
	
	/** Commonly used utility data. */
	private CommonData cd;

	/** Group name got from the initial properties file. */
	private String name;

	/** The read operation object. */
	private DbReader reader;
	
	/** Collection of write operations. */
	private List writers;
	
	/**
	 * Specifies if the read operation should be repeated multiple times
	 * while it continues to return data.
	 */
	private boolean repeat;
	
	/** The number of records processed. */
	private long processed;
	
	
	
	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*    Constructor and the most basic initialization                                                        */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/	
	
	/**
	 * Store the data for reader and writer construction.
	 * 
	 * @param name the name of this group of operations
	 * @param commonData common, preprocessed data
	 */
	public OperationGroup(String name, CommonData commonData) {
		logger = Logger.getLogger(OperationGroup.class);
		this.name = name;
		this.cd = commonData;
	}
	
	/**
	 * Construct reader and collection of writers and initialize them.
	 * 
	 * @throws InitializationException
	 */
	public void init() throws InitializationException {
		logger.info("Group " + name);

		String ops = "group." + name;
		PropertiesWrapper p = cd.getProperties();
		// "write" is required and "read" is optional. "repeat" is read only when there is a
		// reader.
		p.ensureRequiredProperty(ops + ".write");
		String reads = p.getProperty(ops + ".read"); // optional property
		String[] writes = p.getCommaSeparatedValues(ops + ".write");
		
		if (reads != null) {
			logger.info("> reader");
			reader = new DbReader(reads, cd);
			reader.init();
			repeat = p.getBoolean(ops + ".repeat");
		} else {
			reader = null;
			repeat = false;
		}
		
		logger.info("> writers");
		writers = new LinkedList();
		for (int i=0; i<writes.length; i++) {
			IWriter writer = null;
			String con = p.getProperty("op." + writes[i] + ".connection");
			String jdbc = "connection." + con + ".jdbcUrl";
			
			// Each writer's connection must define exactly one target: a jdbcUrl (DbWriter) or a
			// path prefix, timestamp or suffix (TextWriter).
			boolean writerIsDb = p.isPresent(jdbc);
			String path = "connection." + con + ".path.";
			boolean destinationIsFileSpecified = (p.isPresent(path + "prefix") || p.isPresent(path + "timestamp") ||
												  p.isPresent(path + "suffix"));
			if (writerIsDb && destinationIsFileSpecified) {
				throw new IllegalPropertiesException("Connection" + con + " must not specify both a file and a jdbc link.");
			}
			if (!writerIsDb && !destinationIsFileSpecified) {
				throw new IllegalPropertiesException("Connection" + con + " must specify either a file or a jdbc link.");
			}
			if (writerIsDb) {
				writer = new DbWriter(writes[i], cd);
			} else {
				writer = new TextWriter(writes[i], cd);
			}
			
			writer.init();
			writers.add(writer);
		}
		
		if (repeat) {
			logger.info("Group " + name + " will be repeated until " + reads + " returns no more records.");
		}
	}

	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*    Operation and the correct determination for continuing with another iteration                        */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/	

	public void execute() throws ExecutionException {
		logger.info("Group " + name);
		
		// With a reader, processed restarts at zero on every execute and counts rows across all
		// iterations. Without repeat, the loop stops after the first read that returns rows.
		if (reader != null) {
			processed = 0;
			try {
				while (executeIteration()) {
					if (repeat) {
						logger.info("> processed records: " + processed);
					} else {
						break;
					}
				}
				// Reached only when the loop ends normally. The total is logged in finally even
				// when an iteration fails.
				finishWorks(processed);
			} finally {
				logger.info("> total processed records: " + processed);
			}
		} else { // runs only once, when the reader is missing
			Iterator iWriters = writers.iterator();
			while (iWriters.hasNext()) {
				IWriter writer = (IWriter)iWriters.next();
				writer.write();
			}
		}
	}
	
	
	/**
	 * Each iteration of writes is done for every row.
	 * 
	 * @return true if this iteration did something, false if the reader is exhausted
	 * @throws ExecutionException for wrapping general exceptions coming up from readers and writers
	 */
	private boolean executeIteration() throws ExecutionException {
		ResultSet rs = null;
		try {
			boolean processedSomething = false;
			// The reader gets the count of rows already processed.
			rs = reader.read(processed);
			while (rs.next()) {
				processedSomething = true;
				Iterator iWriters = writers.iterator();
				while (iWriters.hasNext()) {
					IWriter writer = (IWriter)iWriters.next();
					// Writers run in configured order for each row. The row index passed is
					// zero-based and continues across iterations.
					writer.write(rs, processed);
				}
				processed++;
			}
			return processedSomething;
		} catch (SQLException se) {
			throw new ExecutionException("Failed to access SQL data. " + se.getMessage());
		} catch (Exception e) {
			throw new ExecutionException("Failed to print report " + e.getMessage());
		}
	}
	
	
	/**
	 * Closes all text file writers and lets every writer finish its work.
	 */
	private void finishWorks(long processed) throws ExecutionException {
		logger.debug("Group " + name + "- Finish work");
		// All text files are closed before any writer's finishWork runs.
		TextFileHandle.closeAllWriters();
		Iterator iWriters = writers.iterator();
		while (iWriters.hasNext()) {
			IWriter writer = (IWriter)iWriters.next();
			writer.finishWork(processed);
		}
	}
	
}
