package pro.dratelix.dbcleaner

/**
 * Defines the list of tables that should not be affected
 * while cleaning database
 */
annotation class ExcludeTables(val tables: Array<String>)
