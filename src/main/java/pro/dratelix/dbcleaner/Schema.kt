/*
 * Names the schema to clean; a method's value overrides its class's.
 */
package pro.dratelix.dbcleaner

annotation class Schema(val schema: String)
