/*
 * Calls the cleaner directly, without the extension, to check that failures leave the seeded data
 * unchanged.
 */
package pro.dratelix.dbcleaner

import java.sql.SQLException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(Seed::class)
class PostgresqlDatabaseCleanerTest {
    @Test
    fun `an unknown table in onlyTables throws and deletes nothing`() {
        val exception = assertThrows<IllegalArgumentException> {
            // other precedes the unknown x yet keeps its row, so names are checked before any
            // delete.
            PostgresqlDatabaseCleaner.cleanPostgresDb(onlyTables = listOf("other", "x"))
        }
        assertEquals("There is no table 'x' in database", exception.message)
        assertEquals(listOf(1, 1, 1), counts("parent", "child", "other"))
    }

    @Test
    fun `a failing delete rolls back rows and flags`() {
        // Deleting parent fails on child's non-deferrable foreign key, and other's surviving row
        // shows its earlier delete was rolled back.
        assertThrows<SQLException> { PostgresqlDatabaseCleaner.cleanPostgresDb(onlyTables = listOf("other", "parent")) }
        assertEquals(listOf(1, 1, 1), counts("parent", "child", "other"))
        assertEquals(flagsBefore, flags())
    }
}
