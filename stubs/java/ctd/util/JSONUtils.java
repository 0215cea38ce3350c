/* Stand-in for the ctd core library's JSON helpers (ctd.util.JSONUtils): one Jackson ObjectMapper does the work. */
package ctd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T parse(InputStream in, Class<T> type) throws IOException {
		return mapper.readValue(in, type);
	}

	public static <T> T parse(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	public static String toString(Object o) throws IOException {
		return mapper.writeValueAsString(o);
	}

	public static void write(Writer writer, Object o) throws IOException {
		mapper.writeValue(writer, o);
	}
}
