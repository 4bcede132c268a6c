package axs.dataextractor.exception;

/**
 * The problem occurred during the execution. Problem related to the initialization are represented
 * by <code>InitializationException</code>.
 * 
 */
public class ExecutionException extends DataExtractorException {
	private static final long serialVersionUID = 289756836672571887L;
	private final String message;
	
	public ExecutionException(String message) {
		// The text is kept only for the detailed output. super() gets no message, so getMessage()
		// returns null.
		super();
		this.message = message;
	}
	
	protected String makeDetailedMessage() {
		return message;
	}
}
