/*
 * Reads typed values from a Properties object, treating blank values as missing. Every typed
 * getter goes through getProperty(String), which trims the value and logs it at debug level.
 * Defaults apply only when that trimmed value is null or empty. Parse failures become
 * PropertyParseException carrying the name, the expected type, the allowed format and the bad
 * value.
 */
package axs.dataextractor.util;

import axs.dataextractor.exception.MissingRequiredPropertyException;
import axs.dataextractor.exception.PropertyParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PropertiesWrapper {
	private Properties properties;
	private Logger logger;
	
	public static PropertiesWrapper wrap(Properties properties) {
		if (properties == null) {
			throw new NullPointerException();
		}
		return new PropertiesWrapper(properties);
	}
	
	private PropertiesWrapper(Properties properties) {
		this.properties = properties;
		logger = Logger.getLogger(PropertiesWrapper.class);
	}
	
	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return (value == null) ? defaultValue : value;
	}
	
	public String getProperty(String name) {
		// stripToNull trims the value and turns empty or blank strings into null, so callers see a
		// non-blank trimmed value or null.
		String property = StringUtils.stripToNull(properties.getProperty(name));
		// PropertyLog builds the "name = value" text only when toString is called, so it is not
		// built while debug logging is off.
		logger.debug(PropertyLog.log(name, property));
		return property;
	}
	
	public String[] getCommaSeparatedValues(String name) {
		String value = getProperty(name);
		// Splits on commas and drops the whitespace around them, so "a , b,c" gives {"a","b","c"};
		// a missing property gives an empty array.
		return (value != null) ? value.split("\\s*,\\s*") : new String[0];
	}
	
	public Date getTimestamp(String name, String dateFormat) throws PropertyParseException {
		String value = getProperty(name);
		Date result = null;
		try {
			result = new SimpleDateFormat(dateFormat).parse(value);
		}
		catch (ParseException cause) {
			throw new PropertyParseException(name, "timestamp", dateFormat, value);
		}
		return result;
	}
	
	public Date getTimestamp(String name, String[] dateFormats) throws PropertyParseException {
		String value = getProperty(name);
		// Formats are tried in array order and the first that parses wins; the exception is thrown
		// only after every format fails.
		for (int i = 0; i < dateFormats.length; ++i) {
			try {
				return new SimpleDateFormat(dateFormats[i]).parse(value);
			}
			catch (ParseException cause) {
				// Try the next format
			}
		}
		throw new PropertyParseException(name, "timestamp", dateFormats, value);
	}
	
	public DateFormat getDateFormat(String name, String symbols) throws PropertyParseException {
		// symbols is the default pattern, used when the property is missing or blank.
		String value = getProperty(name, symbols);
		try {
			return new SimpleDateFormat(value);
		}
		catch (RuntimeException cause) {
			throw new PropertyParseException(name, "date format string", "date and time symbols", value);
		}
	}
	
	public int getInteger(String name) throws PropertyParseException {
		return getInteger(name, 0);
	}
	
	public int getInteger(String name, int defaultValue) throws PropertyParseException {
		int result = defaultValue;
		String value = getProperty(name);
		// Missing or blank values keep the default. For example, with n unset, getInteger("n")
		// returns 0, while n=" 42 " returns 42 after trimming.
		if (StringUtils.isNotEmpty(value)) {
			try {
				result = Integer.parseInt(value);
			}
			catch (NumberFormatException cause) {
				throw new PropertyParseException(name, "integer", "any signed integer", value);
			}
		}
		return result;
	}
	
	public long getLong(String name) throws PropertyParseException {
		return getLong(name, 0);
	}
	
	public long getLong(String name, long defaultValue) throws PropertyParseException {
		long result = defaultValue;
		String value = getProperty(name);
		if (StringUtils.isNotEmpty(value)) {
			try {
				result = Long.parseLong(value);
			}
			catch (NumberFormatException cause) {
				throw new PropertyParseException(name, "long integer", "any signed integer", value);
			}
		}
		return result;
	}
	
	public boolean getBoolean(String name) {
		// Boolean.valueOf is true only for "true" in any case; a missing or other value gives
		// false.
		return Boolean.valueOf(getProperty(name));
	}
	
	public boolean getBoolean(String name, boolean defaultValue) {
		// The default is passed in its string form and parsed again, so it applies only when the
		// property is absent or blank.
		return Boolean.valueOf(getProperty(name, Boolean.toString(defaultValue)));
	}
	
	public Set getNamedProperties(String nameSpace) {
		Set result = new TreeSet();
		// Collects the segment after nameSpace, so with "job", the keys job.daily.sql and
		// job.daily.cron add "daily" once. A key like job.daily, with no dot after the segment,
		// does not match.
		Pattern pattern = Pattern.compile(nameSpace + "\\.([^.]+)\\..*");
		Matcher matcher;
		Enumeration names = properties.propertyNames();
		while (names.hasMoreElements()) {
			matcher = pattern.matcher((String)names.nextElement());
			if (matcher.matches()) {
				result.add(matcher.group(1));
			}
		}
		
		return result;
	}
	
	public void ensureRequiredProperty(String name) throws MissingRequiredPropertyException {
		if (!isPresent(name)) {
			throw new MissingRequiredPropertyException(name);
		}
	}
	
	public boolean isPresent(String name) {
		// Checks the raw value without logging, and whitespace-only values count as absent.
		return (StringUtils.isNotBlank(name)) && (StringUtils.isNotBlank(properties.getProperty(name)));
	}
	
	private static final class PropertyLog {
		private final String name;
		private final String value;
		private String message = null;
		
		private PropertyLog(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public static PropertyLog log(String name, String value) {
			return new PropertyLog(name, value);
		}
		
		public String toString() {
			// The message is built once and cached for later toString calls.
			if (message == null) {
				message = name + " = " + value;
			}
			return message;
		}
	}
}
