/* Stand-in for the ctd core library's schema (ctd.schema.Schema): <entry tableName alias><item id type key="true"/>…</entry>. */
package ctd.schema;

import ctd.controller.AbstractConfigurable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Schema extends AbstractConfigurable {

	private final String tableName;

	private final String alias;

	private String key;

	private final List<SchemaItem> items = new ArrayList<SchemaItem>();

	public Schema(String id, Element define, long lastModify) {
		super(id, lastModify);
		this.tableName = define.attributeValue("tableName");
		this.alias = define.attributeValue("alias");
		for (Element it : define.elements("item")) {
			items.add(new SchemaItem(it));
			if ("true".equals(it.attributeValue("key"))) {
				key = it.attributeValue("id");
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	public String getAlias() {
		return alias;
	}

	/** 主键字段id */
	public String getKey() {
		return key;
	}

	public List<SchemaItem> getItems() {
		return items;
	}

	public SchemaItem getItem(String itemId) {
		for (SchemaItem it : items) {
			if (it.getId().equals(itemId)) {
				return it;
			}
		}
		return null;
	}
}
