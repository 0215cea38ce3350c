/* Stand-in for the ctd core library's permission (ctd.account.accredit.Permission). */
package ctd.account.accredit;

public class Permission {

	private final Mode mode;

	public Permission(boolean accessible) {
		this.mode = new Mode(accessible);
	}

	public Mode getMode() {
		return mode;
	}

	public static class Mode {

		private final boolean accessible;

		Mode(boolean accessible) {
			this.accessible = accessible;
		}

		public boolean isAccessible() {
			return accessible;
		}
	}
}
