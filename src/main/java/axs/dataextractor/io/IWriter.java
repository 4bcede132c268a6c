package axs.dataextractor.io;

import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.InitializationException;

import java.sql.ResultSet;

/**
 * A general writer interface. The operation writer is a class responsible for managing
 * write operations over a single DB table.
 */
public interface IWriter {

	/**
	 * Sets up the writers - creates connections, prepares statements, parsers etc.
	 * @throws axs.dataextractor.exception.InitializationException
	 */
	public void init() throws InitializationException;

	/**
	 * Writes data to the file, DB, etc.
	 * @throws axs.dataextractor.exception.ExecutionException
	 */
	public void write() throws ExecutionException ;
	
	/** Writes the current row of the given result set. */
	public void write(ResultSet rs, long processedRecords) throws ExecutionException;
	
	/** Finish the work, perform clean up, writes final buffers etc.
	 * @param processedRecords is the count of records processed by the iterator.
	 * @throws axs.dataextractor.exception.ExecutionException
	 */
	public void finishWork(long processedRecords) throws ExecutionException;
	

}
