package axs.dataextractor;

import axs.util.ByteStore;
import axs.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;

/**
 * From configuration blob extract JasperReports report layout. 
 *
 */
public class ExtractReportFromBlob {

	private Logger logger = Logger.getLogger(getClass());
	private byte[] blob;
	
	/**
	 * Construction just sets the blob. 
	 * Use {@link #launch launch()} method to actually extract the report.
	 * 
	 * @param blob containing compiled report layout(s) for JasperReports
	 */
	public ExtractReportFromBlob(byte[] blob) {
		this.blob = blob;
	}
	
	/**
	 * Blob passed when constructing the object is "exploded" and the report is created.
	 * 
	 * The blob starts with the length of the layout name and the name itself, followed by the content.
	 * If the name denotes a .ZIP, it is decompressed and all the contained entries 
	 * are read in; the last one read is returned.
	 * 
	 * @return JasperReports object with the report layout loaded from blob
	 * @throws Exception in case of any problem during stream decompression, or report translation/compilation
	 */
	public JasperReport launch() throws Exception {
		InputStream is = null;
		ZipWrapperInputStream zis = null;
		JasperReport report = null;
		try {
			// Blob layout is an int name length, then the name, then the layout bytes up to the
			// end.
			ByteStore store = new ByteStore(blob);
			int nameLength = store.getInt();
			String reportName = store.getString(nameLength);
			is = new ByteArrayInputStream(store.array(), store.getPosition(), store.available());
			// The name's extension picks the path: "zip" is a bundle of layouts, otherwise a
			// single layout.
			if ("zip".equalsIgnoreCase(StringUtils.getFileExtension(reportName))) {
				zis = new ZipWrapperInputStream(is);
				report = extractReportBundle(zis);
			} else {
				report = extractSingleReport(is, reportName);
			}
		} finally { 
			// Closing the zip stream also closes the underlying stream, so only one of them is
			// closed. Close errors are swallowed so they neither replace the result nor mask an
			// earlier exception.
			if (zis != null) {
				try {
					zis.closeWholeStream();
				} catch (Exception e) {
				}
			} else if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return report;
	}
	
	/**
	 * Extracts one report from a stream. The stream may be a blob or from a ZIP in a blob.
	 * 
	 * @param is InputStream
	 * @param name of the report
	 * @return loaded/compiled report layout
	 * @throws Exception 
	 */
	private JasperReport extractSingleReport(InputStream is, String name) throws Exception {
		JasperReport report;
		// Only .jasper (a serialized layout) and .jrxml (XML, compiled here) are accepted, and the
		// extension is matched ignoring case. Any other extension throws.
		String ext = StringUtils.getFileExtension(name);
		if ("jasper".equalsIgnoreCase(ext)) {
			report = (JasperReport)JRLoader.loadObject(is);
			logger.info("Report layout loaded: " + name);
		} else if ("jrxml".equalsIgnoreCase(ext)) {
			report = JasperCompileManager.compileReport(JRXmlLoader.load(is));
			logger.info("Report layout compiled from XML: " + name);
		} else {
			throw new IllegalArgumentException("Invalid layout name " + name);
		}
		return report;
	}
	
	/**
	 * Extracts all the entries from a ZIP contained within blob.
	 * 
	 * @param zis
	 * @return the report layout of the last non-directory entry
	 * @throws Exception 
	 */
	private JasperReport extractReportBundle(ZipWrapperInputStream zis ) throws Exception {
		JasperReport report = null;
		ZipEntry ze = null;
		// Every file entry must be .jasper or .jrxml, or the whole extraction fails. Returns null
		// when the zip holds no file entries.
		while ((ze = zis.getNextEntry()) != null) {
			logger.debug(ze.getName());
			if (!ze.isDirectory()) {
				// The loader sees only the current entry's bytes, and its close() ends just that
				// entry.
				report = extractSingleReport(zis, ze.getName());
			}
			logger.debug(ze.getName() + " extracted");
		} 
		return report;
	}
	
	/*---------------------------------------------------------------------------------------------------------*/
	/*                                                                                                         */
	/*   Helper ZipInputStream Wrapper                                                                         */
	/*                                                                                                         */
	/*---------------------------------------------------------------------------------------------------------*/	
	
	/**
	 * ZipInputStream whose close() only closes the current entry, so that loaders closing
	 * the stream do not end reading of the remaining entries. Use closeWholeStream() to really close it.
	 */
	private static class ZipWrapperInputStream extends ZipInputStream {
		
		public ZipWrapperInputStream(InputStream in) {
			super(in);
		}
		
		public void close() throws IOException {
			super.closeEntry();
		}
		
		/**
		 * The only way to release the underlying stream, since close() is redirected to
		 * closeEntry().
		 */
		public void closeWholeStream() throws IOException {
			super.close();
		}
		
	}
	
}
