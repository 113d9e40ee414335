/*
 * Runs before each JUnit 5 test and empties database tables through PostgresqlDatabaseCleaner. It
 * reads the Schema, OnlyTables and ExcludeTables annotations from both the test class and the test
 * method, and for each kind the method's annotation wins over the class's. With none given, the
 * schema is "public" and both table lists are empty, so every table in that schema is cleaned.
 */
package pro.dratelix.dbcleaner

import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtensionContext

class DbCleanerExtension : BeforeEachCallback {
    override fun beforeEach(context: ExtensionContext) {
        val testClassAnnotations = context.testClass
            .map { it.annotations }
            .orElse(emptyArray<Annotation>())
            .toList()
        val testMethodAnnotations = context.element
            .map { it.annotations }
            .orElse(emptyArray<Annotation>())
            .toList()

        // Only the first annotation of each type is used. The cast cannot fail because find
        // already matched the type, and a miss gives null.
        val excludeTablesClassAnnotation = testClassAnnotations.find { it is ExcludeTables } as ExcludeTables?
        val excludeTablesMethodAnnotation = testMethodAnnotations.find { it is ExcludeTables } as ExcludeTables?
        val onlyTablesClassAnnotation = testClassAnnotations.find { it is OnlyTables } as OnlyTables?
        val onlyTablesMethodAnnotation = testMethodAnnotations.find { it is OnlyTables } as OnlyTables?
        val schemaClassAnnotation = testClassAnnotations.find { it is Schema } as Schema?
        val schemaMethodAnnotation = testMethodAnnotations.find { it is Schema } as Schema?

        val schema = findSchema(schemaMethodAnnotation, schemaClassAnnotation)
        val onlyTables = findOnlyTables(onlyTablesMethodAnnotation, onlyTablesClassAnnotation)
        val excludeTables = findExcludeTables(excludeTablesMethodAnnotation, excludeTablesClassAnnotation)
        PostgresqlDatabaseCleaner.cleanPostgresDb(schema, onlyTables, excludeTables)
    }

    private fun findSchema(schemaMethodAnnotation: Schema?, schemaClassAnnotation: Schema?): String =
        schemaMethodAnnotation?.schema
            ?: schemaClassAnnotation?.schema
            ?: "public"

    /**
     * A method annotation with an empty array gives an empty list rather than null, so it does not
     * fall back to the class's list, and the cleaner then treats that empty list as every table.
     */
    private fun findOnlyTables(
        onlyTablesMethodAnnotation: OnlyTables?,
        onlyTablesClassAnnotation: OnlyTables?
    ): List<String> = onlyTablesMethodAnnotation?.tables?.toList()
        ?: onlyTablesClassAnnotation?.tables?.toList()
        ?: emptyList()

    private fun findExcludeTables(
        excludeTablesMethodAnnotation: ExcludeTables?,
        excludeTablesClassAnnotation: ExcludeTables?
    ): List<String> = excludeTablesMethodAnnotation?.tables?.toList()
        ?: excludeTablesClassAnnotation?.tables?.toList()
        ?: emptyList()
}
