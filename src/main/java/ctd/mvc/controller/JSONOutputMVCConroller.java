/*
 * Writes an object as UTF-8 JSON into the response, gzip-compressed when asked.
 */
package ctd.mvc.controller;

import ctd.util.JSONUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 以JSON输出结果的控制器基类
 */
public class JSONOutputMVCConroller extends MVCController {

	public void jsonOutput(HttpServletResponse response, Object data, boolean gzip) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		OutputStream out = response.getOutputStream();
		if (gzip) {
			// Header must precede body bytes; the gzip stream then wraps the servlet stream.
			response.setHeader("Content-Encoding", "gzip");
			out = new GZIPOutputStream(out);
		}
		// Encoding matches the charset declared in the content type.
		JSONUtils.write(new OutputStreamWriter(out, "UTF-8"), data);
	}
}
