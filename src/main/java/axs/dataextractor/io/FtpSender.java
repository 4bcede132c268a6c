/*
 * Uploads a finished extract file to an FTP server configured under <operation>.ftp.* properties,
 * then moves the local file to a store directory or deletes it. sendFtp creates a sender, hands it
 * the logger and properties, and runs performSendFtp, which checks host and credentials, applies
 * an optional port and timeout, connects and logs in, sets passive mode, changes to the target
 * directory, picks ASCII or binary, uploads, then archives or deletes the local file. Exceptions
 * are logged, not passed to the caller.
 */
package axs.dataextractor.io;

import axs.dataextractor.util.PropertiesWrapper;
import axs.util.ftp.IFtpClient;

import java.io.File;

import org.apache.log4j.Logger;

class FtpSender {

	Logger logger = null;
	PropertiesWrapper props = null;

	/**
	 * The operation name is the property prefix, so settings come from keys like
	 * <operation>.ftp.host.
	 */
	public static void sendFtp(IFtpClient client, String targetFileName, boolean hasErrors, Logger logger, PropertiesWrapper props, String operation) {
		try {
			logger.debug("Sending FTP...");
			FtpSender sender = new FtpSender();
			sender.init(logger, props);
			sender.performSendFtp(client, targetFileName, hasErrors, operation);
		} catch(Exception e) {
			logger.error("ERROR while sending the extracted file.", e);
		}
	}

	private boolean init(Logger logger, PropertiesWrapper props) {
		this.logger = logger;
		this.logger.debug("Init Logger");
		this.props = props;
		return false;
	}

	private void performSendFtp(IFtpClient client, String targetFilePath, boolean hasErrors, String prefix) {
		try {
			// don't send ftp if not configured
			String ftphost = props.getProperty(prefix + ".ftp.host");
			// A missing host, username or password stops the transfer before any connection; like
			// every failure here it is caught at the end of this method and only logged.
			if (null == ftphost || ftphost.trim().equals("")) {
				throw new Exception("ftp.host not configured: get ftp.host = " + ftphost + ".");
			}

			String username = props.getProperty(prefix + ".ftp.username");
			String password = props.getProperty(prefix + ".ftp.password");
			// Only null is rejected; an empty username or password goes on to the login.
			if (null == username)
				throw new Exception("Username required.");
			
			if (null == password)
				throw new Exception("password required.");
			
			// Port and timeout are set before connectAndLogin. A value that cannot be parsed logs a
			// warning and keeps the default.
			String ftpPort = props.getProperty(prefix + ".ftp.port", null);
			if (null != ftpPort && ! ftpPort.trim().equals("")) {
				try {
					// E.g. "2121" sets port 2121, while "abc" throws NumberFormatException, which
					// is logged as a warning and the client's default port stays.
					client.setDefaultPort(Integer.parseInt(ftpPort));
					logger.info("FTP port changed from default to " + ftpPort);
				} catch (Exception e) {
					logger.warn("FTP port cannot be configured, wrong value " + ftpPort + ". Using default.");
				}
			}
			
			String timeout = props.getProperty(prefix + ".ftp.connection.timeout", null);
			if (null != timeout && timeout.trim().length() > 0) {
				try {
					client.setConnectTimeout(Integer.parseInt(timeout));
				} catch (Exception e) {
					logger.warn("FTP connection timeout cannot be configured, wrong value " + timeout + ". Using default.");
				}
			}

			// login to ftp server
			try {
				client.connectAndLogin(ftphost, username, password);
			} catch (Exception ce) {
				// The original connect error is replaced by a message naming only the host.
				throw new Exception("Impossible to connect to host " + ftphost);
			}

			// set passive mode as desired (default true)
			client.setPassiveMode(props.getBoolean(prefix + ".ftp.passivemode", true));

			// change remote directory
			String targetdir = props.getProperty(prefix + ".ftp.targetdir");
			// A refused directory aborts before any upload, leaving the local file untouched.
			if (! client.changeWorkingDirectory(targetdir)) {
				logger.error("FTP transfer: impossible to change wording directory to " + targetdir + " on the FTP server.");
				throw new Exception("Impossible to change working dir on FTP");
			}
			
			// Configure transfer mode: binary or ascii:
			String fileType = props.getProperty(prefix + ".ftp.mode");
			// Only "a" or "A" selects ASCII; any other value, including none, means binary.
			if ("a".equals(fileType) || "A".equals(fileType)) {
				client.ascii();
			} else { // binary by default
				client.binary();
			}
			

			logger.info("starting upload to FTP...");
			// upload the file to the ftp
			File fileToSend = new File(targetFilePath);
			String remoteFileName = fileToSend.getName();
			String localFile = fileToSend.getAbsolutePath();
			// A failed upload skips the move or delete below, so the local file stays where it is.
			if (! client.uploadFile(localFile, remoteFileName)) {
				logger.error("FTP file transfer failed.");
				throw new Exception("FTP file transfer failed. FTP reply code: "+client.getReplyCode()+", FTP reply string: " + client.getReplyString());
			}
			logger.debug("Local file " + localFile + " successfully transferred to FTP location. " + remoteFileName);

			// move after FTP-ing to FTP storedir, or...
			String ftpStored = props.getProperty(prefix + ".ftp.storedir");
			File fileToMove = new File(targetFilePath);
			if (ftpStored != null && !ftpStored.equals("")) {
				
				// The file keeps its name in the store directory; a failed rename is only logged,
				// leaving the file in place.
				File movedFile = new File(ftpStored, remoteFileName);
				if(fileToMove.renameTo(movedFile)) {
					logger.info("File " + fileToMove.getAbsolutePath() + " successfully moved to " + movedFile.getAbsolutePath());
				} else {
					logger.error("Impossible to move file from " + fileToMove.getAbsolutePath() + " to " + movedFile.getAbsolutePath());
				}
				
			} else {
				// ... delete it from local filesystem.
				if (fileToMove.delete()) {
					logger.info("File " + fileToMove.getAbsolutePath() + " successfully deleted.");
				} else {
					logger.info("File " + fileToMove.getAbsolutePath() + " - deletion failed.");
				}
			}
		} catch(Exception e) {
			// Any step's failure ends the remaining steps and is logged as fatal instead of being
			// thrown.
			logger.fatal("Impossible to send file over FTP", e);
		}
	}
}
