/*
 * Implements IWriter for an operation configured under "op.<operation>", writing result-set rows
 * as delimited text through the TextFileHandle of its connection and then post-processing the
 * produced file. init must run first: it resolves the connection, checks the header and content
 * switches, registers column transformers, and reads report, mail, FTP and deletion settings. The
 * row-level write is called once per row and writes the header only before the first one.
 * finishWork then optionally renders a Jasper report from the text file, sends the text or the
 * report by mail and FTP, and finally deletes files as configured.
 */
package axs.dataextractor.io;

import axs.dataextractor.ExtractReportFromBlob;
import axs.dataextractor.exception.ExecutionException;
import axs.dataextractor.exception.IllegalPropertiesException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.transformer.BoolToNumTransformer;
import axs.dataextractor.transformer.NumToBoolTransformer;
import axs.dataextractor.transformer.ResultSetWrapper;
import axs.dataextractor.util.CommonData;
import axs.dataextractor.util.PropertiesWrapper;
import axs.util.ftp.JakartaFtpWrapper;
import axs.util.ftp.JakartaFtpsWrapper;
import axs.util.ftp.JschSftpWrapper;
import axs.util.time.TimeUtils;
import axs.wsm.beans.ReportLayoutBean;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.Container;
import axs.wsm.data.query.ReportLayoutFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

import org.apache.log4j.Logger;

public class TextWriter implements IWriter
{

    private static final String REPORT_TYPE_PDF = "pdf";

    private static final String REPORT_TYPE_EXCEL = "xls";

    /**
     * Size limits are configured in kilobytes and multiplied by this value before comparing with
     * file lengths.
     */
    private static final long KBYTE = 1024;

    private Logger logger = Logger.getLogger(TextWriter.class);

    private CommonData common;

    private String operation;
    private TextFileHandle textFileHandle;
    private ResultSetWrapper resultSetWrapper = null;
    private boolean writeHeader;
    private boolean headerOnlyOnce;
    private boolean writeContent;
    private String charsetName;
    private String separator;
    
    private String name;
    private boolean makeReport;
    private String nameReport;
    private String fullPath;
    private String reportType;
    private boolean sendMail;
    private boolean sendFtpBool;
    private Properties mailProperties;
    private Properties ftpProperties;
    private String prefixConnection;
    private String dateFormat;
    private int fileLimit;    
    private int mailLimit;
    private boolean deleteFile;
    private boolean deleteReport;
    private String fullPathReport; 
    private String reportTitle; 
    private boolean blankMailEnable;
    private String blankMailBody;

    public TextWriter(String operation, CommonData common)
    {
        this.common = common;
        this.operation = operation;
    }

