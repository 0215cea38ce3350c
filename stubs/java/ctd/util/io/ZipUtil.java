/* Stand-in for the ctd core library's zip writer (ctd.util.io.ZipUtil): one entry per map key. */
package ctd.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private final Map<String, InputStream> files;

	private final ZipOutputStream out;

	public ZipUtil(Map<String, InputStream> files, OutputStream out) {
		this.files = files;
		this.out = new ZipOutputStream(out);
	}

	public void zip() throws IOException {
		for (Map.Entry<String, InputStream> e : files.entrySet()) {
			out.putNextEntry(new ZipEntry(e.getKey()));
			IOUtils.write(e.getValue(), out);
			out.closeEntry();
		}
		out.finish();
	}

	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			// 输出已结束
		}
	}
}
