// Stand-in for the maker's utility library (axs.util.ftp), which is not published: SFTP over JSch.
package axs.util.ftp;

import java.io.File;

import org.apache.log4j.Logger;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class JschSftpWrapper implements IFtpClient {
	private Logger logger;
	private String knownHostsFile;
	private String privateKeyFile;
	private String privateKeyPassphrase;
	private int port = 22;
	private int timeout = 0;
	private ChannelSftp channel;
	private int replyCode = 0;
	private String replyString = "";

	public JschSftpWrapper(Logger logger, String knownHostsFile, String privateKeyFile, String privateKeyPassphrase) {
		this.logger = logger;
		this.knownHostsFile = knownHostsFile;
		this.privateKeyFile = privateKeyFile;
		this.privateKeyPassphrase = privateKeyPassphrase;
	}

	/**
	 * The host key is checked against the known-hosts file when one is given. The private key is
	 * offered when its file exists, then the password.
	 */
	public void connectAndLogin(String host, String user, String password) throws Exception {
		JSch jsch = new JSch();
		if (knownHostsFile != null) {
			jsch.setKnownHosts(knownHostsFile);
		}
		if (privateKeyFile != null && new File(privateKeyFile).exists()) {
			jsch.addIdentity(privateKeyFile, privateKeyPassphrase);
		}
		Session session = jsch.getSession(user, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", knownHostsFile != null ? "yes" : "no");
		session.setDaemonThread(true);
		session.connect(timeout);
		channel = (ChannelSftp) session.openChannel("sftp");
		channel.connect(timeout);
		logger.debug("SFTP session open to " + host + ":" + port);
	}

	public void setDefaultPort(int port) {
		this.port = port;
	}

	public void setConnectTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPassiveMode(boolean passive) {
		logger.debug("SFTP has no passive mode; ignored.");
	}

	public boolean changeWorkingDirectory(String dir) {
		try {
			channel.cd(dir);
			return true;
		} catch (SftpException e) {
			return failed(e);
		}
	}

	public void ascii() {
		logger.debug("SFTP transfers every file as binary.");
	}

	public void binary() {
		logger.debug("SFTP transfers every file as binary.");
	}

	public boolean uploadFile(String localPath, String remoteName) {
		try {
			channel.put(localPath, remoteName);
			return true;
		} catch (SftpException e) {
			return failed(e);
		}
	}

	private boolean failed(SftpException e) {
		replyCode = e.id;
		replyString = e.getMessage();
		return false;
	}

	public int getReplyCode() {
		return replyCode;
	}

	public String getReplyString() {
		return replyString;
	}
}
