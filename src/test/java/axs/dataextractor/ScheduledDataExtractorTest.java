/*
 * Checks the CSV formatting options and that a bean with another tag is refused.
 */
package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ScheduledDataExtractorTest extends ExtractorTestBase {

	@Test
	public void exportsRowsToCsv() throws Exception {
		// The è is outside ASCII, so the expected bytes show that the charset option was applied.
		sql("UPDATE ITEMS SET NOTE = 'crème' WHERE ID = 1");
		String log = run(base + "connection.csv.separator=|\nconnection.csv.dateFormat=dd.MM.yyyy\nconnection.csv.endline=LF\n"
			+ "connection.csv.charset=ISO-8859-1\nconnection.csv.boolean.true=Y\nconnection.csv.boolean.false=N\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		// Lines end with a bare LF, booleans are written as Y and N, dates use dd.MM.yyyy, and
		// Pear's NULL note is empty.
		assertEquals("NAME|CREATED|ACTIVE|NOTE\nApple|31.01.2026|Y|crème\nPear|28.02.2026|N|\nPlum|15.03.2026|Y|ripe\n",
			new String(Files.readAllBytes(file("items.csv").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void refusesAnotherTag() throws Exception {
		String log = run("REPORT_MAKER", base);
		assertTrue(log, log.contains("wrong configuration selected [current tag=REPORT_MAKER"));
		// No file means the tag check stops the run before any export.
		assertFalse(file("items.csv").exists());
	}
}
