/* Stand-in for the ctd core library's application (ctd.app.Application): <application id name><module id name script/>…</application>. */
package ctd.app;

import ctd.controller.Configurable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Application implements Configurable {

	private final String id;

	private final String name;

	private final long lastModify;

	private final List<ApplicationNode> modules = new ArrayList<ApplicationNode>();

	public Application(String id, Element define, long lastModify) {
		this.id = id;
		this.name = define.attributeValue("name");
		this.lastModify = lastModify;
		for (Element m : define.elements("module")) {
			modules.add(new ApplicationNode(m));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public long getlastModify() {
		return lastModify;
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
