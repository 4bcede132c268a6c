// Stand-in for the maker's utility library (axs.util), which is not published: only the member the data extractor calls.
package axs.util.classloader;

import java.lang.reflect.Method;

public class ClassUtils {

	/**
	 * Calls the public static method of that name that takes as many arguments, and returns its
	 * result.
	 */
	public static Object executeStaticMethod(String className, String methodName, Object[] args) throws Exception {
		Method[] methods = Class.forName(className).getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && methods[i].getParameterCount() == args.length) {
				return methods[i].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}
}
