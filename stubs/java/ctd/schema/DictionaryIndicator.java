/* Stand-in for the ctd core library's schema item dictionary (ctd.schema.DictionaryIndicator): <dic id filter='[…]'/>. */
package ctd.schema;

import ctd.util.JSONUtils;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

public class DictionaryIndicator {

	private final String id;

	private final List<?> filter;

	public DictionaryIndicator(Element define) {
		this.id = define.attributeValue("id");
		String exp = define.attributeValue("filter");
		try {
			this.filter = exp == null ? null : JSONUtils.parse(exp, List.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("dic[" + id + "] filter is not a JSON list: " + exp, e);
		}
	}

	public String getId() {
		return id;
	}

	public List<?> getFilter() {
		return filter;
	}
}
