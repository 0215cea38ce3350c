/* Stand-in for the ctd core library's application definitions (ctd.app.ApplicationController): classpath <id>.app files. */
package ctd.app;

import ctd.controller.ConfigurableController;
import ctd.controller.exception.ControllerException;
import ctd.util.S;

import org.dom4j.Element;

public class ApplicationController extends ConfigurableController<Application> {

	private static final ApplicationController instance = new ApplicationController();

	private ApplicationController() {
		super("app");
	}

	public static ApplicationController instance() {
		return instance;
	}

	@Override
	protected Application create(String id, Element define, long lastModify) {
		return new Application(id, define, lastModify);
	}

	/**
	 * @param id appId.moduleId
	 */
	public static ApplicationNode lookupModuleNode(String id) {
		try {
			return instance.get(S.substringBeforeLast(id, ".")).getModule(S.substringAfterLast(id, "."));
		} catch (ControllerException e) {
			return null;
		}
	}
}
