// Stand-in for the maker's utility library (axs.util.ftp), which is not published: the client FtpSender sends through.
package axs.util.ftp;

public interface IFtpClient {

	public void connectAndLogin(String host, String user, String password) throws Exception;

	public void setDefaultPort(int port);

	public void setConnectTimeout(int timeout);

	public void setPassiveMode(boolean passive);

	public boolean changeWorkingDirectory(String dir) throws Exception;

	public void ascii() throws Exception;

	public void binary() throws Exception;

	public boolean uploadFile(String localPath, String remoteName) throws Exception;

	public int getReplyCode();

	public String getReplyString();
}
