package axs.dataextractor;

import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.ExternalResourceException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.exception.PropertyParseException;
import axs.dataextractor.io.ConnectionHandle;
import axs.dataextractor.io.TextFileHandle;
import axs.dataextractor.util.CommonData;
import axs.dataextractor.util.PropertiesWrapper;
import axs.util.classloader.ClassUtils;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.data.DBManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main class of the application.
 * Instantiates all required objects.
 * 
 */
public class DataExtractor {

	/**
	 * Full date-time pattern accepted for an explicit "timestamp.<name>.start" value.
	 */
	public static final String LONG_TIMESTAMP = "yyyy/MM/dd HH.mm.ss";
	
	/**
	 * Date-only pattern accepted for an explicit start value.
	 */
	public static final String SHORT_TIMESTAMP = "yyyy/MM/dd";
	
	/** The title that will be printed in the report header */
	public static final String REPORT_TITLE = "report.title";
	
	/** You know what it is. We love log4j. */
	private Logger logger;
	
	/** Wrapper object around the Properties. */
	private PropertiesWrapper p;
	
	/** Utility object of variables needed by multiple classes. */
	private CommonData cd;
	
	/** Start time of the extractor. */
	private Date now;
	
	/** List of groups of operations. */
	private List groups;
	
	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*    Constructor and the most basic initialization                                                        */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/	
	
	/**
	 * Constructor.
	 */
	public DataExtractor(ConfigurationBean configBean) {
		logger = Logger.getLogger(getClass());
		Properties properties = new Properties();
		try {
			// The title is added before log4j is configured and the properties are wrapped, so the
			// wrapped properties carry it. log4j reads its settings from this same configuration.
			// Any exception is logged and the constructor still returns; init then fails.
			// Without a bean, the configuration is fetched from WSM under "*DATA_EXTRACTOR".
			if (configBean == null) {
				configBean = 
					(ConfigurationBean) ClassUtils.executeStaticMethod("axs.wsm.core.WSM", "getConfigurationBean", new Object[] { "*DATA_EXTRACTOR" });
			}
			properties = loadConfigurationFromWsm(configBean);
			configReportTitle(properties, configBean);
			PropertyConfigurator.configure(properties);
			this.p = PropertiesWrapper.wrap(properties);
		} catch (Exception e) {
			logger.error("", e);
		}
		
	}
	
	/**
	 * The description is preferred as the report title, and the name is used only when the
	 * description is null.
	 */
	private void configReportTitle(Properties properties, ConfigurationBean configBean) {
		String title = configBean.getDescription();
		if (title == null) {
			title = configBean.getName();
		}
		properties.setProperty(REPORT_TITLE, title);
	}
		
	/**
	 * Uh-oh, the linear flow of operation of the whole process is here.
	 */
	public void launch() {
		// shutdown runs whether init and execute complete or fail. Failures of either are logged
		// here and not rethrown.
		try {
			init();
			execute();
		} catch (InitializationException e) {
			logger.error("-- Initialization failed!!! --");
			logger.error(e.getDetailedMessage(), e);
		} catch (ExecutionException e) {
			logger.error("-- Execution failed!!! --");
			logger.error(e.getDetailedMessage(), e);
		} finally {
			shutdown();
		}
	}
	
	
	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*    Main body of the DataExtractor                                                                       */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Initializes all classes involved in the operation of the DataExtractor
	 * @throws InitializationException
	 */
	private void init() throws InitializationException {
		logger.info("-- Initializing DataExtractor --");
		if (p == null) {
			throw new ExternalResourceException("configuration", "properties", "could not be loaded");
		}
		logger.info("- Timestamps:");
		
		// Captured once, so every named timestamp below is derived from the same instant.
		now = new Date();
		
		logger.info("Current time is " + DateFormat.getDateTimeInstance().format(now));
		
		Map map = new TreeMap();
		Set timestampNames = p.getNamedProperties("timestamp");
		Iterator iTimestampNames = timestampNames.iterator();
		while (iTimestampNames.hasNext()) {
			String tsName = (String)iTimestampNames.next();
			Timestamp ts = makeTimestamp("timestamp." + tsName);
			map.put(tsName, ts);
			logger.info(tsName + " = " + DateFormat.getDateTimeInstance().format(ts));
		}
		// Sorted by name and made read-only before it is shared through CommonData.
		Map timestamps = Collections.unmodifiableMap(map);
		
		cd = new CommonData(p, timestamps);

		logger.info("- Sequence of operations:");		
		p.ensureRequiredProperty("operation.sequence");
		String[] groupNames = p.getCommaSeparatedValues("operation.sequence");

		// Every group is built and initialized before any group executes, so a configuration error
		// in any group stops the run before anything is written.
		groups = new LinkedList();
		for (int i=0; i<groupNames.length; i++) {
			OperationGroup group = new OperationGroup(groupNames[i], cd);
			group.init();
			groups.add(group);
		}
		
		logger.info("-- Initialization successful --");
	}


