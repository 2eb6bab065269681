/*
 * Sums column 0 of every cursor row as a Long; an empty cursor yields 0.
 */
package io.audioengine.mobile

import android.database.Cursor
import rx.functions.Func1

class LongCountMapper : Func1<Cursor, Long> {

    private var total: Long = 0

    override fun call(cursor: Cursor): Long {
        if(cursor.moveToFirst()) {
            // total is a field that outlives each call, so it is cleared before every new sum.
            total = 0
            while(!cursor.isAfterLast) {
                total += cursor.getLong(0)
                cursor.moveToNext()
            }

            return total
        }
        return 0
    }
}
