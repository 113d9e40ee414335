package pro.dratelix.dbcleaner

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * Test helpers: a plain JDBC connection to the database that db-cleaner.properties names, row
 * counts, and a snapshot of every constraint's and constraint trigger's deferral flags.
 */
private val properties = Properties().apply {
    load(Seed::class.java.classLoader.getResourceAsStream("db-cleaner.properties"))
}

private fun <T> connect(block: (Connection) -> T): T = DriverManager.getConnection(
    properties.getProperty("url"), properties.getProperty("username"), properties.getProperty("password")
).use(block)

private fun query(sql: String): String? = connect {
    val resultSet = it.createStatement().executeQuery(sql)
    resultSet.next()
    resultSet.getString(1)
}

fun counts(vararg tables: String): List<Int> = tables.map { query("SELECT count(*) FROM $it")!!.toInt() }

fun flags(): String? = query(
    "SELECT string_agg(concat(con.oid, con.condeferrable, con.condeferred, tg.oid, tg.tgdeferrable, " +
        "tg.tginitdeferred), ',' ORDER BY con.oid, tg.oid) " +
        "FROM pg_catalog.pg_constraint con LEFT JOIN pg_catalog.pg_trigger tg ON tg.tgconstraint = con.oid " +
        "WHERE con.connamespace::regnamespace::text IN ('public', 's1', 's2')"
)

/** The flags as they were right after seeding. */
var flagsBefore: String? = null

/**
 * Before each test, creates parent, child (two foreign keys to parent, one of them deferrable),
 * other and "Mixed", each with one row, and a view of other, in the schemas public, s1 and s2.
 * Registered before [DbCleanerExtension], so the rows are there when it cleans.
 */
class Seed : BeforeEachCallback {
    override fun beforeEach(context: ExtensionContext) {
        connect { connection ->
            listOf("public", "s1", "s2").forEach {
                connection.createStatement().execute(
                    "CREATE SCHEMA IF NOT EXISTS $it;" +
                        "DROP TABLE IF EXISTS $it.child, $it.parent, $it.other, $it.\"Mixed\" CASCADE;" +
                        "CREATE TABLE $it.parent (id int PRIMARY KEY);" +
                        "CREATE TABLE $it.child (id int, parent_id int REFERENCES $it.parent," +
                        " parent2_id int REFERENCES $it.parent DEFERRABLE);" +
                        "CREATE TABLE $it.other (id int);" +
                        "INSERT INTO $it.parent VALUES (1); INSERT INTO $it.child VALUES (1, 1, 1);" +
                        "INSERT INTO $it.other VALUES (1); CREATE VIEW $it.other_view AS SELECT * FROM $it.other;" +
                        "CREATE TABLE $it.\"Mixed\" (id int); INSERT INTO $it.\"Mixed\" VALUES (1);"
                )
            }
        }
        flagsBefore = flags()
    }
}
