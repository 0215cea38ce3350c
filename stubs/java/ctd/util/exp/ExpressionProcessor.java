/*
 * Stand-in for the ctd core library's expression processor (ctd.util.exp.ExpressionProcessor).
 * An expression is a list [op, args...]; anything else is a literal. Ops: $ (context path), s, eq, and, or, not.
 */
package ctd.util.exp;

import ctd.util.BeanUtils;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.ContextUtils;

import java.util.List;

public class ExpressionProcessor {

	private static final ExpressionProcessor instance = new ExpressionProcessor();

	public static ExpressionProcessor instance() {
		return instance;
	}

	public Object run(String exp) throws Exception {
		return run(JSONUtils.parse(exp, List.class));
	}

	public Object run(List<?> exp) throws Exception {
		String op = String.valueOf(exp.get(0));
		switch (op) {
		case "$":
			String path = (String) exp.get(1);
			Object root = ContextUtils.get(S.substringBefore(path, "."));
			return root == null || !path.contains(".") ? root : BeanUtils.getProperty(root, S.substringAfter(path, "."));
		case "s":
			return exp.get(1);
		case "eq":
			return String.valueOf(value(exp.get(1))).equals(String.valueOf(value(exp.get(2))));
		case "and":
		case "or":
			boolean or = op.equals("or");
			for (Object e : exp.subList(1, exp.size())) {
				if ((Boolean) value(e) == or) {
					return or;
				}
			}
			return !or;
		case "not":
			return !(Boolean) value(exp.get(1));
		default:
			throw new IllegalArgumentException("expression op [" + op + "] not supported.");
		}
	}

	private Object value(Object e) throws Exception {
		return e instanceof List ? run((List<?>) e) : e;
	}
}
