/*
 * Checks that an entity insert adapter writes one row per insert call. It is built on a Room
 * database whose statement compiler goes straight to a plain SQLite helper. The test creates the
 * table on that helper, inserts two entities through the adapter, then reads the rows back through
 * the same helper.
 */
package app.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SqlStatement

@RunWith(RobolectricTestRunner::class)
class EntityInsertAdapterTest {
    /**
     * The callback creates and upgrades nothing, so the table exists only once the test runs its
     * own CREATE statement.
     */
    private val helper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) {}
                override fun onUpgrade(db: androidx.sqlite.db.SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())

    // Only the statement compiler of a Room database is reached by the adapter.
    private val room = object : RoomDatabase() {
        override fun createOpenHelper(config: DatabaseConfiguration) = helper
        override fun createInvalidationTracker() = InvalidationTracker(this, "player")
        override fun clearAllTables() {}
        // Statements compile against the same writable database the test later queries, so the
        // adapter's rows are visible to the check below.
        override fun compileStatement(sql: String): SupportSQLiteStatement = helper.writableDatabase.compileStatement(sql)
    }

    @Test
    fun insertsOneRowPerEntity() {
        helper.writableDatabase.execSQL("CREATE TABLE player (name TEXT)")
        val adapter = object : EntityInsertAdapter<String>(room) {
            override fun createQuery() = "INSERT INTO player VALUES (?)"
            // Binds the entity to the query's only placeholder; SQLite numbers placeholders from
            // 1.
            override fun bind(sqLiteStatement: SqlStatement, `object`: String) = sqLiteStatement.bindString(1, `object`)
        }
        adapter.insert("ann")
        adapter.insert("bob")
        helper.writableDatabase.query("SELECT name FROM player ORDER BY name").use { cursor ->
            assertEquals(2, cursor.count)
            // Sorted ascending, "ann" comes before "bob", so the last row must hold "bob".
            cursor.moveToLast()
            assertEquals("bob", cursor.getString(0))
        }
    }
}
