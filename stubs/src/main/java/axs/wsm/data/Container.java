// Stand-in for the WSM host's data container (axs.wsm), which this project does not hold: the report layouts, kept as the
// files layouts/<name> under the folder of the system property wsm.home.
package axs.wsm.data;

import axs.wsm.beans.ReportLayoutBean;
import axs.wsm.core.WSM;
import axs.wsm.data.query.ReportLayoutFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

public class Container {

	/** The layout of the filter's name, or none when no such file is kept. */
	public Collection readBean(ReportLayoutFilter filter) throws Exception {
		Collection result = new ArrayList();
		File file = new File(WSM.getHome(), "layouts/" + filter.getName());
		if (file.isFile()) {
			byte[] name = filter.getName().getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(blob);
			out.writeInt(name.length);
			out.write(name);
			out.write(Files.readAllBytes(file.toPath()));
			result.add(new ReportLayoutBean(blob.toByteArray()));
		}
		return result;
	}
}
