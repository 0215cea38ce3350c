/*
 * Supplies client cache lifetimes in seconds; the static field makes one value shared by every
 * controller.
 */
package ctd.mvc.controller;

/**
 * MVC控制器基类，提供资源在客户端的缓存时间
 */
public class MVCController {

	private static long defaultExpires = 0;

	/**
	 * 客户端可缓存资源的秒数
	 */
	public long getDefaultExpires() {
		return defaultExpires;
	}

	public void setDefaultExpires(long seconds) {
		defaultExpires = seconds;
	}

	/**
	 * 指定资源的客户端缓存秒数
	 */
	public long getFileExpires(String id) {
		// Each id gets the shared default.
		return getDefaultExpires();
	}
}
