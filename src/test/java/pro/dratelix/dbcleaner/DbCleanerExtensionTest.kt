/*
 * Each test runs on rows that Seed inserts first, one per table, and then DbCleanerExtension
 * cleans. Row counts then show which tables the annotations emptied. The nested classes check that
 * method-level OnlyTables, ExcludeTables and Schema annotations replace the class-level ones. They
 * also check that a table both listed and excluded keeps its rows.
 */
package pro.dratelix.dbcleaner

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(Seed::class, DbCleanerExtension::class)
class DbCleanerExtensionTest {
    @Test
    fun `empties every table of public, whatever the case of its name, and restores the deferral flags`() {
        // "\"Mixed\"" is quoted so the count hits the mixed-case table, and s1.parent keeps its
        // row because only public is cleaned without Schema.
        assertEquals(listOf(0, 0, 0, 0, 1), counts("parent", "child", "other", "\"Mixed\"", "s1.parent"))
        assertEquals(flagsBefore, flags())
    }

    @Nested
    @OnlyTables(["parent", "child"])
    inner class OnlyTablesTest {
        @Test
        fun `empties only the listed tables, parent before child`() =
            assertEquals(listOf(0, 0, 1), counts("parent", "child", "other"))

        @Test
        @OnlyTables(["other"])
        fun `a method annotation replaces the class one`() =
            assertEquals(listOf(1, 1, 0), counts("parent", "child", "other"))
    }

    @Nested
    @ExcludeTables(["other"])
    inner class ExcludeTablesTest {
        @Test
        fun `excluded tables keep their rows, and their views are not deleted from`() =
            assertEquals(listOf(0, 0, 1), counts("parent", "child", "other"))

        @Test
        @ExcludeTables(["parent", "child"])
        fun `a method annotation replaces the class one`() =
            assertEquals(listOf(1, 1, 0), counts("parent", "child", "other"))

        /**
         * The class excludes other and the method lists only other, so nothing is emptied.
         */
        @Test
        @OnlyTables(["other"])
        fun `a table in both lists is kept`() =
            assertEquals(listOf(1, 1, 1), counts("parent", "child", "other"))
    }

    @Nested
    @Schema("s1")
    inner class SchemaTest {
        @Test
        fun `empties the annotated schema and leaves public alone`() =
            assertEquals(listOf(0, 0, 0, 1, 1), counts("s1.parent", "s1.child", "s1.other", "parent", "s2.parent"))

        @Test
        @Schema("s2")
        fun `a method annotation replaces the class one`() =
            assertEquals(listOf(1, 0, 0, 0), counts("s1.parent", "s2.parent", "s2.child", "s2.other"))
    }
}
