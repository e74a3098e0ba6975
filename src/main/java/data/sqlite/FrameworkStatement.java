package data.sqlite;

import android.database.sqlite.SQLiteStatement;

import storage.SqlStatement;

/**
 * Implementation of {@link SqlStatement} that wraps a {@link SQLiteStatement}.
 */
class FrameworkStatement extends FrameworkProgram implements SqlStatement {

  /**
   * Same object the superclass binds into, kept with its concrete type so the execute calls need
   * no cast.
   */
  private final SQLiteStatement statement;

  FrameworkStatement(SQLiteStatement statement) {
    super(statement);

    this.statement = statement;
  }

  /**
   * Execute this SQL statement, if it is not a query. For example, CREATE TABLE, DROP TABLE,
   * INSERT, UPDATE, DELETE, etc.
   *
   * @return the number of rows affected by this statement
   */
  @Override public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

  /**
   * Execute this SQL statement and return the ID of the row inserted due to this call. The SQL
   * statement should be an INSERT for this to be a useful call.
   *
   * @return the row ID of the last row inserted
   */
  @Override public long executeInsert() {
    // The framework returns -1 when the insert does not succeed.
    return statement.executeInsert();
  }
}
