/* Stand-in for the ctd core library's DAO factory (ctd.dao.DAOFactory): DAOs over the DataSource set in the Spring config. */
package ctd.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DAOFactory {

	private static JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public static <T> DAO<T> getDao(String daoId) {
		return new DAO<T>(daoId, jdbcTemplate);
	}
}
