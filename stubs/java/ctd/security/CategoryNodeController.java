/* Stand-in for the ctd core library's CategoryNodeController (ctd.security): none of its definitions is used here, so it holds nothing. */
package ctd.security;

public class CategoryNodeController {

	private static final CategoryNodeController instance = new CategoryNodeController();

	public static CategoryNodeController instance() {
		return instance;
	}

	public void reloadAll() {
	}
}
