// Stand-in for the maker's utility library (axs.util.ftp), which is not published: FTP over commons-net's FTPClient.
package axs.util.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class JakartaFtpWrapper implements IFtpClient {
	protected FTPClient client;

	public JakartaFtpWrapper() {
		this(new FTPClient());
	}

	protected JakartaFtpWrapper(FTPClient client) {
		this.client = client;
	}

	public void connectAndLogin(String host, String user, String password) throws Exception {
		client.connect(host);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login to " + host + " refused: " + reply);
		}
	}

	public void setDefaultPort(int port) {
		client.setDefaultPort(port);
	}

	public void setConnectTimeout(int timeout) {
		client.setConnectTimeout(timeout);
	}

	public void setPassiveMode(boolean passive) {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	public boolean changeWorkingDirectory(String dir) throws Exception {
		return client.changeWorkingDirectory(dir);
	}

	public void ascii() throws Exception {
		client.setFileType(FTP.ASCII_FILE_TYPE);
	}

	public void binary() throws Exception {
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public boolean uploadFile(String localPath, String remoteName) throws Exception {
		InputStream in = new FileInputStream(localPath);
		try {
			return client.storeFile(remoteName, in);
		} finally {
			in.close();
		}
	}

	public int getReplyCode() {
		return client.getReplyCode();
	}

	public String getReplyString() {
		return client.getReplyString();
	}
}
