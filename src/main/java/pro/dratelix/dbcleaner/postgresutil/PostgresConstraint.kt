/*
 * One pg_constraint row with its table name, oid and deferral flags, built by
 * findAllTableConstraints.
 */
package pro.dratelix.dbcleaner.postgresutil

data class PostgresConstraint(val oid: Long,
                              val relname: String,
                              val conname: String,
                              val condeferrable: Boolean,
                              val condeferred: Boolean)
