/*
 * Declares the database operations that the storage code calls. These are queries given as a
 * SqlQuery, which can be cancelled with a signal, plain SQL strings, compiled SqlStatements, and
 * begin, mark-successful and end transaction control.
 */
package storage;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

/**
 * A SQLite database, as the rest of the program sees it.
 */
public interface SqlDatabase {
  Cursor query(SqlQuery query);

  Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal);

  Cursor queryString(String sql);

  void execSQL(String sql);

  void execSQLWithArgs(String sql, Object[] bindArgs);

  SqlStatement prepare(String sql);

  void beginTransaction();

  void markTransactionSuccessful();

  void endTransaction();

  boolean inTransaction();

  boolean isOpen();

  String getPath();

  List<Pair<String, String>> getAttachedDbs();

  void close();
}
