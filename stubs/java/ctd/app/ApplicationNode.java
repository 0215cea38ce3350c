/* Stand-in for the ctd core library's application module (ctd.app.ApplicationNode): <module id name script/>. */
package ctd.app;

import org.dom4j.Element;

public class ApplicationNode {

	private final String id;

	private final String name;

	private final String script;

	public ApplicationNode(Element define) {
		this.id = define.attributeValue("id");
		this.name = define.attributeValue("name");
		this.script = define.attributeValue("script");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}
}
