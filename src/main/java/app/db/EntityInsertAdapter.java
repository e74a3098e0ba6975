/*
 * Insert helper over a shared compiled statement. Subclasses bind one entity's values, and insert
 * acquires the statement, binds, executes it, and releases it in finally even when binding or
 * execution throws.
 */
package app.db;

import androidx.room.RoomDatabase;

import storage.SqlStatement;

public abstract class EntityInsertAdapter<T> extends SharedSqliteStatement {
   public EntityInsertAdapter(RoomDatabase database) {
      super(database);
   }

   protected abstract void bind(SqlStatement sqLiteStatement, T object);

   public final void insert(T entity) {
      SqlStatement statement = acquire();

      try {
         bind(statement, entity);
         statement.executeInsert();
      } finally {
         release(statement);
      }
   }
}
