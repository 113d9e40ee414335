package pro.dratelix.dbcleaner

/**
 * Defines the list of tables which should be affected while cleaning database
 */
annotation class OnlyTables(val tables: Array<String>)
