/* Stand-in for the ctd core library's dictionary item (ctd.dictionary.DictionaryItem): its attributes are its properties. */
package ctd.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class DictionaryItem extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final List<DictionaryItem> items = new ArrayList<DictionaryItem>();

	public DictionaryItem(Element define) {
		for (Attribute a : define.attributes()) {
			put(a.getName(), a.getValue());
		}
		for (Element it : define.elements("item")) {
			items.add(new DictionaryItem(it));
		}
	}

	public String getKey() {
		return (String) get("key");
	}

	public String getText() {
		return (String) get("text");
	}

	/** 直接下级条目 */
	public List<DictionaryItem> getItems() {
		return items;
	}
}
