/*
 * Serves Flash content from ResourceCenter with cache headers. loadSWFModule takes a dotted class
 * name from a .mswf URL and maps it to a .swf file path. loadSWFFile and SWFFileHeadResponse use
 * the .swf or .swz path after the context path directly. Each handler derives a dotted name for
 * getFileExpires and passes it, with the resource's modification time, to
 * ServletUtils.checkAndSetExpiresHeaders. The GET handlers write the file only when that call
 * returns true. A FileNotFoundException becomes a no-cache 404, and other I/O errors become a 500.
 */
package ctd.mvc.controller.support;

import ctd.mvc.controller.FileOutputMVCConroller;
import ctd.resource.ResourceCenter;
import ctd.util.ServletUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 加载SWF类文件,包括swf和swz以及以mswf命令加载SWF模块
 */
@Controller("mvcSWFLoader")
public class SWFLoader extends  FileOutputMVCConroller {

	private static final Logger logger = LoggerFactory
			.getLogger(SWFLoader.class);

	@RequestMapping(value = "/**/{clz}.mswf", method = RequestMethod.GET)
	public void loadSWFModule(@PathVariable String clz,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			// Example: clz "a.b.Main" loads "/a/b/Main.swf", while the expiry is looked up with
			// the dotted name unchanged.
			Resource r = loadWithClassName(clz);
			long lastModi = r.lastModified();
			long expiresSeconds = getFileExpires(clz);
			// A false result means the headers already answer the request, so no body is written.
			if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi, expiresSeconds))
				return;
			response.setContentType("application/x-shockwave-flash");
			binaryFileOutput(response, r);
		} catch (FileNotFoundException e) {
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			logger.error("SWFFile[" + clz + "] not found.");
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("swfFile[" + clz + "] io failed:", e);
		}
	}

	/**
	 * SWFFile HEAD请求
	 */
	@RequestMapping(value = { "/**/*.swf", "/**/*.swz" }, method = RequestMethod.HEAD)
	public void SWFFileHeadResponse(HttpServletRequest request,
			HttpServletResponse response) {
		// Path relative to the context; for example, URI "/app/a/b/Main.swf" with context "/app"
		// gives "/a/b/Main.swf".
		String path = StringUtils.substringAfter(request.getRequestURI(),
				request.getContextPath());
		try {
			Resource r = ResourceCenter.load(path);
			if (!r.exists())
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			else {
				String clz = null;
				// Any path not ending in "swf" is handled as .swz, the only other extension these
				// mappings accept.
				if (path.endsWith("swf")) {
					clz = StringUtils.substringBefore(path, ".swf");
					response.setContentType("application/x-shockwave-flash");
				} else {
					clz = StringUtils.substringBefore(path, ".swz");
					response.setContentType("text/plain");
				}
				// The resource length is cast to int for setContentLength.
				response.setContentLength((int) r.contentLength());
				long lastModi = r.lastModified();
				// The leading slash is kept, so "/a/b/Main.swf" is looked up as ".a.b.Main". The
				// result of the header check is ignored because a HEAD response has no body.
				long expiresSeconds = getFileExpires(clz.replaceAll("/", "\\."));
				ServletUtils.checkAndSetExpiresHeaders(request, response,
						lastModi, expiresSeconds);
			}
		} catch (FileNotFoundException e) {
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			logger.error("SWFFile[" + path + "] not found.");
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("SWFFile[" + path + "] head response failed:", e);
		}
	}

	@RequestMapping(value = { "/**/*.swf", "/**/*.swz" }, method = RequestMethod.GET)
	public void loadSWFFile(HttpServletRequest request,
			HttpServletResponse response) {
		String path = StringUtils.substringAfter(request.getRequestURI(),
				request.getContextPath());

		try {
			Resource r = ResourceCenter.load(path);
			String clz = null;
			if (path.endsWith("swf")) {
				clz = StringUtils.substringBefore(path, ".swf");
				response.setContentType("application/x-shockwave-flash");
			} else {
				clz = StringUtils.substringBefore(path, ".swz");
				response.setContentType("text/plain");
			}
			// 去掉文件路径斜杠开头
			clz = clz.substring(1);
			long lastModi = r.lastModified();
			// With the leading slash already stripped, "/a/b/Main.swz" gives the expiry key
			// "a.b.Main".
			long expiresSeconds = getFileExpires(clz.replaceAll("/", "\\."));
			if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi, expiresSeconds))
				return;
			binaryFileOutput(response, r);
		} catch (FileNotFoundException e) {
			logger.error("SWFFile[" + path + "] not found.");
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			logger.error("SWFFile[" + path + "] IOException", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Builds an absolute .swf path from a dotted class name by replacing each dot with a slash.
	 */
	private Resource loadWithClassName(String clz) throws IOException {
		StringBuffer path = new StringBuffer("/");
		path.append(clz.replaceAll("\\.", "/")).append(".swf");
		return ResourceCenter.load(path.toString());
	}

}
