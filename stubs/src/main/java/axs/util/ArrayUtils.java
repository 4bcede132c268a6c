// Stand-in for the maker's utility library (axs.util), which is not published: only the member the data extractor calls.
package axs.util;

public class ArrayUtils {

	/**
	 * Prints the prefix, the items joined by the separator, then the suffix.
	 */
	public static String printArray(Object[] items, String prefix, String separator, String suffix) {
		StringBuffer sb = new StringBuffer(prefix);
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.append(suffix).toString();
	}
}
