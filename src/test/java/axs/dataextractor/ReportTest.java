/*
 * Tests that build Jasper reports from the exported CSV. Each test copies the example layout into
 * wsm.home/layouts, then selects a source and an output type. The output is written beside the
 * data file with the type added, such as items.csv.pdf, and the test reads it back with a PDF text
 * extractor or with POI. The tests also cover compiled and zipped layouts, deleting the outputs,
 * and failing on a missing layout.
 */
package axs.dataextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ReportTest extends ExtractorTestBase {
	private String report;

	@Before
	public void layouts() throws Exception {
		file("layouts").mkdir();
		Files.copy(Paths.get("examples/layouts/example.jrxml"), file("layouts/example.jrxml").toPath());
		report = base + "connection.csv.report.dateFormat=yyyy\nconnection.csv.report.source=example.jrxml\n";
	}

	private String pdfText(String source) throws Exception {
		// This source line comes after the one in report, and Properties.load keeps the last value
		// of a repeated key, so this one wins.
		String log = run(report + "connection.csv.report.file.type=pdf\nconnection.csv.report.source=" + source + "\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		PdfReader pdf = new PdfReader(file("items.csv.pdf").getPath());
		String text = new PdfTextExtractor(pdf).getTextFromPage(1);
		pdf.close();
		return text;
	}

	@Test
	public void makesPdf() throws Exception {
		String text = pdfText("example.jrxml");
		// "Test title" is the bean description set in run(), so the layout receives it.
		assertTrue(text, text.contains("Test title") && text.contains("Apple") && text.contains("20260228000000")
			&& text.contains("ripe"));
	}

	@Test
	public void makesXls() throws Exception {
		String log = run(report + "connection.csv.report.file.type=xls\n");
		assertTrue(log, log.contains("-- Execution successful --"));
		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file("items.csv.xls")));
		String text = new ExcelExtractor(book).getText();
		assertTrue(text, text.contains("Test title") && text.contains("Pear") && text.contains("Plum"));
	}

	@Test
	public void compiledAndZippedLayoutsGiveTheSameReport() throws Exception {
		String expected = pdfText("example.jrxml");
		// The compiled layout is written into the same layouts folder, so it can be chosen as a
		// source there.
		JasperCompileManager.compileReportToFile(file("layouts/example.jrxml").getPath(), file("layouts/example.jasper").getPath());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("layouts/example.zip")));
		// The zip holds a directory entry and then example.jasper at its root. putNextEntry closes
		// the entry before it.
		zip.putNextEntry(new ZipEntry("layouts/"));
		zip.putNextEntry(new ZipEntry("example.jasper"));
		zip.write(Files.readAllBytes(file("layouts/example.jasper").toPath()));
		zip.close();
		// The .jrxml, .jasper and .zip sources must all give the same first-page text.
		assertEquals(expected, pdfText("example.jasper"));
		assertEquals(expected, pdfText("example.zip"));
	}

	@Test
	public void deletesFileAndReport() throws Exception {
		String log = run(report + "connection.csv.report.file.type=pdf\nconnection.csv.delete.file=true\nconnection.csv.delete.report=true\n");
		assertTrue(log, log.contains("Delete file succeeded") && log.contains("-- Execution successful --"));
		// new File(dir, "") resolves to dir itself. No file starting with items may remain, which
		// covers both the CSV and the PDF.
		assertEquals(0, file("").list((d, name) -> name.startsWith("items")).length);
	}

	@Test
	public void missingLayoutFailsTheRun() throws Exception {
		String log = run(report + "connection.csv.report.file.type=pdf\nconnection.csv.report.source=none.jrxml\n");
		// A missing layout fails the whole run, unlike the FTP and mail problems, which are only
		// logged.
		assertTrue(log, log.contains("-- Execution failed!!! --") && log.contains("There isn't report layout"));
	}
}
