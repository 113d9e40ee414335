/*
 * One pg_trigger row with its oid, name and deferral flags.
 */
package pro.dratelix.dbcleaner.postgresutil

data class PostgresTrigger(val oid: Long, val tgname: String, val tgdeferrable: Boolean,
                           val tginitdeferred: Boolean)
