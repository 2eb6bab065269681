package com.evlalio.leamos.audiobook.models

/**
 * Listening metrics of one session of an audiobook, reported by EventsManager.logListenBook.
 * secondsPlayed counts progress events (one a second); lastMinute is the position in seconds as
 * the book stores it.
 */
class UserListeningActivity {
    var isbn: String? = null
    var secondsPlayed: Long = 0
    var lastChapter: String? = null
    var lastMinute: String? = null
    var totalSeconds: Long = 0
    @get:JvmName("isSlider")
    var slider: Boolean = false
}
