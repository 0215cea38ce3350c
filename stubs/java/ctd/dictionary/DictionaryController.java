/* Stand-in for the ctd core library's dictionary definitions (ctd.dictionary.DictionaryController): classpath <id>.dic files. */
package ctd.dictionary;

import ctd.controller.ConfigurableController;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.support.ComposeDictionary;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class DictionaryController extends ConfigurableController<Dictionary> {

	private static final DictionaryController instance = new DictionaryController();

	private DictionaryController() {
		super("dic");
	}

	public static DictionaryController instance() {
		return instance;
	}

	@Override
	protected Dictionary create(String id, Element define, long lastModify) throws ControllerException {
		if (!"ComposeDictionary".equals(define.attributeValue("class"))) {
			return new Dictionary(id, define, lastModify);
		}
		List<Dictionary> dics = new ArrayList<Dictionary>();
		for (Element d : define.elements("dic")) {
			dics.add(get(d.attributeValue("id")));
		}
		return new ComposeDictionary<Dictionary>(id, define, lastModify, dics);
	}
}
