/*
 * Emails the outcome of an extraction run. The static sendMail creates a sender, stores the logger
 * and properties, and calls the private sendMail, which reads protocol and credentials from
 * MailServerSettings, builds a session and a MIME message from the report.mail.* properties, and
 * sends it. A run with records sends the configured body with the target file attached; a run with
 * no records puts the summary in body and subject and is sent only when blank mails are enabled.
 * Exceptions are logged, not thrown.
 */
package axs.dataextractor.io;

import axs.gui.util.MailServerSettings;
import axs.wsm.core.WSM;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailSender {
	
	Logger logger = null;
	Properties props = null;

	public static void sendMail(String targetFile, Logger logger, boolean hasErrors, Properties props, boolean blankMailEnabled, String summary, long processedRecords) {
		try {
			logger.debug("Sending Mail...    ");
			MailSender sender = new MailSender();
			sender.init(logger, props);
			// The prefix is always "report", so all message properties are read from report.mail.*
			// keys.
			sender.sendMail(targetFile, hasErrors, "report", props, blankMailEnabled, summary, processedRecords);
		} catch(Exception e) {
			logger.error("ERROR during the send of the result file", e);
		}
	}

	private boolean init(Logger logger, Properties props) {
		this.logger = logger;
		this.logger.debug("Init Logger");
		this.props = props;
		return false;
	}
	
	/**
	 * Each subject key falls back to a built-in default when unset.
	 */
	private String getMailSubject(boolean hasErrors, String prefix) {
		String sub;
		if (!hasErrors) {
			sub = props.getProperty(prefix + ".mail.subject.noErrors", "Import successfully executed.");
		} else {
			sub = props.getProperty(prefix + ".mail.subject.errors", "Import: ERRORS during processing personal data import.");
		}
		return sub;
	}

	private void sendMail(String targetFile, boolean hasErrors, String prefix, Properties props, boolean blankMailEnabled, String summary, long processedRecords) {
		try {
			//get settings.
			MailServerSettings mss = new MailServerSettings();
			// mss is handed to WSM.getCachedConfiguration under the mail server settings name
			// before any of its values are read.
			WSM.getCachedConfiguration(MailServerSettings.EMAIL_SERVER_SETTINGS_NAME, mss);
			
			String protocol = mss.getSendProtocol();
			String from = mss.getUser();
			String pswd = mss.getPassword();
			
			mss.checkSender();
			
			if (logger.isDebugEnabled()) {
				// Authentication is reported only when both user and password are non-null; the
				// same test picks the connect call below.
				logger.debug("Initializing session and transport for protocol " + protocol + (from != null && pswd != null ? " as user "+from+"." : " without authentication."));
			}
		     
			// The session is built from the settings' properties; the configured protocol is
			// chosen later, when the transport is created.
			Session session = Session.getInstance(mss.getContents());
			session.setDebug(false);
			
			String mailFrom = props.getProperty(prefix + ".mail.from", "Import@mail.example");
			String mailTo = props.getProperty(prefix + ".mail.to", "Import@mail.example");
			String bdy = props.getProperty(prefix + ".mail.body", "Import_summary attached.");
				Message message = new MimeMessage(session);
			    message.setFrom(new InternetAddress(mailFrom));
			    // With strict set to false, InternetAddress.parse accepts a comma-separated list,
			    // so mail.to may name several recipients.
			    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailTo, false));
			    String sub = getMailSubject(hasErrors, prefix);
			    message.setSubject(sub);
			    MimeBodyPart messageBodyPart = new MimeBodyPart();
				
			    // With no records, no file is attached. The summary becomes the body and is
			    // appended to the subject, e.g. "Import successfully executed. - <summary>".
			    if (processedRecords == 0) {
			    	// The summary replaces the configured body text.
			    	messageBodyPart.setText(summary);
			    	Multipart multipart = new MimeMultipart();
			    	multipart.addBodyPart(messageBodyPart);
			    	message.setContent(multipart );
			    	message.setSubject(message.getSubject() + " - " + summary);
			    	
			    } else {
			    	messageBodyPart.setText(bdy);
			    	// Part two is attachment
			    	FileDataSource source = new FileDataSource(targetFile);
			    	MimeBodyPart attachment = new MimeBodyPart();
			    	attachment.setDataHandler(new DataHandler(source));
			    	// The attachment is named after the file's last path element, not its full
			    	// path.
			    	attachment.setFileName(source.getName());			
			    	Multipart multipart = new MimeMultipart();
			    	multipart.addBodyPart(messageBodyPart);
			    	multipart.addBodyPart(attachment);
			    	message.setContent(multipart );
			    }

			    message.setSentDate(new Date());
		    	
		    	
		    	// skip empty reports unless blank mails are enabled
			    if (processedRecords == 0 && ! blankMailEnabled) {
			    	// The message is built in full before this check; only the sending depends on
			    	// blankMailEnabled.
			    	logger.info("processedRecords = 0 and blankMailEnable parameter set to false: don't send the mail!");
			    } else {
					//Create a transport.
					Transport transport = session.getTransport(protocol);
					
					//Send the message.
					if (from != null && pswd != null) {
						transport.connect(from,pswd);
					} else {
						transport.connect();
					}
				
					logger.debug("Session and transport estabilished");
	
					try {
						// saveChanges updates the headers from the content before sending; close
						// runs in finally so the transport is released even when sending fails.
						message.saveChanges();
						transport.sendMessage(message, message.getAllRecipients());
					} finally {
						transport.close();
					}
			    
					logger.debug("Message sent.");
			    }
		} catch(Exception e) {
			// Failures while loading settings, building or sending end here; the caller gets no
			// signal.
			logger.error("Impossible to send the email", e);
		}
	}
}
