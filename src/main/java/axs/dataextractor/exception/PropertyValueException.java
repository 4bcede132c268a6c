package axs.dataextractor.exception;

/**
 * Exceptions related to properties with values that cannot be used.
 */
public abstract class PropertyValueException extends InitializationException {
	protected final String name;
	protected final String value;
	
	/**
	 * Name and value are protected so that subclasses can build their detailed messages from them.
	 */
	public PropertyValueException(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}
}
