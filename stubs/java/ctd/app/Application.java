/* Stand-in for the ctd core library's application (ctd.app.Application): <application id name><module id name script/>…</application>. */
package ctd.app;

import ctd.controller.AbstractConfigurable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Application extends AbstractConfigurable {

	private final String name;

	private final List<ApplicationNode> modules = new ArrayList<ApplicationNode>();

	public Application(String id, Element define, long lastModify) {
		super(id, lastModify);
		this.name = define.attributeValue("name");
		for (Element m : define.elements("module")) {
			modules.add(new ApplicationNode(m));
		}
	}

	public String getName() {
		return name;
	}

	public List<ApplicationNode> getModules() {
		return modules;
	}

	public ApplicationNode getModule(String moduleId) {
		for (ApplicationNode m : modules) {
			if (m.getId().equals(moduleId)) {
				return m;
			}
		}
		return null;
	}
}
