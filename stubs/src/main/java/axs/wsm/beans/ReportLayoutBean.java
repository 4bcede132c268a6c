// Stand-in for the WSM host's report layout bean (axs.wsm), which this project does not hold.
package axs.wsm.beans;

public class ReportLayoutBean {
	private byte[] blob;

	public ReportLayoutBean(byte[] blob) {
		this.blob = blob;
	}

	/** 4-byte length of the layout name, the name, then the layout file's bytes. */
	public byte[] getBlob() {
		return blob;
	}
}
