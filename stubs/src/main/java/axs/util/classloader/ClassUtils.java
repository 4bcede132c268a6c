// Stand-in for the maker's utility library (axs.util), which is not published: only the member the data extractor calls.
package axs.util.classloader;

import java.lang.reflect.Method;

public class ClassUtils {

	/**
	 * Calls the public static method of that name whose parameters take the given arguments, and
	 * returns its result.
	 */
	public static Object executeStaticMethod(String className, String methodName, Object[] args) throws Exception {
		Method[] methods = Class.forName(className).getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (methods[i].getName().equals(methodName) && types.length == args.length && accepts(types, args)) {
				return methods[i].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	private static boolean accepts(Class[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
