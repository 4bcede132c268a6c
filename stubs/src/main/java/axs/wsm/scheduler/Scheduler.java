// Stand-in for the WSM host's scheduler (axs.wsm), which this project does not hold: the start of the data extractor.
package axs.wsm.scheduler;

import org.apache.log4j.BasicConfigurator;

import axs.dataextractor.ScheduledDataExtractor;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.WSM;

public class Scheduler {

	/**
	 * Usage: Scheduler &lt;configuration name&gt; [tag]. Runs the stored configuration under the
	 * tag DATA_EXTRACTOR, or the tag given. Logs to the console until the configuration sets up log4j.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		ConfigurationBean bean = WSM.getConfigurationBean(args[0]);
		bean.setTag(args.length > 1 ? args[1] : "DATA_EXTRACTOR");
		ScheduledDataExtractor job = new ScheduledDataExtractor();
		job.setConfiguration(bean);
		job.run();
	}
}
