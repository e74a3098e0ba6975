package storage;

/**
 * A query: its SQL, and the arguments it binds onto the compiled program.
 */
public interface SqlQuery {
  String getSql();

  /**
   * This binds each argument by its 1-based index. A query with no arguments binds nothing.
   */
  void bindTo(SqlBindable program);
}
