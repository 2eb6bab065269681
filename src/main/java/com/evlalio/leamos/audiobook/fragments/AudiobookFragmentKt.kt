/*
 * Holds the string key under which session data is passed.
 */
package com.evlalio.leamos.audiobook.fragments

const val SESSION = "session"
