/* Stand-in for the ctd core library's schema (ctd.schema.Schema): <entry tableName alias><item id type key="true"/>…</entry>. */
package ctd.schema;

import ctd.controller.Configurable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Schema implements Configurable {

	private final String id;

	private final String tableName;

	private final String alias;

	private final long lastModify;

	private String key;

	private final List<SchemaItem> items = new ArrayList<SchemaItem>();

	public Schema(String id, Element define, long lastModify) {
		this.id = id;
		this.tableName = define.attributeValue("tableName");
		this.alias = define.attributeValue("alias");
		this.lastModify = lastModify;
		for (Element it : define.elements("item")) {
			items.add(new SchemaItem(it));
			if ("true".equals(it.attributeValue("key"))) {
				key = it.attributeValue("id");
			}
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public long getlastModify() {
		return lastModify;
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
