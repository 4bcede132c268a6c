// Stand-in for the WSM host's mail server settings (axs.gui.util), which this project does not hold: the javax.mail session
// properties (mail.smtp.host, mail.smtp.port...) plus mail.user and mail.password for the login.
package axs.gui.util;

import java.util.Properties;

public class MailServerSettings {
	public static final String EMAIL_SERVER_SETTINGS_NAME = "*EMAIL_SERVER_SETTINGS";

	private Properties contents = new Properties();

	public Properties getContents() {
		return contents;
	}

	public void setContents(Properties contents) {
		this.contents = contents;
	}

	public String getSendProtocol() {
		return contents.getProperty("mail.transport.protocol", "smtp");
	}

	public String getUser() {
		return contents.getProperty("mail.user");
	}

	public String getPassword() {
		return contents.getProperty("mail.password");
	}

	/** Throws when no server to send through is set. */
	public void checkSender() {
		String protocol = getSendProtocol();
		if (contents.getProperty("mail." + protocol + ".host", contents.getProperty("mail.host")) == null) {
			throw new IllegalStateException("No mail server set: mail." + protocol + ".host is missing.");
		}
	}
}
