// Stand-in for the WSM host (axs.wsm), which this project does not hold: the configurations it keeps, each as the file
// <name>.properties in the folder of the system property wsm.home.
package axs.wsm.core;

import axs.gui.util.MailServerSettings;
import axs.wsm.beans.ConfigurationBean;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class WSM {

	public static File getHome() {
		return new File(System.getProperty("wsm.home", "."));
	}

	public static ConfigurationBean getConfigurationBean(String name) throws Exception {
		byte[] contents = Files.readAllBytes(new File(getHome(), name + ".properties").toPath());
		return new ConfigurationBean(name, null, new String(contents, StandardCharsets.ISO_8859_1));
	}

	/** Fills the settings from the stored configuration of that name. */
	public static void getCachedConfiguration(String name, MailServerSettings target) throws Exception {
		Properties contents = new Properties();
		contents.load(new StringReader(getConfigurationBean(name).getContents()));
		target.setContents(contents);
	}
}
