package axs.dataextractor.exception;

/**
 * Exception related with external resource such as statement (if it could not initialize the statement),
 * or configuration file, etc.
 */
public class ExternalResourceException extends InitializationException {
	private static final long serialVersionUID = 2091255276699019024L;

	private String nature;
	private String name;
	private String problem;
	
	public ExternalResourceException(String nature, String name, String problem) {
		super();
		this.nature = nature;
		this.name = name;
		this.problem = problem;
	}
	
	protected String makeDetailedMessage() {
		// Example: nature "SQL statement", name the SQL text and problem the driver message give
		// "Problem with SQL statement <sql>: <problem>".
		return "Problem with " + nature + ' ' + name + ": " + problem;
	}
}
