package axs.dataextractor.exception;

/**
 * Some of the properties are set but disallowed.
 */
public class IllegalPropertiesException extends InitializationException {
	private static final long serialVersionUID = -3687684467571964252L;

	private final String rule;
	
	public IllegalPropertiesException(String rule) {
		super();
		this.rule = rule;
	}
	
	/**
	 * The rule text follows the prefix unchanged, and a null rule prints as "null".
	 */
	protected String makeDetailedMessage() {
		return "Illegal properties: " + rule;
	}
}
