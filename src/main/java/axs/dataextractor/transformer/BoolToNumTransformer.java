/*
 * Maps a Boolean to Integer 1 or 0; any other input, including null, yields null.
 */
package axs.dataextractor.transformer;

public class BoolToNumTransformer implements ValueTransformer {
	private static final Integer ONE = new Integer(1);
	private static final Integer ZERO = new Integer(0);

	public Object transform(Object value) {
		Object result = null;
		if (value instanceof Boolean) {
			result = ((Boolean)value).booleanValue() ? ONE : ZERO;
		}
		return result;
	}
}
