/*
 * Wraps a JDBC result set so that values can be read by 1-based index or by case-insensitive
 * column name, with an optional per-column transformer applied to each value. setResultSet must be
 * called before any getter, because it reads the metadata and rebuilds the name, type and index
 * lookups the getters depend on. Date, time and timestamp columns are read through getTimestamp
 * before transforming. Transformers are keyed by column name and are kept across setResultSet
 * calls.
 */
package axs.dataextractor.transformer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ResultSetWrapper {
	private ResultSet resultSet = null;
	private Map columnIndexes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	private String[] columnNames = new String[0];
	private int[] columnTypes = new int[0];
	private Map transformers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	private int columnCount;
	
	public Object getObject(int columnIndex) throws SQLException {
		String columnName = columnNames[columnIndex - 1];
		Object value = getObjectImpl(columnIndex);
		return transform(value, columnName);
	}
	
	public Object getObject(String columnName) throws SQLException {
		// An unknown name gets null from the map, and unboxing it throws NullPointerException, so
		// check hasColumn first when a column may be absent.
		Object value = getObjectImpl(((Integer)(columnIndexes.get(columnName))).intValue());
		return transform(value, columnName);
	}

	// Date and time columns are all read as timestamps
	private Object getObjectImpl(int columnIndex) throws SQLException {
		switch (columnTypes[columnIndex - 1]) {
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return resultSet.getTimestamp(columnIndex);
		}
		return resultSet.getObject(columnIndex);
	}
	
	private Object transform(Object value, String columnName) throws SQLException {
		ValueTransformer transformer = (ValueTransformer)(transformers.get(columnName));
		return (transformer != null) ? transformer.transform(value) : value;
	}
	
	public void setResultSet(ResultSet resultSet) throws SQLException {
		this.resultSet = resultSet;
		// Only the index map is cleared here, so registered transformers still apply to a later
		// result set that has matching column names.
		columnIndexes.clear();
		ResultSetMetaData metaData = this.resultSet.getMetaData();
		
		columnCount = metaData.getColumnCount();
		columnNames = new String[columnCount];
		columnTypes = new int[columnCount];
		for (int i = 1; i <= columnCount; ++i) {
			String columnName = metaData.getColumnName(i);
			columnNames[i - 1] = columnName;
			columnTypes[i - 1] = metaData.getColumnType(i);
			// If two columns share a name, ignoring case, the later index wins for name lookups.
			columnIndexes.put(columnName, new Integer(i));
		}
	}
	
	public ResultSet getResultSet() {
		return this.resultSet;
	}

	public boolean hasColumn(String columnName) {
		return columnIndexes.containsKey(columnName);
	}
	
	public int getColumnCount() {
		return this.columnCount;
	}
	
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex - 1];
	}
	
	public void registerTransformer(String columnName, ValueTransformer transformer) {
		transformers.put(columnName, transformer);
	}
	
	public void registerTransformerForAll(String[] columnNames, ValueTransformer transformer) {
		for (int i = 0; i < columnNames.length; ++i) {
			// Null, empty and whitespace-only names are skipped rather than registered.
			if (StringUtils.isNotBlank(columnNames[i])) {
				registerTransformer(columnNames[i], transformer);
			}
		}
	}
}
