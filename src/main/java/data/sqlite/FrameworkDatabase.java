package data.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import storage.SqlDatabase;
import storage.SqlQuery;
import storage.SqlStatement;
import storage.SqlStringQuery;

import java.util.List;

/**
 * Implementation of a {@link SqlDatabase} that wraps a {@link SQLiteDatabase}.
 */
class FrameworkDatabase implements SqlDatabase {

  /**
   * Passed as the selection args so the framework binds nothing itself; each query binds its own
   * arguments inside the cursor factory.
   */
  private static final String[] NO_ARGS = new String[0];

  private static final String[] CONFLICT_CLAUSES =
      {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

  private final SQLiteDatabase database;

  FrameworkDatabase(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Runs the provided query and returns a cursor over the result set. The query binds its own
   * arguments to the compiled program.
   *
   * @param query the query to run
   * @return A {@link Cursor} object, which is positioned before the first entry.
   */
  @Override public Cursor query(SqlQuery query) {
    // The factory runs after the SQL is compiled and before the cursor is built, so this is where
    // the query's arguments reach the compiled program.
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override public Cursor newCursor(SQLiteDatabase sqLiteDatabase,
          SQLiteCursorDriver cursorDriver, String sql, SQLiteQuery sqLiteQuery) {
        query.bindTo(new FrameworkProgram(sqLiteQuery));
        return new SQLiteCursor(cursorDriver, sql, sqLiteQuery);
      }
    }, query.getSql(), NO_ARGS, null);
  }

  @Override public void execSQL(String sql) {
    database.execSQL(sql);
  }

  /**
   * Runs the provided SQL and returns a cursor over the result set.
   *
   * @param sql the SQL query
   * @return A {@link Cursor} object, which is positioned before the first entry.
   */
  @Override public Cursor queryString(String sql) {
    return query(new SqlStringQuery(sql));
  }

  @Override public SqlStatement prepare(String sql) {
    return new FrameworkStatement(database.compileStatement(sql));
  }

  @Override public void beginTransaction() {
    database.beginTransaction();
  }

  /**
   * Identity comparison: true only for this exact SQLiteDatabase instance, not for another
   * connection to the same file.
   */
  boolean wraps(SQLiteDatabase database) {
    return this.database == database;
  }

  @Override public void close() {
    database.close();
  }

  @Override public void markTransactionSuccessful() {
    database.setTransactionSuccessful();
  }

  /**
   * Runs the provided query and returns a cursor over the result set,
   * with support for cancellation.
   *
   * @param query the query to run
   * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
   * @return A {@link Cursor} object, which is positioned before the first entry.
   * @see Cursor
   */
  @Override public Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal) {
    // Same binding path as query; a null signal means the query cannot be cancelled.
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override public Cursor newCursor(SQLiteDatabase sqLiteDatabase,
          SQLiteCursorDriver cursorDriver, String sql, SQLiteQuery sqLiteQuery) {
        query.bindTo(new FrameworkProgram(sqLiteQuery));
        return new SQLiteCursor(cursorDriver, sql, sqLiteQuery);
      }
    }, query.getSql(), NO_ARGS, null, cancellationSignal);
  }

  @Override public boolean isOpen() {
    return database.isOpen();
  }

  @Override public void endTransaction() {
    database.endTransaction();
  }

  @Override public String getPath() {
    return database.getPath();
  }

  @Override public boolean inTransaction() {
    return database.inTransaction();
  }

  /**
   * The arguments go straight to the framework, which binds them positionally into the statement.
   */
  @Override public void execSQLWithArgs(String sql, Object[] bindArgs) {
    database.execSQL(sql, bindArgs);
  }

  @Override public List<Pair<String, String>> getAttachedDbs() {
    return database.getAttachedDbs();
  }
}
