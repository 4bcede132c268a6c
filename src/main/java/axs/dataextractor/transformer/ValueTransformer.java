/*
 * Contract for converting one column value read through ResultSetWrapper into another value.
 */
package axs.dataextractor.transformer;

public interface ValueTransformer {
	public Object transform(Object value);
}
