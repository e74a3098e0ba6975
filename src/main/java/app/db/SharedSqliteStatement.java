package app.db;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import storage.SqlStatement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One compiled statement of the database, shared by its callers: acquire hands it out while it is
 * free and a fresh one while it is held; release frees the shared one.
 */
public abstract class SharedSqliteStatement {
   /**
    * True while the shared statement is handed out; compareAndSet lets only one caller hold it at
    * a time.
    */
   private final AtomicBoolean lock = new AtomicBoolean(false);
   private final RoomDatabase database;
   private volatile SqlStatement statement;

   public SharedSqliteStatement(RoomDatabase database) {
      this.database = database;
   }

   /**
    * @return the SQL of the statement
    */
   protected abstract String createQuery();

   /**
    * A caller that finds it held gets a fresh statement of its own, which is not shared.
    */
   public SqlStatement acquire() {
      if (lock.compareAndSet(false, true)) {
         // Compiled on the first free acquire and kept for the later ones.
         if (statement == null) {
            statement = createNewStatement();
         }
         return statement;
      }
      return createNewStatement();
   }

   public void release(SqlStatement released) {
      // Compared by identity: only the shared statement frees the lock, and releasing a fresh one
      // leaves it as it is.
      if (released == statement) {
         lock.set(false);
      }
   }

   private SqlStatement createNewStatement() {
      return new RoomStatement(database.compileStatement(createQuery()));
   }

   /**
    * The database's compiled statement, seen as a {@link SqlStatement}.
    */
   private static final class RoomStatement implements SqlStatement {
      private final SupportSQLiteStatement delegate;

      RoomStatement(SupportSQLiteStatement delegate) {
         this.delegate = delegate;
      }

      @Override public void bindNull(int index) { delegate.bindNull(index); }

      @Override public void bindLong(int index, long value) { delegate.bindLong(index, value); }

      @Override public void bindDouble(int index, double value) { delegate.bindDouble(index, value); }

      @Override public void bindString(int index, String value) { delegate.bindString(index, value); }

      @Override public void bindBlob(int index, byte[] value) { delegate.bindBlob(index, value); }

      @Override public void close() {
         try {
            delegate.close();
         } catch (java.io.IOException e) {
            // A checked IOException from the delegate is rethrown unchecked, with it as the cause.
            throw new RuntimeException(e);
         }
      }

      @Override public int executeUpdateDelete() { return delegate.executeUpdateDelete(); }

      @Override public long executeInsert() { return delegate.executeInsert(); }
   }
}
