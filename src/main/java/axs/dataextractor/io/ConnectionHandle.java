/*
 * Caches one JDBC connection per configured name in a static map, so every reader and writer
 * naming that connection gets the same Connection. getConnection opens and registers a handle on
 * the first request for a name; closeAllConnections closes each cached connection and empties the
 * map, so a later request opens a new one.
 */
package axs.dataextractor.io;

import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.util.PropertiesWrapper;
import axs.wsm.data.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Allows reuse of the reader/writer connections when the same connection
 * is needed all the time.
 */
public class ConnectionHandle {
	private static final Map connections = new HashMap();
	
	private static Logger logger;
	
	private String name;
	private Connection conn;
	
	private ConnectionHandle(String name) {		
		logger = Logger.getLogger(ConnectionHandle.class);
		
		this.name = name;
	}
	
	private void init() throws InitializationException {
		logger.info("Connection " + name);
		
		// The connection comes from DBManager whatever the name; the name serves only as the cache
		// key and in the log.
		conn = DBManager.getConnection();
	}
	
	public static Connection getConnection(PropertiesWrapper props, String name) throws InitializationException {
		if (!connections.containsKey(name)) {
			ConnectionHandle c = new ConnectionHandle(name);
			c.init();
			// The handle is cached only after init succeeds, so a failed open is tried again on
			// the next request.
			connections.put(name, c);
		}
		
		return ((ConnectionHandle) connections.get(name)).conn;
	}
	
	public static void closeAllConnections() {
		Iterator it = connections.values().iterator();
		while (it.hasNext()) {
			Connection conn = ((ConnectionHandle) it.next()).conn;
			if (conn != null) {
				logger.debug("close connection=" + conn.toString());
				try {
					conn.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}
		connections.clear();
	}
	
}
