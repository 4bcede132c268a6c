package axs.dataextractor.exception;

/**
 * General exception related to the Iterator initialization problems.
 *
 * All the following exceptions are the subclasses of this one:
 *  PropertyValueException extends InitializationException
 *   - MissingRequiredPropertyException
 *   - PropertyParseException
 *  - ExternalResourceException
 */
public abstract class InitializationException extends DataExtractorException {
	/**
	 * Abstract, so callers throw one of the subclasses. The constructors only pass the message and
	 * cause up.
	 */
	public InitializationException() {
		super();
	}
	
	public InitializationException(String msg) {
		super(msg);
	}
	
	public InitializationException(Throwable t) {
		super(t);
	}
	
	public InitializationException(String msg, Throwable t) {
		super(msg,t);
	}
}
