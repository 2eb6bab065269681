package io.audioengine.mobile

import com.jakewharton.rxrelay.PublishRelay
import com.jakewharton.rxrelay.Relay
import com.jakewharton.rxrelay.SerializedRelay
import javax.inject.Inject
import rx.Observable

/**
 * Carries the playback requests (play, pause, resume, stop, seek, next, previous) to the
 * PlaybackRequestManager.
 */
class RequestBus @Inject constructor() {

    private val _bus: Relay<Any, Any> = SerializedRelay<Any, Any>(PublishRelay.create<Any>())

    fun send(o: Any) {
        _bus.call(o)
    }

    fun toObserverable(): Observable<Any> {
        return _bus
    }
}
