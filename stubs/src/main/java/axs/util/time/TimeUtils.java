// Stand-in for the maker's utility library (axs.util), which is not published: the clock.
package axs.util.time;

public class TimeUtils {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
