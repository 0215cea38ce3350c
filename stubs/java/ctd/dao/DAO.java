/* Stand-in for the ctd core library's DAO (ctd.dao.DAO): reads rows of the schema's table through Spring JdbcTemplate. */
package ctd.dao;

import ctd.controller.exception.ControllerException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class DAO<T> {

	private final String schemaId;

	private final JdbcTemplate jdbcTemplate;

	public DAO(String schemaId, JdbcTemplate jdbcTemplate) {
		this.schemaId = schemaId;
		this.jdbcTemplate = jdbcTemplate;
	}

	public String getSchemaId() {
		return schemaId;
	}

	/** 主键等于key的行，没有时为null */
	@SuppressWarnings("unchecked")
	public T get(Object key) throws ControllerException {
		Schema sc = SchemaController.instance().get(schemaId);
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(
				"select * from " + sc.getTableName() + " where " + sc.getKey() + " = ?", key);
		return rows.isEmpty() ? null : (T) rows.get(0);
	}
}
