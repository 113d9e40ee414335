/*
 * Reads PostgreSQL catalog data for one schema through a JDBC connection. Table names from
 * findAllTables feed findAllTableConstraints, which returns the constraints on those tables. Those
 * constraints then feed findAllConstraintTriggers, which returns the triggers tied to them. Both
 * lookups return an empty list before querying when given empty input.
 */
package pro.dratelix.dbcleaner.postgresutil

import java.sql.Connection
import java.util.ArrayList
import java.util.LinkedList

/**
 * Returns the names of the schema's base tables that information_schema.tables lists. Views are
 * left out, since deleting from one fails or empties its base table. An unknown schema gives an
 * empty list.
 */
fun findAllTables(schema: String, connection: Connection): List<String> {
    val preparedStatement = connection.prepareStatement(
        "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_type = ?"
    )
    preparedStatement.setString(1, schema)
    preparedStatement.setString(2, "BASE TABLE")
    val resultSet = preparedStatement.executeQuery()
    val result = ArrayList<String>()
    while (resultSet.next()) {
        result.add(resultSet.getString(1))
    }
    return result
}

fun findAllTableConstraints(schema: String, tables: List<String>, connection: Connection)
            : List<PostgresConstraint> {

    // An empty IN () list does not parse in PostgreSQL, so no query runs without tables.
    if (tables.isEmpty())
        return emptyList()

    // one bind parameter per table name
    val tablePlaceholders = tables.joinToString(",") { "?" }

    // The namespace join uses the constraint's own namespace to filter by schema; the class join
    // supplies the table name.
    val statement = connection.prepareStatement(
        "SELECT con.oid, rel.relname, con.conname, con.condeferrable, con.condeferred\n" +
        "                                      FROM pg_catalog.pg_constraint con\n" +
        "                                           INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid\n" +
        "                                           INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace\n" +
        "                                      WHERE nsp.nspname = ? AND\n" +
        "                                            rel.relname in ($tablePlaceholders)"
    )
    statement.setString(1, schema)
    // Parameter 1 is the schema, so tables [a, b] bind at indices 2 and 3.
    tables.forEachIndexed { index, table -> statement.setString(index + 2, table) }
    val resultSet = statement.executeQuery()

    val result = LinkedList<PostgresConstraint>()
    while (resultSet.next()) {
        result.add(PostgresConstraint(resultSet.getLong(1), resultSet.getString(2), resultSet.getString(3),
        resultSet.getBoolean(4), resultSet.getBoolean(5)))
    }
    return result
}

fun findAllConstraintTriggers(constraints: List<PostgresConstraint>, connection: Connection)
: List<PostgresTrigger> {

    // Same guard as for tables: an empty IN list would not parse.
    if (constraints.isEmpty())
        return emptyList()

    // The Long oids go straight into the SQL text, e.g. [101, 202] gives IN (101,202).
    val constraintsOids = constraints.map { it.oid }.joinToString(",")

    // Only triggers whose tgconstraint matches one of the given constraint oids are returned.
    val resultSet = connection.createStatement().executeQuery(
        "SELECT oid, tgname, tgdeferrable, tginitdeferred\n" +
        "                                      FROM pg_catalog.pg_trigger WHERE tgconstraint  IN ($constraintsOids)"
    )

    val result = LinkedList<PostgresTrigger>()
    while (resultSet.next()) {
        result.add(PostgresTrigger(resultSet.getLong(1), resultSet.getString(2),
            resultSet.getBoolean(3), resultSet.getBoolean(4)))
    }
    return result
}
