package data.sqlite;

import android.database.sqlite.SQLiteProgram;

import storage.SqlBindable;

/**
 * Implementation of {@link SqlBindable} that wraps a {@link SQLiteProgram}
 */
class FrameworkProgram implements SqlBindable {

  /**
   * For a FrameworkStatement this is the same object as its statement, so binds made here apply to
   * that statement.
   */
  private final SQLiteProgram program;

  FrameworkProgram(SQLiteProgram program) {
    this.program = program;
  }

  /**
   * Bind a byte array value to this statement.
   *
   * @param index The 1-based index to bind at
   * @param value The byte array value to bind
   */
  @Override public void bindBlob(int index, byte[] value) {
    // Indexes follow SQLite numbering and start at 1, not 0.
    program.bindBlob(index, value);
  }

  /**
   * Bind a String value to this statement.
   *
   * @param value The String value to bind
   */
  @Override public void bindString(int index, String value) {
    program.bindString(index, value);
  }

  /**
   * Bind a double value to this statement.
   *
   * @param value The value to bind
   */
  @Override public void bindDouble(int index, double value) {
    program.bindDouble(index, value);
  }

  /**
   * Closes the wrapped program.
   */
  @Override public void close() {
    // Releases the wrapped program; it should not be bound or run afterwards.
    program.close();
  }

  /**
   * Bind a NULL value to this statement.
   *
   * @param index The 1-based index to bind at
   */
  @Override public void bindNull(int index) {
    program.bindNull(index);
  }

  /**
   * Bind a long value to this statement.
   *
   * @param index The 1-based index to bind at
   * @param value The value to bind
   */
  @Override public void bindLong(int index, long value) {
    program.bindLong(index, value);
  }
}
