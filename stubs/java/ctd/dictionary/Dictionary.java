/* Stand-in for the ctd core library's dictionary (ctd.dictionary.Dictionary): <dic alias codeRule lock><item key text …>…</dic>, nesting is the tree. */
package ctd.dictionary;

import ctd.controller.AbstractConfigurable;
import ctd.util.S;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class Dictionary extends AbstractConfigurable {

	protected final List<DictionaryItem> items = new ArrayList<DictionaryItem>();

	public Dictionary(String id, Element define, long lastModify) {
		super(id, lastModify);
		for (Element it : define.elements("item")) {
			items.add(new DictionaryItem(it));
		}
	}

	public DictionaryItem getItem(String key) {
		return find(items, key);
	}

	private static DictionaryItem find(List<DictionaryItem> ls, String key) {
		for (DictionaryItem it : ls) {
			DictionaryItem found = key.equals(it.getKey()) ? it : find(it.getItems(), key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * parentKey下的条目（为空时为整棵树）；sliceType为0时取所有下级，其他值只取直接下级；有query时只留key或text包含它的条目
	 */
	public List<DictionaryItem> getSlice(String parentKey, Integer sliceType, String query) {
		List<DictionaryItem> from = items;
		if (!S.isEmpty(parentKey)) {
			DictionaryItem parent = getItem(parentKey);
			from = parent == null ? Collections.<DictionaryItem>emptyList() : parent.getItems();
		}
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		collect(from, sliceType != null && sliceType == 0, query, ls);
		return ls;
	}

	private static void collect(List<DictionaryItem> from, boolean all, String query, List<DictionaryItem> ls) {
		for (DictionaryItem it : from) {
			if (S.isEmpty(query) || S.contains(it.getKey(), query) || S.contains(it.getText(), query)) {
				ls.add(it);
			}
			if (all) {
				collect(it.getItems(), all, query, ls);
			}
		}
	}
}
