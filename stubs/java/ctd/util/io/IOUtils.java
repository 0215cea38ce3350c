/* Stand-in for the ctd core library's stream helper (ctd.util.io.IOUtils). */
package ctd.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.StreamUtils;

public class IOUtils {

	public static void write(InputStream in, OutputStream out) throws IOException {
		try {
			StreamUtils.copy(in, out);
		} finally {
			in.close();
		}
	}
}
