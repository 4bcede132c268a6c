package axs.dataextractor.transformer;

public class NumToBoolTransformer implements ValueTransformer {

	/**
	 * Non-Number input, including null, becomes null; zero maps to false and any other number to true.
	 */
	public Object transform(Object value) {
		Object result = null;
		if (value instanceof Number) {
			result = (((Number)value).doubleValue() == 0) ? Boolean.FALSE : Boolean.TRUE;
		}
		return result;
	}
}
