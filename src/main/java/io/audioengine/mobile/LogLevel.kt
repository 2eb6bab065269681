package io.audioengine.mobile

import android.util.Log

/**
 * Lowest priority the engine logs; each level carries its android.util.Log priority.
 */
enum class LogLevel(val priority: Int) {
    ERROR(Log.ERROR)
}
