/* Stand-in for the ctd core library's compose dictionary (ctd.dictionary.support.ComposeDictionary): <dic class="ComposeDictionary"><dic id="…"/>…</dic>. */
package ctd.dictionary.support;

import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;

import java.util.List;

import org.dom4j.Element;

public class ComposeDictionary<T extends Dictionary> extends Dictionary {

	private final List<T> dictionaries;

	public ComposeDictionary(String id, Element define, long lastModify, List<T> dictionaries) {
		super(id, define, lastModify);
		this.dictionaries = dictionaries;
		for (T dic : dictionaries) {
			items.addAll(dic.getSlice(null, 1, null));
		}
	}

	public DictionaryItem getNavItem(String key) {
		for (T dic : dictionaries) {
			DictionaryItem it = dic.getItem(key);
			if (it != null) {
				return it;
			}
		}
		return null;
	}
}
