// Stand-in for the maker's utility library (axs.util.ftp), which is not published: FTPS over commons-net's FTPSClient.
package axs.util.ftp;

import org.apache.commons.net.ftp.FTPSClient;

public class JakartaFtpsWrapper extends JakartaFtpWrapper {

	/**
	 * @param implicit TLS from the first byte, else explicit (AUTH TLS)
	 */
	public JakartaFtpsWrapper(boolean implicit) {
		super(new FTPSClient(implicit));
	}

	/** After the login the data channel is protected too. */
	public void connectAndLogin(String host, String user, String password) throws Exception {
		super.connectAndLogin(host, user, password);
		((FTPSClient) client).execPBSZ(0);
		((FTPSClient) client).execPROT("P");
	}
}
