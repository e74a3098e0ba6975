/*
 * Exercises FrameworkDatabase over an in-memory SQLite database, and the pool behind
 * ReusableQuery. JUnit makes a new instance per test, so each test gets a fresh database.
 */
package data.sqlite

import android.database.sqlite.SQLiteDatabase
import app.db.ReusableQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameworkDatabaseTest {
    private val db = FrameworkDatabase(SQLiteDatabase.create(null))

    @Test
    fun runsSqlWithBoundValues() {
        db.execSQL("CREATE TABLE score (name TEXT, wins INTEGER)")
        db.execSQLWithArgs("INSERT INTO score VALUES (?, ?)", arrayOf("ann", 3))
        val insert = db.prepare("INSERT INTO score VALUES (?, ?)")
        insert.bindString(1, "bob")
        insert.bindLong(2, 5)
        // executeInsert returns the new row id: ann was row 1, so bob is row 2.
        assertEquals(2L, insert.executeInsert())
        val update = db.prepare("UPDATE score SET wins = wins + 1 WHERE wins > ?")
        update.bindLong(1, 2)
        // wins > 2 matches ann (3) and bob (5), so two rows change and bob reaches 6.
        assertEquals(2, update.executeUpdateDelete())

        val query = ReusableQuery.obtain("SELECT wins FROM score WHERE name = ?", 1)
        query.bindString(1, "bob")
        db.query(query).use { cursor ->
            cursor.moveToFirst()
            assertEquals(6, cursor.getInt(0))
        }
    }

    @Test
    fun pooledQueryIsReusedOnlyAfterRelease() {
        val first = ReusableQuery.obtain("SELECT 1", 2)
        // While first is held, obtain hands out a different object.
        assertNotSame(first, ReusableQuery.obtain("SELECT 2", 2))
        first.release()
        val again = ReusableQuery.obtain("SELECT ?", 1)
        assertSame(first, again)
        // After release the same object comes back with the new SQL, even though it now asks for 1
        // argument instead of 2.
        assertEquals("SELECT ?", again.sql)
    }
}
