package axs.dataextractor.exception;

/**
 * Required property is missing or blank but the property was expected to be defined.
 * 
 */
public class MissingRequiredPropertyException extends PropertyValueException {
	private static final long serialVersionUID = -4549271143812218105L;

	public MissingRequiredPropertyException(String name) {
		// A missing property has no value, so value is always null here.
		super(name, null);
	}
	
	protected String makeDetailedMessage() {
		return "Required property " + name + " is missing or blank.";
	}
}
