package axs.dataextractor.exception;

/**
 * The base exception for all Data Extractor problems.
 * 
 * Each exception has 2 kinds of output: regular and detailed, accessible by 'getDetailedMessage()' function.
 * The detailed one is built by the subclass on first request and then cached.
 *
 */
public abstract class DataExtractorException extends Exception {
	private static final long serialVersionUID = -2120517878205409880L;
	
	private String detail = null;
	
	public DataExtractorException() {
		super();
	}
	
	public DataExtractorException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public DataExtractorException(String msg) {
		super(msg);
	}
	
	public DataExtractorException(Throwable t) {
		super(t);
	}
	
	protected abstract String makeDetailedMessage();

	/**
	 * Built on the first call and cached. If makeDetailedMessage returns null, it is rebuilt on
	 * every call.
	 */
	public String getDetailedMessage() {
		if (detail == null) detail = makeDetailedMessage();
		return detail;
	}
}
