/* Stand-in for the ctd core library's per-thread context (ctd.util.context.ContextUtils). */
package ctd.util.context;

import java.util.HashMap;
import java.util.Map;

public class ContextUtils {

	private static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static void put(String key, Object value) {
		context.get().put(key, value);
	}

	public static void putAll(Map<String, ?> values) {
		context.get().putAll(values);
	}

	public static Object get(String key) {
		return context.get().get(key);
	}

	public static <T> T get(String key, Class<T> type) {
		return type.cast(get(key));
	}

	public static void clear() {
		context.remove();
	}
}
