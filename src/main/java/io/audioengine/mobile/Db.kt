/*
 * Static helpers that read typed values from a Cursor, mostly by column name. Only the String
 * readers catch IllegalArgumentException and return null. getLong and getInt let a missing column
 * throw from getColumnIndexOrThrow. getBoolean builds on getInt and getDate builds on getLong, so
 * booleans are stored as integers and dates as epoch milliseconds.
 */
package io.audioengine.mobile

import android.database.Cursor
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * Utility for interacting with the database
 */
class Db private constructor() {
    /**
     * The constructor is private and init throws, so the class can never be instantiated, even via
     * reflection.
     */
    init {
        throw AssertionError("No instances.")
    }

    companion object {
        val BOOLEAN_TRUE = 1
        val BOOLEAN_FALSE = 0

        /**
         * SQLite doesn't store boolean values. We have to use Integers and always compare it
         * against [Db.BOOLEAN_TRUE] / [Db.BOOLEAN_FALSE]
         */
        @JvmStatic
        fun getBoolean(cursor: Cursor, columnName: String): Boolean {
            // Only an exact 1 is true: a stored 1 gives true, while 0 or 2 give false.
            return getInt(cursor, columnName) == BOOLEAN_TRUE
        }

        @JvmStatic
        fun getString(cursor: Cursor, column: Int): String? {
            try {
                return cursor.getString(column)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        @JvmStatic
        fun getString(cursor: Cursor, columnName: String): String? {
            try {
                val columnIndex = cursor.getColumnIndexOrThrow(columnName)
                return cursor.getString(columnIndex)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        @JvmStatic
        fun getLong(cursor: Cursor, columnName: String): Long {
            return cursor.getLong(cursor.getColumnIndexOrThrow(columnName))
        }

        @JvmStatic
        fun getInt(cursor: Cursor, columnName: String): Int {
            return cursor.getInt(cursor.getColumnIndexOrThrow(columnName))
        }

        @JvmStatic
        fun getDate(cursor: Cursor, columnName: String): Date {
            // The stored long is read as milliseconds since the epoch.
            return Date(getLong(cursor, columnName))
        }
    }

}
