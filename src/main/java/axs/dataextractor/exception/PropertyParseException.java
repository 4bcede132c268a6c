/*
 * Signals a property value that matched none of its expected patterns; the detailed message names
 * the kind of property, the property, the rejected value and all patterns joined with ", ".
 */
package axs.dataextractor.exception;

import axs.util.ArrayUtils;

/**
 * Property value does not match any of the expected patterns.
 *
 */
public class PropertyParseException extends PropertyValueException {
	private static final long serialVersionUID = 4688479173158130634L;
	
	private final String nature;
	private final String[] patterns;
	
	public PropertyParseException(String name, String nature, String pattern, String value) {
		// Wraps the single pattern in a one-element array so both constructors share one message
		// builder.
		this(name, nature, new String[] { pattern }, value);
	}
	
	public PropertyParseException(String name, String nature, String[] patterns, String value) {
		super(name, value);
		this.nature = nature;
		this.patterns = patterns;
	}
	
	protected String makeDetailedMessage() {
		return "Error while parsing " + nature + " property " + name + ": value " + value + " does not match any expected pattern: " + ArrayUtils.printArray(patterns, "", ", ", "");
	}
}
