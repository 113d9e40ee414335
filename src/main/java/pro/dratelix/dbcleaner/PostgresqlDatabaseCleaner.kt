/*
 * Deletes all rows from chosen PostgreSQL tables in one transaction while foreign-key checks are
 * put off until commit. A connection pool is built once from a classpath properties file. Each
 * clean call lists the schema's tables, narrows them by the only and exclude lists, and reads the
 * constraints and triggers tied to those tables. It sets their deferral flags in pg_catalog,
 * deletes the rows, writes the saved flags back and commits. Because the checks are deferred, the
 * tables can be deleted in any order.
 */
package pro.dratelix.dbcleaner

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.sql.Connection
import java.util.Properties
import javax.sql.DataSource
import pro.dratelix.dbcleaner.postgresutil.findAllConstraintTriggers
import pro.dratelix.dbcleaner.postgresutil.findAllTableConstraints
import pro.dratelix.dbcleaner.postgresutil.findAllTables
import pro.dratelix.dbcleaner.postgresutil.PostgresConstraint
import pro.dratelix.dbcleaner.postgresutil.PostgresTrigger

object PostgresqlDatabaseCleaner {
    private val dataSource: DataSource

    /**
     * Runs on first use of the object. The url, driver, username and password keys must all be
     * present, since casting a missing key to String throws and the object then fails to
     * initialize.
     */
    init {
        val dbCleanerPropertiesStream = this.javaClass
            .classLoader
            .getResourceAsStream("db-cleaner.properties")

        val properties = Properties()
        properties.load(dbCleanerPropertiesStream)

        val config = HikariConfig()
        with(config) {
            jdbcUrl = properties["url"] as String
            driverClassName = properties["driver"] as String
            username = properties["username"] as String
            password = properties["password"] as String
        }
        dataSource = HikariDataSource(config)
        dbCleanerPropertiesStream.close()
    }

    fun cleanPostgresDb(
        schemaToClean: String = "public",
        onlyTables: List<String> = emptyList(),
        excludeTables: List<String> = emptyList()
    ) {
        // use closes the connection, returning it to the pool, even when cleaning throws.
        dataSource.connection.use { connection ->
            val allTables = findAllTables(schemaToClean, connection)
            // Example: with tables [a, b, c], no only list and exclude [b], a and c are cleaned.
            // With only [a, x], x is not found and an IllegalArgumentException is thrown before
            // any row is deleted.
            val tablesToClean = if (onlyTables.isNotEmpty()) {
                throwExceptionIfIncorrectTableInList(onlyTables, allTables)

                onlyTables
            } else allTables
            val tablesToCleanWithoutExcludes = tablesToClean.filter { it !in excludeTables }

            cleanTables(schemaToClean, tablesToCleanWithoutExcludes, connection)
        }
    }

    private fun throwExceptionIfIncorrectTableInList(tablesToClean: List<String>, allTables: List<String>) {
        tablesToClean.forEach {
            if (it !in allTables) throw IllegalArgumentException("There is no table '$it' in database")
        }
    }

    private fun cleanTables(
        schemaToClean: String,
        tablesToClean: List<String>,
        connection: Connection
    ) {
        // Turning off auto-commit makes the catalog edits, the deletes and the restores one
        // transaction. A failure then undoes all of them together.
        connection.autoCommit = false
        try {
            val constraints = findAllTableConstraints(schemaToClean, tablesToClean, connection)
            // The constraints are marked deferrable and initially deferred so that foreign-key
            // checks run at commit rather than after each DELETE.
            setConstraintsDeferred(constraints, connection)
            val triggers = findAllConstraintTriggers(constraints, connection)

            setTriggersDeferred(triggers, connection)

            // Each table is written as a quoted, schema-qualified name. Example: schema public and
            // table my"t become "public"."my""t".
            tablesToClean.forEach { cleanTable(connection, "${quoteIdentifier(schemaToClean)}.${quoteIdentifier(it)}") }

            // The flag values captured when the constraints and triggers were read are written
            // back before commit, so the catalog ends as it started.
            restoreConstraints(constraints, connection)
            restoreTriggers(triggers, connection)
            connection.commit()
        } catch (ex: Exception) {
            connection.rollback()
            throw ex
        } finally {
            // Auto-commit is switched back on because the pooled connection is reused by later
            // calls.
            connection.autoCommit = true
        }
    }

    private fun setConstraintsDeferred(constraints: List<PostgresConstraint>, connection: Connection) {
        // An empty list would produce "IN ()", which is invalid SQL. Example: oids 16401 and 16402
        // become "IN (16401,16402)".
        if (constraints.isEmpty()) return

        val constraintsOids = constraints.map { it.oid }.joinToString(",")
        connection.createStatement().execute("UPDATE pg_catalog.pg_constraint SET condeferrable = true, condeferred = true\n" +
                "                                 WHERE oid IN ($constraintsOids)")
    }

    private fun setTriggersDeferred(triggers: List<PostgresTrigger>, connection: Connection) {
        if (triggers.isEmpty()) return

        val triggerOids = triggers.map { it.oid }.joinToString(",")
        connection.createStatement()
            .execute("UPDATE pg_catalog.pg_trigger SET tgdeferrable = true, tginitdeferred = true\n" +
                    "                                 WHERE oid IN ($triggerOids)")
    }

    private fun restoreConstraints(constraints: List<PostgresConstraint>, connection: Connection) {
        // A single prepared statement is reused for each constraint. An empty list executes
        // nothing.
        val preparedStatement = connection.prepareStatement("UPDATE pg_catalog.pg_constraint SET condeferrable = ?, condeferred = ? WHERE oid = ?")

        constraints.forEach {
            preparedStatement.setBoolean(1, it.condeferrable)
            preparedStatement.setBoolean(2, it.condeferred)
            preparedStatement.setLong(3, it.oid)
            preparedStatement.execute()
        }
    }

    private fun restoreTriggers(triggers: List<PostgresTrigger>, connection: Connection) {
        val preparedStatement = connection.prepareStatement("UPDATE pg_catalog.pg_trigger SET tgdeferrable = ?, tginitdeferred = ? WHERE oid = ?")

        triggers.forEach {
            preparedStatement.setBoolean(1, it.tgdeferrable)
            preparedStatement.setBoolean(2, it.tginitdeferred)
            preparedStatement.setLong(3, it.oid)
            preparedStatement.execute()
        }
    }

    /** Double quotes keep the name's case and characters as they are; an inner quote is doubled. */
    private fun quoteIdentifier(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    private fun cleanTable(connection: Connection, tableName: String) {
        // Removes every row, one table per statement.
        connection.createStatement().execute("DELETE FROM $tableName")
    }
}
