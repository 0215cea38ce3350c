/* Stand-in for the ctd core library's user definitions (ctd.account.user.UserController): classpath <id>.user files. */
package ctd.account.user;

import ctd.controller.ConfigurableController;

import org.dom4j.Element;

public class UserController extends ConfigurableController<User> {

	private static final UserController instance = new UserController();

	private UserController() {
		super("user");
	}

	public static UserController instance() {
		return instance;
	}

	@Override
	protected User create(String id, Element define, long lastModify) {
		return new User(id, define, lastModify);
	}
}
