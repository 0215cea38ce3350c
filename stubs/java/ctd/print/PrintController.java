/* Stand-in for the ctd core library's PrintController (ctd.print): none of its definitions is used here, so it holds nothing. */
package ctd.print;

public class PrintController {

	private static final PrintController instance = new PrintController();

	public static PrintController instance() {
		return instance;
	}

	public void reloadAll() {
	}
}
