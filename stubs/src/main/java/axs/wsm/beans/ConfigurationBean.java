// Stand-in for the WSM host's configuration bean (axs.wsm), which this project does not hold: what the data extractor reads of it.
package axs.wsm.beans;

public class ConfigurationBean {
	private String tag;
	private String name;
	private String description;
	private String contents;

	public ConfigurationBean(String name, String description, String contents) {
		this.name = name;
		this.description = description;
		this.contents = contents;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The configuration, as the text of a properties file. */
	public String getContents() {
		return contents;
	}
}
