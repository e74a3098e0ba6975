/*
 * Pooled query object that records SQL text and typed arguments so they can be replayed onto a
 * real statement. obtain reuses the smallest pooled instance whose capacity covers the argument
 * count, or makes a new one. Callers fill slots with the bind methods, and bindTo copies them out.
 * release returns the instance to the shared pool, and trimPool bounds the pool's size.
 */
package app.db;

import storage.SqlBindable;
import storage.SqlQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ReusableQuery implements SqlQuery, SqlBindable {
   /**
    * Keyed by capacity with one instance per key, so releasing a second instance of equal capacity
    * replaces the first.
    */
   static final TreeMap<Integer, ReusableQuery> pool;
   private volatile String query;
   final int capacity;
   int argCount;
   final long[] longs;
   final double[] doubles;
   final String[] strings;
   final byte[][] blobs;
   /**
    * Per-slot type code: 1 null, 2 long, 3 double, 4 string, 5 blob; 0 means never bound and is
    * skipped by bindTo.
    */
   private final int[] types;

   private ReusableQuery(int capacity) {
      this.capacity = capacity;
      // One extra slot because bind indices start at 1, as in SQLite; slot 0 stays unused.
      int slots = capacity + 1;
      this.types = new int[slots];
      this.longs = new long[slots];
      this.doubles = new double[slots];
      this.strings = new String[slots];
      this.blobs = new byte[slots][];
   }

   /**
    * A pooled instance with capacity >= argumentCount is taken out of the pool, so no two callers
    * share it; otherwise a new one is made.
    */
   public static ReusableQuery obtain(String query, int argumentCount) {
	  TreeMap<Integer, ReusableQuery> treeMap = pool;
      synchronized(treeMap) {
         // ceilingEntry picks the smallest capacity not below argumentCount. Example: with pool
         // keys {2, 5, 8} and 4 arguments, the capacity-5 instance is taken.
         Map.Entry<Integer, ReusableQuery> entry = treeMap.ceilingEntry(argumentCount);
         if (entry != null) {
            treeMap.remove(entry.getKey());
            ReusableQuery pooled = entry.getValue();
            pooled.init(query, argumentCount);
            return pooled;
         }
      }

      ReusableQuery reusableQuery = new ReusableQuery(argumentCount);
      reusableQuery.init(query, argumentCount);
      return reusableQuery;
   }

   /**
    * Called under the pool lock from release. Once the pool holds more than 15 entries, it drops
    * the largest capacities until 10 remain; e.g. 16 entries lose 6.
    */
   private static void trimPool() {
      TreeMap<Integer, ReusableQuery> treemap = pool;
      if (treemap.size() > 15) {
         int countToRemove = treemap.size() - 10;
         Iterator<Integer> keysIterator = treemap.descendingKeySet().iterator();

         while(countToRemove-- > 0) {
            keysIterator.next();
            keysIterator.remove();
         }
      }
   }

   @Override
   public void bindBlob(int i, byte[] bs) {
      this.types[i] = 5;
      this.blobs[i] = bs;
   }

   @Override
   public void bindString(int i, String str) {
      this.types[i] = 4;
      this.strings[i] = str;
   }

   @Override
   public void bindDouble(int i, double d) {
      this.types[i] = 3;
      this.doubles[i] = d;
   }

   @Override
   public void bindTo(SqlBindable sQLiteStatement) {
      // Only slots 1 to argCount are replayed, so a larger reused instance sends none of its extra
      // slots.
      for(int i = 1; i <= this.argCount; ++i) {
         int type = this.types[i];
         if (type == 1) {
            sQLiteStatement.bindNull(i);
         } else if (type == 2) {
            sQLiteStatement.bindLong(i, this.longs[i]);
         } else if (type == 3) {
            sQLiteStatement.bindDouble(i, this.doubles[i]);
         } else if (type == 4) {
            sQLiteStatement.bindString(i, this.strings[i]);
         } else if (type == 5) {
            sQLiteStatement.bindBlob(i, this.blobs[i]);
         }
      }

   }

   @Override
   public String getSql() {
      return this.query;
   }

   @Override
   public void close() {
   }

   void init(String query, int argumentCount) {
      this.query = query;
      this.argCount = argumentCount;
   }

   @Override
   public void bindNull(int i) {
      this.types[i] = 1;
   }

   public void release() {
      TreeMap<Integer, ReusableQuery> treemap = pool;
      synchronized(treemap) {
         treemap.put(Integer.valueOf(this.capacity), this);
         trimPool();
      }
   }

   @Override
   public void bindLong(int i, long j) {
      this.types[i] = 2;
      this.longs[i] = j;
   }

   static {
      pool = new TreeMap<>();
   }
}
