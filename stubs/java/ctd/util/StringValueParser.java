/* Stand-in for the ctd core library's value parser (ctd.util.StringValueParser): %path reads the context as the $ expression. */
package ctd.util;

import ctd.util.exp.ExpressionProcessor;

import java.util.Arrays;

public class StringValueParser {

	public static String parse(String value) throws Exception {
		if (value == null || !value.startsWith("%")) {
			return value;
		}
		Object o = ExpressionProcessor.instance().run(Arrays.asList("$", value.substring(1)));
		return o == null ? null : String.valueOf(o);
	}
}
