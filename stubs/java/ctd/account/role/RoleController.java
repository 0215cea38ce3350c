/* Stand-in for the ctd core library's role definitions (ctd.account.role.RoleController): classpath <id>.role files. */
package ctd.account.role;

import ctd.controller.ConfigurableController;

import org.dom4j.Element;

public class RoleController extends ConfigurableController<Role> {

	private static final RoleController instance = new RoleController();

	private RoleController() {
		super("role");
	}

	public static RoleController instance() {
		return instance;
	}

	@Override
	protected Role create(String id, Element define, long lastModify) {
		return new Role(id, define, lastModify);
	}
}
