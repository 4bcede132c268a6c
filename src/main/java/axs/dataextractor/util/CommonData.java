/*
 * Holds the parsed properties and a map of named timestamps, and binds those timestamps into a
 * prepared statement. fillStatementTimestamps walks the parameter names a StringParser extracted.
 * For each name of the form timestamp-X, it binds the Timestamp stored under X at that parameter's
 * 1-based position.
 */
package axs.dataextractor.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class CommonData {
	private final PropertiesWrapper properties;
	private final Map timestamps;
	
	public CommonData(PropertiesWrapper properties, Map timestamps) {
		this.properties = properties;
		this.timestamps =  timestamps;
	}
	
	public PropertiesWrapper getProperties() {
		return properties;
	}
	
	public Map getTimestamps() {
		return timestamps;
	}
	
	public void fillStatementTimestamps(PreparedStatement statement, StringParser parser) throws SQLException {
		List parameterList = parser.getParameterList();
		
		for (int i = 0; i < parameterList.size(); ++i) {
			String parameter = (String)parameterList.get(i);
			if (parameter.startsWith("timestamp-")) {
				parameter = parameter.substring("timestamp-".length());
				// Other parameters are left unbound for the caller to set. For example,
				// timestamp-start at list index 0 binds the map's "start" value at position 1.
				if (timestamps.containsKey(parameter)) {
					statement.setTimestamp(i + 1, (Timestamp)timestamps.get(parameter));
				}
			}
		}
	}
}