    public void init() throws InitializationException
    {
        logger.info("Operation " + operation);
        PropertiesWrapper properties = common.getProperties();
        String prefix = "op." + operation;
        properties.ensureRequiredProperty(prefix + ".connection");
        
        name = properties.getProperty(prefix + ".connection");
        // Operations naming the same connection receive the same handle, so their rows end up in
        // one file.
        textFileHandle = TextFileHandle.getWriter(common, name);
        writeHeader = properties.getBoolean(prefix + ".writeHeader");
        headerOnlyOnce = properties.getBoolean(prefix + ".headerOnlyOnce");
        writeContent = properties.getBoolean(prefix + ".writeContent");
        // With both switches off the operation would produce no output, so configuration is
        // rejected.
        if (!writeHeader && !writeContent)
        {
            throw new IllegalPropertiesException(operation + " must enable at least one output operation: writeHeader or writeContent.");
        }
        resultSetWrapper = new ResultSetWrapper();
        // Columns listed in these comma-separated properties get the given transformer in the
        // wrapper that later supplies names and values.
        resultSetWrapper.registerTransformerForAll(properties.getCommaSeparatedValues(prefix + ".numToBool"),
                new NumToBoolTransformer());
        resultSetWrapper.registerTransformerForAll(properties.getCommaSeparatedValues(prefix + ".boolToNum"),
                new BoolToNumTransformer());

        prefixConnection = "connection." + name;
        fullPath = textFileHandle.getFullpath();
        // Charset and separator are read with the same defaults TextFileHandle uses, so the report
        // data source decodes and splits the file exactly as it was written.
        charsetName = properties.getProperty(prefixConnection + ".charset", "UTF-8");
        separator = properties.getProperty(prefixConnection + ".separator", ";");
        fileLimit = properties.getInteger(prefixConnection + ".report.file.limit", 100);
        // A report is made only when the type property exists and is non-empty; its value must
        // later be "pdf" or "xls", ignoring case, for anything to be exported.
        makeReport = (properties.isPresent(prefixConnection + ".report.file.type") && !"".equals(properties.getProperty(prefixConnection + ".report.file.type")));
        if (makeReport)
        {   
            reportType = properties.getProperty(prefixConnection + ".report.file.type");
            nameReport = properties.getProperty(prefixConnection + ".report.source");
            dateFormat = properties.getProperty(prefixConnection + ".report.dateFormat", "dd/MM/yyyy HH:mm:ss");
            reportTitle = properties.getProperty("report.title", "Titolo");
        }
    
        blankMailEnable = properties.getBoolean(prefixConnection + ".report.mail.blankMail.enable", true);
        blankMailBody = properties.getProperty(prefixConnection + ".report.mail.blankMail.body", "No results found");
        
        mailLimit = properties.getInteger(prefixConnection + ".report.mail.limit", 100);
        sendMail = properties.getBoolean(prefixConnection + ".report.mail");
       
        try
        {
            // The constructor fills mailProperties as a side effect; the instance itself is
            // discarded, and any failure is rethrown as a configuration error.
            new TransferProperties(properties, prefixConnection + ".report");
        }
        catch (Exception e)
        {
            throw new IllegalPropertiesException("TransferProperties exception " + e.getMessage());
        }
 
        deleteFile = properties.getBoolean(prefixConnection + ".delete.file", false);
        deleteReport = properties.getBoolean(prefixConnection + ".delete.report", false);
        
        // FTP transfer is off unless explicitly enabled.
        sendFtpBool = properties.getBoolean(prefixConnection + ".ftp.enabled", false);
      

    }

    public void write() throws ExecutionException
    {
        logger.info("Operation " + operation);
        throw new ExecutionException(
          "File writer only supports operations on a result set.");
    }

