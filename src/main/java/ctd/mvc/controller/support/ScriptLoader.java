/*
 * Serves JavaScript files from ResourceCenter with cache headers and optional gzip. A .jsc URL
 * names one dotted class or a comma-separated list, and each name maps to a .js path. A list is
 * sent as one combined response whose last-modified time is the newest file's and whose expiry is
 * the shortest of the files'. Plain .js paths are served for GET and HEAD using the path after the
 * context. checkAndSetExpiresHeaders decides whether a body is written. A FileNotFoundException
 * becomes a no-cache 404, and other I/O errors become a no-cache 500.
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
 * JS类文件加载器，同时支持单JS和多JS合并输出
 */
@Controller("mvcScriptLoader")
public class ScriptLoader extends FileOutputMVCConroller {

	private static final Logger logger = LoggerFactory
			.getLogger(ScriptLoader.class);

	@RequestMapping(value = "/**/{clz}.jsc", method = RequestMethod.GET)
	public void loadScript(@PathVariable String clz, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			if (clz.indexOf(",") < 0) {// 单个JS
				// Example: "a.b.Util" loads "/a/b/Util.js".
				Resource r = loadScriptWithClassName(clz);
				long lastModi = r.lastModified();

				long expiresSeconds = getFileExpires(clz);
				if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
						lastModi, expiresSeconds))
					return;

				response.setContentType("text/javascript");

				boolean gzip = ServletUtils.isAcceptGzip(request);
				textFileOutput(response, r, gzip);
			} else {// 多个JS
				// Example: "a.B,c.D" loads "/a/B.js" and "/c/D.js". A value of only commas splits
				// into an empty array, which leaves a zero modification time and the default
				// expiry.
				String classes[] = clz.split(",");
				long lastModi = 0;
				long expiresSeconds = this.getDefaultExpires();
				int n = classes.length;
				Resource[] rs = new Resource[classes.length];
				for (int i = 0; i < n; i++) {
					// clz is reassigned so that the catch blocks log the class that failed to
					// load.
					clz = classes[i];
					Resource r = loadScriptWithClassName(clz);
					rs[i] = r;
					// Example: files modified at 100 and 250 give 250, and expiries of 3600 and
					// 600 give 600.
					lastModi = Math.max(lastModi, r.lastModified());
					if(i==0){// 取各文件中最短的过期时间
						expiresSeconds = getFileExpires(clz);
					}else{
						expiresSeconds = Math.min(expiresSeconds,
								getFileExpires(clz));
					}
				}
				
				if (ServletUtils.checkAndSetExpiresHeaders(request, response,
						lastModi, expiresSeconds)) {
					response.setContentType("text/javascript");
					// Only the combined output sets a character encoding explicitly.
					response.setCharacterEncoding("utf-8");
					boolean gzip = ServletUtils.isAcceptGzip(request);
					textFileOutput(response, rs, gzip);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("scriptFile[" + clz + "] not found.");
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			logger.error("scriptFile[" + clz + "] IOException", e);
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Replaces each dot with a slash and appends ".js" under the root path.
	 */
	private Resource loadScriptWithClassName(String clz) throws IOException {
		StringBuffer path = new StringBuffer("/");
		path.append(clz.replaceAll("\\.", "/")).append(".js");
		return ResourceCenter.load(path.toString());
	}

	/**
	 * scriptFile HEAD请求
	 */
	@RequestMapping(value = "/**/*.js", method = RequestMethod.HEAD)
	public void ScriptFileHeadResponse(HttpServletRequest request,
			HttpServletResponse response) {
		String path = StringUtils.substringAfter(request.getRequestURI(),
				request.getContextPath());
		try {
			Resource r = ResourceCenter.load(path);
			if (!r.exists())
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			else {
				response.setContentType("text/javascript");
				// The resource length is cast to int for setContentLength.
				response.setContentLength((int) r.contentLength());
				long lastModi = r.lastModified();
				String clz = StringUtils.substringBefore(path, ".js");
				// The leading slash is kept, so "/a/b/Util.js" is looked up as ".a.b.Util". The
				// header check result is ignored because a HEAD response has no body.
				long expiresSeconds = getFileExpires(clz.replaceAll("/", "\\."));
				ServletUtils.checkAndSetExpiresHeaders(request, response,
						lastModi, expiresSeconds);
			}
		} catch (FileNotFoundException e) {
			logger.error("scriptFile[" + path + "] not found.");
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			logger.error("scriptFile[" + path + "] head response failed:", e);
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/**/*.js", method = RequestMethod.GET)
	public void loadScript(HttpServletRequest request,
			HttpServletResponse response) {
		String path = StringUtils.substringAfter(request.getRequestURI(),
				request.getContextPath());
		try {
			Resource r = ResourceCenter.load(path);
			// This 404 is sent without the no-cache header that the catch blocks add.
			if (!r.exists()) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setContentType("text/javascript");
			String clz = StringUtils.substringBefore(path, ".js");
			long expiresSeconds = getFileExpires(clz.replaceAll("/", "\\."));
			long lastModi = r.lastModified();
			// On true the file is written, gzipped when the client accepts it; on false the
			// headers alone answer.
			if (ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi, expiresSeconds)) {
				boolean gzip = ServletUtils.isAcceptGzip(request);
				textFileOutput(response, r, gzip);
			}
		} catch (FileNotFoundException e) {
			logger.error("scriptFile[" + path + "] not found.");
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			logger.error("scriptFile[" + path + "] io failed:", e);
			ServletUtils.setNoCacheHeader(response);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
