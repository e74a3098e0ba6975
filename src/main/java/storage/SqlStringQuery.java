package storage;

/**
 * A query made of plain SQL, with no arguments to bind.
 */
public class SqlStringQuery implements SqlQuery {
  private final String sql;

  public SqlStringQuery(String sql) {
    this.sql = sql;
  }

  @Override public String getSql() {
    return sql;
  }

  /**
   * Nothing is bound, so any ? placeholder in the SQL stays unbound, which SQLite treats as NULL.
   */
  @Override public void bindTo(SqlBindable program) {
  }
}