    public void write(ResultSet rs, long rsActuallyExtractedSoFar) throws ExecutionException
    {
        try
        {
            logger.debug("Operation " + operation);
            // An earlier group's finishWorks may have closed every file, so the handle is taken
            // again before the first row.
            if (rsActuallyExtractedSoFar == 0)
            {
                textFileHandle = TextFileHandle.getWriter(common, name);
            }
            resultSetWrapper.setResultSet(rs);
            int columns = resultSetWrapper.getColumnCount();
            // The header is written only for the first row, and with headerOnlyOnce only into a
            // blank file; for example an existing file opened in append mode with headerOnlyOnce
            // true gets no repeated header.
            if (writeHeader && (rsActuallyExtractedSoFar == 0) && (!headerOnlyOnce || textFileHandle.isBlankFile()))
            {
                logger.info("Operation " + operation + ": writing header");
                // Column indexes are 1-based and the first column is written before the loop, so
                // the separator goes only between columns.
                textFileHandle.write(resultSetWrapper.getColumnName(1));
                for (int i = 2; i <= columns; i++)
                {
                    textFileHandle.separator();
                    textFileHandle.write(resultSetWrapper.getColumnName(i));
                }
                textFileHandle.newline();
            }

           
            if (writeContent)
            {
                // Writes only the row the result set currently points at; advancing it is the
                // caller's job.
                textFileHandle.write(resultSetWrapper.getObject(1));
                for (int i = 2; i <= columns; i++)
                {
                    textFileHandle.separator();
                    textFileHandle.write(resultSetWrapper.getObject(i));
                }
                textFileHandle.newline();
            }
            logger.debug("> executed");
        }
        catch (SQLException e)
        {
            throw new ExecutionException("Failed to retrieve SQL data. " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new ExecutionException("Failed to write output. " + e.getMessage());
        }
        catch (InitializationException e)
        {
            // Re-taking the handle can fail when the file has to be reopened, which surfaces here.
            throw new ExecutionException("Failed to open output. " + e.getDetailedMessage());
        }
    }

    /**
     * Reporting and sending run before deletion so the text file is still there to be read and
     * sent; fullPathReport stays null when no report was exported, and deleteFile skips it.
     */
    public void finishWork(long rsActuallyExtractedSoFar) throws ExecutionException 
    {    
        generateReportAndSend(rsActuallyExtractedSoFar);
        deleteFile(fullPath, deleteFile) ;
        deleteFile(fullPathReport, deleteReport);

    }
    
    private void generateReportAndSend(long rsActuallyExtractedSoFar) throws ExecutionException
    {
        logger.info("Operation " + operation + " - finish work");
  
        // Without a report the text file itself is mailed and sent by FTP.
        if (!makeReport)
        {
            sendMail(fullPath, rsActuallyExtractedSoFar);
            sendFtp(fullPath);
            return;
        }
        
        // A text file larger than fileLimit kilobytes (default 100, that is 102400 bytes) skips
        // the report and all sending.
        if (checkDimFile(fileLimit, fullPath))
        {
            return;
        }
        
        BufferedReader br = null;
        try
        {   
		  logger.debug("Open file:" + fullPath);
          // The file is decoded with the charset it was written in.
          InputStream is = new FileInputStream(fullPath);
          Reader reader = new InputStreamReader(is, charsetName);                
          br = new BufferedReader(reader);        

          // The data source consumes the header line at construction, so Jasper sees only data
          // rows.
          JRDataSource jrds = new JRDataExtractorDataSource(br, separator);
          makeReport(nameReport, jrds, rsActuallyExtractedSoFar);    
        }
        catch (Exception e)
        {
            throw new ExecutionException("Failed method finishWork - " + e.getMessage());
        }
        finally
        {
            if (br != null)
            {
                // The reader is closed whether or not report creation failed; a close error is
                // ignored so the original outcome stands.
                try
                {
                    br.close();
                }
                catch (IOException e) {}
            }
         }
    }

    private void makeReport(String nameReport, JRDataSource jrds, long rsActuallyExtractedSoFar) throws Exception
    {
        logger.debug("makeReport being");
        if (nameReport == null || nameReport.length() == 0)
            throw new ExecutionException("Report name is empty");

        Map params = new HashMap();

        // The fill time, formatted with the report date pattern (default "dd/MM/yyyy HH:mm:ss"),
        // and the title are passed to the template as the parameters "systemTime" and "title".
        String systemTime = (new SimpleDateFormat(dateFormat)).format(new Date(TimeUtils.currentTimeMillis()));
        
        params.put("systemTime", systemTime);
        params.put("title", reportTitle);
        logger.debug("SystemTime:" + systemTime);

        // The template is loaded by name from the report-layout store and turned into a
        // JasperReport from its stored bytes.
        byte[] blob = readBlob(nameReport, logger);
        JasperReport jasperReport = new ExtractReportFromBlob(blob).launch();
        
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, params, jrds);

        JRExporter exporter = null;
        // An unrecognised type is only logged; then no report file is written and nothing is
        // mailed or sent for it.
        if (REPORT_TYPE_PDF.equalsIgnoreCase(reportType))
        {
            logger.debug("Report type pdf");
            exporter = new JRPdfExporter();
        }
        else if (REPORT_TYPE_EXCEL.equalsIgnoreCase(reportType))
        {
            logger.debug("Report type excel");
            exporter = new JRXlsExporter();
        }
        else
        {
            logger.error("Property 'report.file.type' is set wrong !");
        }
        
        if (exporter != null)
        {
            logger.debug("Export report");
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            // The report sits next to the text file with the type appended, for example
            // "/out/data.csv" becomes "/out/data.csv.pdf".
            fullPathReport = fullPath + "." + reportType;
            
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,fullPathReport);
            exporter.exportReport();
            
            sendMail(fullPathReport, rsActuallyExtractedSoFar);
            sendFtp(fullPathReport);
        }
    }


    /**
     * Data source over the written text file; the first line holds the column names.
     */
    private class JRDataExtractorDataSource implements JRDataSource
    {
        private BufferedReader br;
        /**
         * Header column name to its position; with duplicate names the later position wins.
         */
        private Map<String, Integer> map;
        private String line;        
        private String[] valueLine;
        private Pattern p;
        
        
        public JRDataExtractorDataSource(BufferedReader br, String separator) throws IOException
        {
            this.br = br;
            line = br.readLine();           
            
            // Quoting makes the separator literal, so a value such as "|" is not read as regex
            // alternation.
            p = Pattern.compile(Pattern.quote(separator));
            
            String[] fields = null;
            if (line != null)
            { 
                // String.split drops trailing empty fields, so "a;;" gives one element; an empty
                // file leaves the map empty and every field null.
                fields = p.split(line);
            }
            
            map = new HashMap<String, Integer>();
           
            if (fields != null)
            {   
                for (int i = 0; i < fields.length; i++)
                    map.put(fields[i], i);            
            }         
        }
        
        public Object getFieldValue(JRField jrf) throws JRException
        {
            String name = jrf.getName();
            Integer pos = map.get(name);           
            // Values are returned as the raw strings; a field missing from the header, or beyond a
            // row shortened by split, yields null.
            return (pos != null && pos < valueLine.length) ? valueLine[pos] : null;            
        }
    
        public boolean next() throws JRException
        {
            try
            {
                // Jasper must call next before getFieldValue, since valueLine is only set here.
                line = br.readLine();
                if (line == null)
                {
                    return false;
                }
                valueLine = p.split(line);  
                return true;
            }
            catch (IOException e)
            {
                throw new JRException("TextWriter.next() method - " + e.getMessage());
            }           
        } 
    }
    
    
    /**
     * Sends every file in the target's directory whose name starts with the file-name part of
     * path.prefix and ends with path.suffix, not only the given path; for prefix "/out/data_" and
     * suffix ".csv" that is each "data_…csv" in "/out".
     */
    private void sendFtp(String fullPath)
    {
    	if(sendFtpBool){
    		File primoFile = new File(fullPath);
    		File parent=primoFile.getAbsoluteFile().getParentFile();
    		logger.info("Scanning files to send to FTP in directory "+parent.getAbsolutePath());
    		String prefix_prop=this.common.getProperties().getProperty(prefixConnection+".path.prefix");   		
    		// getName keeps only the last path element, so directory parts of the prefix do not
    		// take part in matching.
    		String filePrefix=(prefix_prop==null ? null : (new File(prefix_prop)).getName());
    		String sfx=this.common.getProperties().getProperty(prefixConnection+".path.suffix");
    		if(sfx==null)
    		{
    			logger.info("Pattern matching: path suffix is null.");
    			sfx="";
    		}
    		// An empty prefix or suffix matches any name, so with neither set every entry of the
    		// directory is sent.
    		if(filePrefix==null)
    		{
    			logger.info("Pattern matching: path prefix is null.");
    			filePrefix="";
    		}
    		logger.info("FTP Send: Matching all files in directory "+parent.getAbsolutePath()+" with prefix "
					+"\""+filePrefix+"\""+ " and suffix "+"\""+sfx+"\"");
    		File [] files=parent.listFiles();
    		for (File old : files)
			   {
    			   if(old.getName().startsWith(filePrefix) && old.getName().endsWith(sfx))
				   {
		    			logger.info("Call FTP sending procedure for file: "+fullPath);
	    			   // The protocol is chosen per file: SFTP when its flag is set, else FTPS
	    			   // when that flag is set, else plain FTP.
	    			   if(this.common.getProperties().getBoolean(prefixConnection+".ftp.sftp.enable", false)){
					      		logger.info("sending via (S)FTP");
					      		String knownHosts=this.common.getProperties().getProperty(prefixConnection+".ftp.sftp.KnownHosts", null);
					          	String private_key=this.common.getProperties().getProperty(prefixConnection+".ftp.sftp.pathname.private.key","../../../ea/customKeys/id_rsa" );
					          	String private_key_passwd=this.common.getProperties().getProperty(prefixConnection+".ftp.sftp.pathname.private.key.password","../../../ea/customKeystore/id_rsa");
					          	FtpSender.sendFtp(new JschSftpWrapper(this.logger,knownHosts,private_key,private_key_passwd), old.getAbsolutePath(), false, logger, this.common.getProperties(), prefixConnection);
				          	}
			    		else if(this.common.getProperties().getBoolean(prefixConnection+".ftp.ftps.enable", false)){
		    				logger.info("sending via FTP(S)");
					      	boolean useImplicit=this.common.getProperties().getBoolean(prefixConnection+".ftp.ftps.implicit", false);
				          	FtpSender.sendFtp(new JakartaFtpsWrapper(useImplicit), old.getAbsolutePath(), false, logger, this.common.getProperties(), prefixConnection);
		    			}
		    			else
		    			{
		    				logger.info("sending via FTP");
		    				FtpSender.sendFtp(new JakartaFtpWrapper(), old.getAbsolutePath(), false, logger, this.common.getProperties(), prefixConnection);
		    			}
				   } 
			   }
    		
    	}
    }
    
    private void sendMail(String fullPath, long rsActuallyExtractedSoFar)
    {
        if (sendMail)
        {
            // A file above mailLimit kilobytes is not mailed, only logged; a missing file counts
            // as size zero and passes the check.
            if (!checkDimFile(mailLimit, fullPath))
            {
            	logger.debug("prepare mail for file :"+fullPath);
                // The blank-mail switch, its body text and the row count are handed to MailSender
                // along with the mail settings.
                MailSender.sendMail(fullPath, logger, false, mailProperties, this.blankMailEnable, this.blankMailBody, rsActuallyExtractedSoFar);
           
            }
            else logger.error("sendMail failed; exceeded the limit of:"+mailLimit*KBYTE);
        }
        
    }
    
    /**
     * Uses the first layout found under the given name; when none exists an ExecutionException is
     * thrown.
     */
    private static byte[] readBlob(String nameReport, Logger logger) throws Exception
    {
        logger.debug("readBlob begin");
        byte[] blob = null;

        Container container = DaoAbstractFactory.getContainerfactory().reportLayout();
        ReportLayoutFilter filter = new ReportLayoutFilter();
        filter.setName(nameReport);
        logger.debug("set report name:" + nameReport);
          
        Collection listBlob = container.readBean(filter); 
        if (listBlob.size() > 0)
        {
            ReportLayoutBean blobBean = (ReportLayoutBean) listBlob.iterator().next();
            blob = blobBean.getBlob();
        }
        else
        {
            logger.error("There isn't report layout !");
            throw new ExecutionException("There isn't report layout !");
        }
        logger.debug("readBlob finish");
        return blob;
    }
    
    // The limit is given in kilobytes.
    private boolean checkDimFile(int MaxFileLimit, String fullPath)
    {
        // A missing file is treated as zero bytes, so it never exceeds a limit.
        File f = new File(fullPath);
        long sizeByte = 0;
        if (f.exists())
        {
            sizeByte = f.length();
        }
     
        // KBYTE is a long, so the product is computed in long arithmetic; a limit of 100 gives
        // 102400 bytes.
        return sizeByte > (MaxFileLimit * KBYTE);
    }
    
    private void deleteFile(String fullPath, boolean delete)
    {
        // The path is null when no report was exported, and then nothing is deleted.
        if (delete && fullPath != null)
        {
	        File f = new File(fullPath);
	        if (f.exists())
	        {
                logger.debug("Delete file " + fullPath);
                // A failed delete is only logged and does not stop the operation.
                if (f.delete())
                    logger.info("Delete file succeeded !");
                else
                    logger.error("Delete file failed !");
	        }  
        }
    }
    
    /**
     * Copies mail settings found under "connection.<name>.report" into the outer mailProperties,
     * which sendMail hands to MailSender.
     */
    private class TransferProperties
    {
        private PropertiesWrapper properties;
        private String prefixConnection; 
        
        private TransferProperties(PropertiesWrapper properties, String prefixConnection) throws Exception
        {
            this.properties = properties;
            this.prefixConnection = prefixConnection; 
            mailProperties = new Properties();
            
            logger.debug("mail properties before transfer:" + mailProperties.toString());
            
            // Only the SMTP host gets the standard key "mail.smtp.host"; every other setting is
            // stored as "report" plus its suffix, for example ".mail.from" becomes
            // "report.mail.from".
            move("mail.smtp.host", ".mail.smtp.host");
            move(".mail.from");
            move(".mail.to");
            move(".mail.body");
            move(".mail.transport.protocol");
            move(".mail.subject.noErrors");
            move(".mail.subject.errors");
            move(".mail.user");
            move(".mail.password");
            move(".mail.use.SSL");
 
            logger.debug("mail properties after transfer:" + mailProperties.toString());      

        }
        
        private void move(String to, String from)
        {
            String fromKey = prefixConnection + from;
            // Settings absent from the configuration add no entry at all.
            if (properties.isPresent(fromKey))
            {
                mailProperties.setProperty(to, properties.getProperty(fromKey));
            }
        }
        
        private void move(String key)
        {
            String fromKey = prefixConnection + key;
            if (properties.isPresent(fromKey))
            {
                mailProperties.setProperty("report" + key , properties.getProperty(fromKey));
            }
        }        
    }

}
