/*
 * Writes Spring resources to the servlet response: text output joins resources with newlines and
 * can gzip, binary output copies one resource raw.
 */
package ctd.mvc.controller;

import ctd.util.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;

/**
 * 输出文件内容的控制器基类
 */
public class FileOutputMVCConroller extends MVCController {

	public void textFileOutput(HttpServletResponse response, Resource r, boolean gzip) throws IOException {
		// One-element array reuses the shared gzip and close logic.
		textFileOutput(response, new Resource[] { r }, gzip);
	}

	/**
	 * 依次输出各文件，文件之间以换行分隔
	 */
	public void textFileOutput(HttpServletResponse response, Resource[] rs, boolean gzip) throws IOException {
		OutputStream out = response.getOutputStream();
		if (gzip) {
			response.setHeader("Content-Encoding", "gzip");
			out = new GZIPOutputStream(out);
		}
		for (int i = 0; i < rs.length; i++) {
			// Newline only between resources: three resources get two.
			if (i > 0) {
				out.write('\n');
			}
			IOUtils.write(rs[i].getInputStream(), out);
		}
		// Closing finishes the gzip trailer; without it compressed output is cut short.
		out.close();
	}

	public void binaryFileOutput(HttpServletResponse response, Resource r) throws IOException {
		IOUtils.write(r.getInputStream(), response.getOutputStream());
	}
}
