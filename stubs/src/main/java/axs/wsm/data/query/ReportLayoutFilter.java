// Stand-in for the WSM host's report layout query (axs.wsm), which this project does not hold.
package axs.wsm.data.query;

public class ReportLayoutFilter {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
