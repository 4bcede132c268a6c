package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScheduledDataExtractorTest extends ExtractorTestBase {

	@Test
	public void exportsRowsToCsv() throws Exception {
		String log = run(base + "connection.csv.separator=|\nconnection.csv.dateFormat=dd.MM.yyyy\n"
			+ "connection.csv.boolean.true=Y\nconnection.csv.boolean.false=N\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		assertEquals(Arrays.asList("NAME|CREATED|ACTIVE|NOTE", "Apple|31.01.2026|Y|red", "Pear|28.02.2026|N|",
			"Plum|15.03.2026|Y|ripe"), lines("items.csv"));
	}

	@Test
	public void refusesAnotherTag() throws Exception {
		String log = run("REPORT_MAKER", base);
		assertTrue(log, log.contains("wrong configuration selected [current tag=REPORT_MAKER"));
		assertFalse(file("items.csv").exists());
	}
}
