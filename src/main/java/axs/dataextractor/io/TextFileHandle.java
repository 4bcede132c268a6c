/*
 * Writes delimited text records to files configured under "connection.<name>" properties, keeping
 * one handle per connection name in a static map so every caller naming the same connection writes
 * to the same open stream. getWriter builds and initialises a handle on first request; init
 * resolves the path, reads charset, separator, boolean texts, date format and line ending, then
 * opens a buffered, encoded stream. Callers emit values with write and separator and end each
 * record with newline, which also flushes. closeAllWriters closes every stream and empties the
 * map, so a later getWriter reopens the file from its configured path.
 */
package axs.dataextractor.io;

import axs.dataextractor.exception.ExternalResourceException;
import axs.dataextractor.exception.IllegalPropertiesException;
import axs.dataextractor.exception.InitializationException;
import axs.dataextractor.util.CommonData;
import axs.dataextractor.util.PropertiesWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Blob;
import java.sql.Clob;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TextFileHandle {

  /**
   * Connection name to TextFileHandle; static, so the map is shared by every user of the class in
   * the process.
   */
  private static final Map writers = new HashMap();

  private Logger logger = Logger.getLogger(TextFileHandle.class);

  private String name;

  private CommonData common;

  private boolean append;

  /**
   * True when the file did not exist at init time, before the output stream created it.
   */
  private boolean newFile;

  private DateFormat dateFormat;

  private String trueText;

  private String falseText;

  private String termination;

  private String separator;

  private Writer writer;

  private String fullpath;

  public static TextFileHandle getWriter(CommonData common, String name)
                                                throws InitializationException
  {
    // A handle is put in the map only after init succeeds, so a failed init leaves no entry and
    // the next request tries again; a repeated request returns the first handle and ignores the
    // CommonData it is given.
    if (!writers.containsKey(name))
    {
      TextFileHandle writer = new TextFileHandle(common, name);
      writer.init();
      writers.put(name, writer);      
    }
    return (TextFileHandle) writers.get(name);
  }

  public static void closeAllWriters()
  {
    for (Iterator i = writers.values().iterator(); i.hasNext(); )
    {
      Writer writer = ((TextFileHandle)i.next()).writer;
      if (writer != null)
      {
        try {
          // Closing the BufferedWriter flushes text written since the last newline; a close error
          // is ignored so the loop still reaches the remaining handles.
          writer.close();
        } catch (IOException ioe) {}
      }
    }
    // Emptying the map makes the next getWriter for any name build a new handle and reopen its
    // file.
    writers.clear();
  }

  private TextFileHandle(CommonData common, String name)
  {
    this.common = common;
    this.name = name;
  }

  private void init() throws InitializationException
  {
    logger.info("Connection " + name);
    PropertiesWrapper properties = common.getProperties();
    String prefix = "connection." + name;
    fullpath = getFullPath(properties, prefix);
    logger.info("- File path: " + fullpath);
    File newFilePointer = new File(fullpath);
    // Existence must be checked before the FileOutputStream below is opened, because opening
    // creates the file and this would then always be false.
    this.newFile = !newFilePointer.exists();
    // When false, the FileOutputStream below truncates an existing file instead of appending to
    // it.
    append = properties.getBoolean(prefix + ".append");
    trueText = properties.getProperty(prefix + ".boolean.true", "true");
    falseText = properties.getProperty(prefix + ".boolean.false", "false");
    separator = properties.getProperty(prefix + ".separator", ";");
    dateFormat = properties.getDateFormat(prefix + ".dateFormat", "yyyyMMddHHmmss");
    String charset = properties.getProperty(prefix + ".charset", "UTF-8");
    // An endline value other than CRLF, CR or LF yields an empty terminator, so records are not
    // separated.
    termination = getTermination(properties.getProperty(prefix + ".endline", "CRLF"));
    Charset validCharset;
    try
    {
      // Both invalid names and charsets unknown to this JVM are turned into
      // ExternalResourceException, which init passes on to the caller.
      validCharset = Charset.forName(charset);
    }
    catch (IllegalCharsetNameException e)
    {
      throw new ExternalResourceException("Charset", charset,
                                          "illegal charset name.");
    }
    catch (UnsupportedCharsetException e)
    {
      throw new ExternalResourceException("Charset", charset,
                                          "unsupported charset.");
    }
    try
    {
      // Raises FileNotFoundException when the path cannot be opened for writing, for example when
      // its parent directory is missing.
      FileOutputStream output = new FileOutputStream(fullpath, append);
      OutputStreamWriter encodedWriter = new OutputStreamWriter(output,
                                                                validCharset);
      this.writer = new BufferedWriter(encodedWriter);
    }
    catch (FileNotFoundException e)
    {
      throw new ExternalResourceException("File", fullpath,
                                          "could not be accessed. "
                                            + e.getMessage());
    }
  }


  public void newline() throws IOException
  {
    writer.write(termination);
    // Only newline flushes, so each record reaches the file once it is complete; separator and
    // write leave text in the buffer.
    writer.flush();
  }


  public void separator() throws IOException
  {
    writer.write(separator);
  }


  public void write(Date date) throws IOException
  {
    writer.write(dateFormat.format(date));
  }


  public void write(boolean bool) throws IOException
  {
    writer.write(bool ? trueText : falseText);
  }


  public void write(String text) throws IOException
  {
    writer.write(text);
  }


  /**
   * A null value writes nothing, so a null column becomes an empty field between two separators;
   * Blob and Clob values are written as fixed placeholders rather than their content.
   */
  public void write(Object object) throws IOException
  {
    if (object != null)
    {
      if (object instanceof Date)
      {
        write((Date) object);
      }
      else if (object instanceof Boolean)
      {
        write(((Boolean) object).booleanValue());
      }
      else if (object instanceof Blob)
      {
        write("[Blob]");
      }
      else if (object instanceof Clob)
      {
        write("[Clob]");
      }
      else
      {
        write(String.valueOf(object));
      }
    }
  }


  private String getTermination(String endline)
  {
    String termination = "";
    // Matching ignores case, so "crlf" also gives "\r\n".
    if ("CRLF".equalsIgnoreCase(endline))
    {
      termination = "\r\n";
    }
    else if ("CR".equalsIgnoreCase(endline))
    {
      termination = "\r";
    }
    else if ("LF".equalsIgnoreCase(endline))
    {
      termination = "\n";
    }
    return termination;
  }


  public boolean isBlankFile()
  {
    // A header is needed when the file was just created or is truncated on open; only an existing
    // file opened in append mode is not blank.
    return newFile || !append;
  }


    /**
     * Builds the path as path.prefix, then an optional formatted timestamp, then path.suffix; with
     * prefix "/out/data_", a timestamp and suffix ".csv" the default yyyyMMdd pattern gives
     * "/out/data_" plus eight digits plus ".csv".
     */
    public String getFullPath(PropertiesWrapper properties, String prefix)
          throws InitializationException
    {
        String path = properties.getProperty(prefix + ".path.prefix", "");
        String timestamp = properties.getProperty(prefix + ".path.timestamp");
        // With no path.timestamp property no date part is inserted; when set, its value must be a
        // key of the shared timestamps map or configuration fails.
        if (timestamp != null) {
            if (!common.getTimestamps().containsKey(timestamp))
                throw new IllegalPropertiesException(prefix
                                                     + ".path.timestamp specifies an unknown timestamp ("
                                                     + timestamp + ").");
            Date timestampFromLogic =
                    (Date) common.getTimestamps().get(timestamp);
            DateFormat pathDateFormat =
                    properties.getDateFormat(prefix + ".path.dateFormat",
                                             "yyyyMMdd");
            String formattedTimestamp =
                    pathDateFormat.format(timestampFromLogic);
            path += formattedTimestamp;
        }
        path += properties.getProperty(prefix + ".path.suffix", "");
        return path;
    }


  public String getFullpath()
  {
    return fullpath;
  }

}
