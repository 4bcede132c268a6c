/*
 * Tests that run the export with mail reporting against a GreenMail SMTP server on a free local
 * port. The host and port are written to *EMAIL_SERVER_SETTINGS.properties in wsm.home, the file
 * WSM.getCachedConfiguration reads for that name. The tests check the mail with its attachment,
 * the blank mail sent when no row is read, and the size limit that stops a mail.
 */
package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest extends ExtractorTestBase {
	private GreenMail smtp;
	private String mail;

	@Before
	public void startSmtp() throws Exception {
		// Opening and closing a socket on port 0 finds a free port, though another process could
		// take it before GreenMail binds to it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Files.write(file("*EMAIL_SERVER_SETTINGS.properties").toPath(),
			("mail.smtp.host=127.0.0.1\nmail.smtp.port=" + port + "\n").getBytes(StandardCharsets.ISO_8859_1));
		mail = base + "connection.csv.report.mail=true\nconnection.csv.report.mail.from=extractor@test.local\n"
			+ "connection.csv.report.mail.to=ann@test.local, bob@test.local\n"
			+ "connection.csv.report.mail.subject.noErrors=Items\nconnection.csv.report.mail.body=See the file.\n";
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	@Test
	public void mailsTheFile() throws Exception {
		assertTrue(run(mail).contains("-- Execution successful --"));
		MimeMessage[] received = smtp.getReceivedMessages();
		// GreenMail keeps one copy for each recipient, so two messages are expected for the two
		// addresses.
		assertEquals(2, received.length);
		MimeMessage m = received[0];
		assertEquals("extractor@test.local", m.getFrom()[0].toString());
		// Both addresses are in one To header, so a single mail was sent to both of them.
		assertEquals("ann@test.local, bob@test.local", m.getHeader("To", ","));
		assertEquals("Items", m.getSubject());
		Multipart parts = (Multipart) m.getContent();
		assertEquals("See the file.", parts.getBodyPart(0).getContent());
		Part attachment = parts.getBodyPart(1);
		assertEquals("items.csv", attachment.getFileName());
		// The attachment must match the items.csv left on disk, byte for byte once decoded as
		// UTF-8.
		assertEquals(new String(Files.readAllBytes(file("items.csv").toPath()), StandardCharsets.UTF_8),
			IOUtils.toString(attachment.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void mailsBlankMailWhenNoRowIsRead() throws Exception {
		// ID < 0 selects no row. The expected subject is the normal subject, " - ", then the blank
		// body.
		String noRows = mail + "op.read.query=SELECT NAME FROM ITEMS WHERE ID < 0\nconnection.csv.report.mail.blankMail.body=Nothing today\n";
		run(noRows);
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Items - Nothing today", m.getSubject());
		Multipart parts = (Multipart) m.getContent();
		// The mail has a single part, so no file was attached.
		assertEquals(1, parts.getCount());
		assertEquals("Nothing today", parts.getBodyPart(0).getContent());

		run(noRows + "connection.csv.report.mail.blankMail.enable=false\n");
		// The count stays at the two messages from the first run, so disabling blankMail sends
		// nothing.
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	public void fileOverLimitIsNotMailed() throws Exception {
		String log = run(mail + "connection.csv.report.mail.limit=0\n");
		// With a limit of 0, any file with content exceeds it. This is logged but does not fail
		// the run.
		assertTrue(log, log.contains("exceeded the limit of:0") && log.contains("-- Execution successful --"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
