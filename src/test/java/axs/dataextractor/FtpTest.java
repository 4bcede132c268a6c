package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FtpTest extends ExtractorTestBase {
	/**
	 * Pear's note is NULL in the example data, so its last field is empty.
	 */
	private static final List CSV = Arrays.asList("NAME;CREATED;ACTIVE;NOTE", "Apple;20260131000000;true;red",
		"Pear;20260228000000;false;", "Plum;20260315000000;true;ripe");

	private File remote;
	private FtpServer ftp;
	private SshServer ssh;

	@Before
	public void remote() {
		remote = file("remote");
		// The target folder must exist in advance because targetdir=out is resolved under the
		// user's home, which is remote.
		new File(remote, "out").mkdirs();
	}

	@After
	public void stop() throws Exception {
		if (ftp != null) {
			ftp.stop();
		}
		if (ssh != null) {
			ssh.stop();
		}
		// The FTPS test sets the trust store for the whole JVM, so it is cleared to keep it out of
		// later tests.
		System.clearProperty("javax.net.ssl.trustStore");
	}

	/**
	 * The 5000 ms connect timeout keeps a failed connection from hanging the test.
	 */
	private String send(int port, String password) {
		return base + "connection.csv.ftp.enabled=true\nconnection.csv.ftp.host=127.0.0.1\nconnection.csv.ftp.port=" + port
			+ "\nconnection.csv.ftp.username=joe\nconnection.csv.ftp.password=" + password
			+ "\nconnection.csv.ftp.targetdir=out\nconnection.csv.ftp.connection.timeout=5000\n";
	}

	private int startFtp(String keyStore) throws Exception {
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, and the port actually bound is read from the
		// listener after start.
		listener.setPort(0);
		if (keyStore != null) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(new File(keyStore));
			// The password must match the -storepass given to keytool in the FTPS test.
			ssl.setKeystorePassword("secret");
			listener.setSslConfiguration(ssl.createSslConfiguration());
		}
		server.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("joe");
		user.setPassword("pw");
		user.setHomeDirectory(remote.getPath());
		// Without WritePermission the server refuses the store command and the upload fails.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		server.getUserManager().save(user);
		ftp = server.createServer();
		ftp.start();
		return server.getListener("default").getPort();
	}

	private void assertUploaded(String log) throws Exception {
		assertTrue(log, log.contains("-- Execution successful --"));
		assertEquals(CSV, Files.readAllLines(new File(remote, "out/items.csv").toPath()));
		// The local items.csv must be gone once the upload succeeds.
		assertFalse(file("items.csv").exists());
	}

	@Test
	public void uploadsByFtp() throws Exception {
		assertUploaded(run(send(startFtp(null), "pw")));
	}

	@Test
	public void uploadsByFtpsAndMovesToStoreDir() throws Exception {
		String keyStore = file("ftps.p12").getPath();
		// keytool from the running JDK creates a self-signed RSA key. The same store is used as
		// the server's keystore and as the client's trust store, so the client accepts the
		// certificate.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore, "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		file("sent").mkdir();
		// With storedir set, the sent file is also expected in dir/sent, while assertUploaded
		// checks it is gone from dir.
		assertUploaded(run(send(startFtp(keyStore), "pw") + "connection.csv.ftp.ftps.enable=true\nconnection.csv.ftp.storedir="
			+ dir + "/sent\n"));
		assertEquals(CSV, lines("sent/items.csv"));
	}

	@Test
	public void uploadsBySftp() throws Exception {
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		// The host key is generated into host.key the first time it is needed.
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(file("host.key").toPath()));
		ssh.setPasswordAuthenticator((user, password, session) -> "joe".equals(user) && "pw".equals(password));
		ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system roots each session at remote, so out resolves to remote/out, as
		// it does for FTP.
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		ssh.start();
		assertUploaded(run(send(ssh.getPort(), "pw") + "connection.csv.ftp.sftp.enable=true\n"));
	}

	@Test
	public void wrongPasswordKeepsTheFile() throws Exception {
		String log = run(send(startFtp(null), "wrong"));
		// A failed send is only logged, and the run still reports success.
		assertTrue(log, log.contains("Impossible to send file over FTP") && log.contains("-- Execution successful --"));
		assertEquals(CSV, lines("items.csv"));
	}
}
