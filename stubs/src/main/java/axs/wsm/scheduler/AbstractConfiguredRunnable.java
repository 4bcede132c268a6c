// Stand-in for the WSM host's scheduler job type (axs.wsm), which this project does not hold.
package axs.wsm.scheduler;

import axs.wsm.beans.ConfigurationBean;

public abstract class AbstractConfiguredRunnable implements Runnable {
	private ConfigurationBean configuration;

	public ConfigurationBean getConfiguration() {
		return configuration;
	}

	/** The scheduler hands the job its configuration before it runs it. */
	public void setConfiguration(ConfigurationBean configuration) {
		this.configuration = configuration;
	}
}
