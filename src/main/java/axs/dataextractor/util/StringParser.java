/*
 * Turns a template with ${name} placeholders into a JDBC statement string with ? markers. It
 * records the placeholder names in order of appearance, so statement parameter i+1 matches list
 * entry i. parse returns null for blank input.
 */
package axs.dataextractor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class StringParser {
	private final String source;
	private final String expression;
	private final List parameters;
	
	private StringParser(String source) {
		this.source = source;
		
		parameters = new ArrayList();
		Pattern pattern = Pattern.compile("\\$\\{([^\\$\\{\\}]+)\\}");
		Matcher matcher = pattern.matcher(this.source);
		while (matcher.find()) {
			parameters.add(matcher.group(1));
		}
		// replaceAll resets the matcher first, so it rescans the whole source after the find loop
		// has used it up.
		expression = matcher.replaceAll("?");
	}
	
	public static StringParser parse(String source) {
		return (StringUtils.isBlank(source)) ? null : new StringParser(source);
	}
	
	public String getStatement() {
		return expression;
	}
	
	public List getParameterList() {
		return Collections.unmodifiableList(parameters);
	}
}