	/**
	 * Executes the pre-set sequence of operation groups.
	 * @throws ExecutionException
	 */
	private void execute() throws ExecutionException {
		logger.info("-- Starting execution --");
		Iterator iGroups = groups.iterator();
		while (iGroups.hasNext()) {
			OperationGroup group = (OperationGroup)iGroups.next();
			group.execute();
		}
		logger.info("-- Execution successful --");
	}


	/**
	 * Shuts down all involved connections.
	 */
	private void shutdown() {
		logger.info("-- Shutting down connections --");
		ConnectionHandle.closeAllConnections();
		TextFileHandle.closeAllWriters();
		logger.info("-- Shutdown completed --");
	}

	
	
	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*   Utility methods                                                                                       */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Fills in a timestamp from a given prefix. The starting instant for the timestamp
	 * is completely calculated. Is it a special SET_POINT in the script (now, midnight, start_of_month)
	 * or is it a parsed string? Then the period to subtract from the starting instant is added
	 * (<prefix>.subtract.years, ...months, ...days)
	 */
	private Timestamp makeTimestamp(String prefix) throws PropertyParseException {
		
		// A missing start property means "now". The special start values are matched ignoring
		// case.
		Calendar c = Calendar.getInstance();
		String startProperty = p.getProperty(prefix + ".start", "now");
		// Gives the first day of the current month at 00:00:00.000. "midnight" below gives the
		// start of the current day.
		if ("start_of_month".equalsIgnoreCase(startProperty)) {
			c.setTime(now);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		} else if ("midnight".equalsIgnoreCase(startProperty)) {
			c.setTime(now);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		} else if ("now".equalsIgnoreCase(startProperty)) {
			c.setTime(now);
		} else {
			// Any other start value is parsed as an explicit date in one of the two patterns.
			c.setTime(p.getTimestamp(prefix + ".start", new String[] {LONG_TIMESTAMP, SHORT_TIMESTAMP}));
		}

		// Years, months and days are subtracted in that order, and Calendar clamps the day when
		// the month is shorter. For example, starting on the 31st, one month and one day back
		// lands on the 29th of a 30-day month.
		c.add(Calendar.YEAR, -p.getInteger(prefix + ".subtract.years"));
		c.add(Calendar.MONTH, -p.getInteger(prefix + ".subtract.months"));
		c.add(Calendar.DAY_OF_MONTH, -p.getInteger(prefix + ".subtract.days"));

		return new Timestamp(c.getTimeInMillis());
	}
	
	/**
	 * Returns null after logging if loading fails for any reason.
	 */
	private Properties loadConfigurationFromWsm(ConfigurationBean configBean) {
		InputStream is = null;
		try {
			String contents = configBean.getContents();
			is = new ByteArrayInputStream(contents.getBytes("ISO-8859-1"));
			Properties properties = new Properties();
			properties.load(is);
			
			return properties;
			
		} catch (Exception e) {
			logger.error("loadConfigurationFromWsm exception", e);
		}
		return null;
	}
	
	/**
	 * Returns true only when DBManager returns a non-null connection. An exception is logged as
	 * fatal and gives false.
	 */
	boolean initDb(){
		try {
			logger.debug("Trying to connect to source DB...");
			if (DBManager.getConnection() == null){
				return false;
			}
			logger.info("Database connection OK.");
			return true;
		} catch (Exception e) {
			logger.fatal("Connection failed.", e);
			return false;
		} 
	}
	
}
