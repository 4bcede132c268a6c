/*
 * Tests that run the extractor end to end through the base class, most of them by adding
 * properties to the base export configuration. Each test checks the run's log for the final status
 * line and then checks the CSV left in the temporary wsm.home. Between them they cover operation
 * sequences with several groups, a group that only writes, a run started with no bean,
 * configuration errors, a rerun after a failed run, timestamp variables, and paging with repeat.
 */
package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class DataExtractorTest extends ExtractorTestBase {

	@Test
	public void copiesIntoTableThenWritesItInLaterGroup() throws Exception {
		sql("CREATE TABLE COPY (NAME VARCHAR(40), CREATED DATE, ACTIVE BOOLEAN, FLAG BOOLEAN)");
		// The copy group reads ITEMS and inserts each row into COPY, where numToBool turns FLAG
		// into a boolean. Apple comes first by ID and its FLAG of ID - 1 is 0, so it becomes
		// false, while Pear and Plum get nonzero values and become true. The export group then
		// reads COPY through its own op.read.query, and boolToNum on ACTIVE writes numbers in
		// place of booleans.
		String log = run(base + "operation.sequence=copy,export\n"
			+ "group.copy.read=source\ngroup.copy.write=insert\n"
			+ "op.source.connection=db\nop.source.query=SELECT NAME, CREATED, ACTIVE, ID - 1 AS FLAG FROM ITEMS ORDER BY ID\n"
			+ "op.insert.connection=table\nconnection.table.jdbcUrl=wsm\nop.insert.numToBool=FLAG\n"
			+ "op.insert.update=INSERT INTO COPY VALUES (${NAME}, ${CREATED}, ${ACTIVE}, ${flag})\n"
			+ "op.read.query=SELECT NAME, CREATED, ACTIVE, FLAG FROM COPY ORDER BY NAME\nop.write.boolToNum=ACTIVE\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		// The rows are ordered by NAME. ACTIVE is written as 1 or 0 because of boolToNum, and FLAG
		// keeps the false or true values inserted by the copy group.
		assertEquals(Arrays.asList("NAME;CREATED;ACTIVE;FLAG", "Apple;20260131000000;1;false", "Pear;20260228000000;0;true",
			"Plum;20260315000000;1;true"), lines("items.csv"));
	}

	@Test
	public void groupWithoutReaderRunsItsUpdateOnce() throws Exception {
		// The purge group has a writer but no reader, so its DELETE runs once. The cut is
		// 2026/03/01, so it removes every item created before March and only Plum (2026-03-15) is
		// left for the export group that follows.
		String log = run(base + "operation.sequence=purge,export\ngroup.purge.write=delete\n"
			+ "op.delete.connection=table\nconnection.table.jdbcUrl=wsm\ntimestamp.cut.start=2026/03/01\n"
			+ "op.delete.update=DELETE FROM ITEMS WHERE CREATED < ${timestamp-cut}\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		assertEquals(Arrays.asList("NAME;CREATED;ACTIVE;NOTE", "Plum;20260315000000;true;ripe"), lines("items.csv"));
	}

	@Test
	public void withoutBeanRunsWsmConfiguration() throws Exception {
		// Stores the base configuration as the file where WSM.getConfigurationBean looks for the
		// name *DATA_EXTRACTOR, encoded in ISO-8859-1, the charset it decodes with. The launch
		// with a null bean is expected to run from that file.
		Files.write(file("*DATA_EXTRACTOR.properties").toPath(), base.getBytes(StandardCharsets.ISO_8859_1));
		new DataExtractor(null).launch();
		assertTrue(log(), log().contains("-- Execution successful --"));
		// Four lines are the header plus the three items.
		assertEquals(4, lines("items.csv").size());
	}

	@Test
	public void configurationErrorsStopBeforeWriting() throws Exception {
		// The group bad follows export, so an empty items.csv proves the run stopped during
		// validation, before any group wrote.
		String second = "operation.sequence=export,bad\ngroup.bad.write=bad\n";
		// Each case gives the properties added to base and a fragment the log must contain.
		String[][] cases = {
			{ "timestamp.t.start=yesterday\n", "value yesterday does not match any expected pattern: yyyy/MM/dd HH.mm.ss, yyyy/MM/dd" },
			{ "operation.sequence=export,bad\n", "Required property group.bad.write is missing or blank." },
			{ second + "op.bad.connection=x\nconnection.x.jdbcUrl=wsm\nconnection.x.path.prefix=" + dir + "/x.txt\n", "must not specify both" },
			{ second + "op.bad.connection=x\n", "must specify either a file or a jdbc link" },
			{ second + "op.bad.connection=x\nconnection.x.path.prefix=" + dir + "/x.txt\n", "must enable at least one output operation" } };
		for (int i = 0; i < cases.length; i++) {
			String log = run(base + cases[i][0]);
			assertTrue(log, log.contains("-- Initialization failed!!! --") && log.contains(cases[i][1]));
			// File.length is 0 for a file that does not exist too, so this passes whether
			// items.csv was never created or was left empty.
			assertEquals(cases[i][1], 0, file("items.csv").length());
		}
	}

	@Test
	public void failedRunClosesItsFileBeforeTheNextRun() throws Exception {
		// VARCHAR(4) is too short for names such as Apple (five characters), so the insert fails
		// during the export group.
		sql("CREATE TABLE SHORT (NAME VARCHAR(4))");
		String log = run(base + "group.export.write=write,insert\nop.insert.connection=table\nconnection.table.jdbcUrl=wsm\n"
			+ "op.insert.update=INSERT INTO SHORT VALUES (${NAME})\n");
		assertTrue(log, log.contains("-- Execution failed!!! --"));
		// The plain rerun must rewrite items.csv fully, with the header and three rows, after the
		// failed run.
		run(base);
		assertEquals(4, lines("items.csv").size());
	}

	@Test
	public void timestampsAreBoundAndNameTheFile() throws Exception {
		// Trace of a: 2026/05/31 10.20.30 minus one month is 2026-04-30, and minus one more day is
		// 2026-04-29 10:20:30. The same timestamp a names the file items20260429.csv. Trace of b:
		// minus one year gives 2025-05-31 00:00:00. The values m and d depend on today's date, so
		// they are computed below.
		String log = run(base + "timestamp.a.start=2026/05/31 10.20.30\ntimestamp.a.subtract.months=1\ntimestamp.a.subtract.days=1\n"
			+ "timestamp.b.start=2026/05/31\ntimestamp.b.subtract.years=1\ntimestamp.m.start=Start_Of_Month\ntimestamp.d.start=midnight\n"
			+ "op.read.query=SELECT CAST(${timestamp-a} AS TIMESTAMP) A, CAST(${timestamp-b} AS TIMESTAMP) B, "
			+ "CAST(${timestamp-m} AS TIMESTAMP) M, CAST(${timestamp-d} AS TIMESTAMP) D\n"
			+ "connection.csv.path.timestamp=a\nconnection.csv.dateFormat=yyyy-MM-dd HH:mm:ss\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		// Builds the expected midnight of today and the first day of this month from the local
		// clock. The milliseconds are left unset, but the pattern does not print them.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String midnight = f.format(c.getTime());
		c.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals("2026-04-29 10:20:30;2025-05-31 00:00:00;" + f.format(c.getTime()) + ";" + midnight,
			lines("items20260429.csv").get(1));
	}

	@Test
	public void pagesWithRepeatAndAppendsHeaderOnce() throws Exception {
		// With repeat, the group reads again with OFFSET set to the records processed so far.
		// Pages of two give Apple and Pear, then Plum, then no rows, which ends the loop. With
		// append and headerOnlyOnce, the second run adds rows to the existing file without a
		// second header.
		String config = base + "group.export.repeat=true\nop.write.headerOnlyOnce=true\nconnection.csv.append=true\n"
			+ "op.read.query=SELECT NAME FROM ITEMS ORDER BY ID LIMIT 2 OFFSET ${processed-records}\n";
		run(config);
		String log = run(config);
		// The count of 3 is for the second run alone, which shows the processed count starts again
		// at zero on each run.
		assertTrue(log, log.contains("> total processed records: 3"));
		assertEquals(Arrays.asList("NAME", "Apple", "Pear", "Plum", "Apple", "Pear", "Plum"), lines("items.csv"));
	}
}
