/* Stand-in for the ctd core library's servlet helpers (ctd.util.ServletUtils). */
package ctd.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {

	public static boolean isAcceptGzip(HttpServletRequest request) {
		String encoding = request.getHeader("Accept-Encoding");
		return encoding != null && encoding.contains("gzip");
	}

	/**
	 * 客户端缓存未过期时回答304并返回false，否则写出缓存头并返回true
	 */
	public static boolean checkAndSetExpiresHeaders(HttpServletRequest request, HttpServletResponse response,
			long lastModified, long expiresSeconds) {
		long since = request.getDateHeader("If-Modified-Since");
		if (since != -1 && lastModified / 1000 <= since / 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return false;
		}
		response.setDateHeader("Last-Modified", lastModified);
		response.setHeader("Cache-Control", "max-age=" + expiresSeconds);
		response.setDateHeader("Expires", System.currentTimeMillis() + expiresSeconds * 1000);
		return true;
	}

	public static void setNoCacheHeader(HttpServletResponse response) {
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setDateHeader("Expires", 0);
	}

	public static String getIpAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (S.isEmpty(forwarded)) {
			return request.getRemoteAddr();
		}
		return S.substringBefore(forwarded, ",").trim();
	}
}
