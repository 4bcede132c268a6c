/*
 * Runs the data extractor as a scheduled job: it checks that the supplied configuration is tagged
 * DATA_EXTRACTOR (ignoring case), then builds a DataExtractor from it and launches it.
 */
package axs.dataextractor;

import axs.wsm.scheduler.AbstractConfiguredRunnable;

import org.apache.log4j.Logger;

public class ScheduledDataExtractor extends AbstractConfiguredRunnable {
	
	private Logger logger = Logger.getLogger(ScheduledDataExtractor.class);
	
	public void run() {
		if (!getConfiguration().getTag().equalsIgnoreCase("DATA_EXTRACTOR")) {
			logger.error("Report maker process cannot be started: wrong configuration selected [current tag=" +
						 getConfiguration().getTag() + ", expected tag=" + 
						 "DATA_EXTRACTOR" + "].");
			return;
		}
		// The configuration is already non-null here, so the constructor uses it and does not
		// fetch one from WSM.
		DataExtractor dataExtractor = new DataExtractor(getConfiguration());
		dataExtractor.launch();
	}
}
