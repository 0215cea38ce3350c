/*
 * Stand-in for the ctd core library's definition controllers (ctd.controller): loads the classpath file
 * <id with dots as slashes>.<suffix> once, caches it until reloadAll().
 */
package ctd.controller;

import ctd.controller.exception.ControllerException;
import ctd.resource.ResourceCenter;
import ctd.util.xml.XMLHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.springframework.core.io.Resource;

public abstract class ConfigurableController<T extends Configurable> {

	private final String suffix;

	private final Map<String, T> store = new ConcurrentHashMap<String, T>();

	protected ConfigurableController(String suffix) {
		this.suffix = suffix;
	}

	public T get(String id) throws ControllerException {
		T t = store.get(id);
		if (t != null) {
			return t;
		}
		Resource r = ResourceCenter.load("classpath:", id.replace('.', '/') + "." + suffix);
		if (!r.exists()) {
			throw new ControllerException(ControllerException.INSTANCE_NOT_FOUND, suffix + "[" + id + "] not found.");
		}
		try {
			t = create(id, XMLHelper.getDocument(r.getInputStream()).getRootElement(), r.lastModified());
		} catch (ControllerException e) {
			throw e;
		} catch (Exception e) {
			throw new ControllerException(500, suffix + "[" + id + "] load failed: " + e.getMessage());
		}
		store.put(id, t);
		return t;
	}

	protected abstract T create(String id, Element define, long lastModify) throws ControllerException;

	public void reloadAll() {
		store.clear();
	}
}
