/* Stand-in for the ctd core library's schema definitions (ctd.schema.SchemaController): classpath <id>.sc files. */
package ctd.schema;

import ctd.controller.ConfigurableController;
import ctd.controller.exception.ControllerException;

import org.dom4j.Element;

public class SchemaController extends ConfigurableController<Schema> {

	private static final SchemaController instance = new SchemaController();

	private SchemaController() {
		super("sc");
	}

	public static SchemaController instance() {
		return instance;
	}

	@Override
	protected Schema create(String id, Element define, long lastModify) {
		return new Schema(id, define, lastModify);
	}

	/** 没有该schema时返回null */
	public Schema getSchema(String id) {
		try {
			return get(id);
		} catch (ControllerException e) {
			return null;
		}
	}
}
