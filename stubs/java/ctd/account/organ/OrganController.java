/* Stand-in for the ctd core library's OrganController (ctd.account.organ): none of its definitions is used here, so it holds nothing. */
package ctd.account.organ;

public class OrganController {

	private static final OrganController instance = new OrganController();

	public static OrganController instance() {
		return instance;
	}

	public void reloadAll() {
	}
}
