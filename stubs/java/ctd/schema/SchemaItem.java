/* Stand-in for the ctd core library's schema item (ctd.schema.SchemaItem): <item id type><dic id filter/></item>. */
package ctd.schema;

import ctd.util.converter.ConversionUtils;

import org.dom4j.Element;

public class SchemaItem {

	private final String id;

	private final String type;

	private final DictionaryIndicator dic;

	public SchemaItem(Element define) {
		this.id = define.attributeValue("id");
		this.type = define.attributeValue("type", "string");
		Element d = define.element("dic");
		this.dic = d == null ? null : new DictionaryIndicator(d);
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public DictionaryIndicator getDic() {
		return dic;
	}

	/** 转为本字段类型的值：string、int、long、double */
	public Object toPersistValue(Object value) {
		switch (type) {
		case "int":
			return ConversionUtils.convert(value, Integer.class);
		case "long":
			return ConversionUtils.convert(value, Long.class);
		case "double":
			return ConversionUtils.convert(value, Double.class);
		default:
			return ConversionUtils.convert(value, String.class);
		}
	}
}
