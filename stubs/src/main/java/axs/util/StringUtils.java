// Stand-in for the maker's utility library (axs.util), which is not published: only the member the data extractor calls.
package axs.util;

public class StringUtils {

	/** What follows the last dot of the name, "" if it has none. */
	public static String getFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}
}
