/*
 * Fans DownloadRequest values out to subscribers: send pushes each request into one relay, and
 * toObserverable returns that same relay as the Observable to subscribe to.
 */
package io.audioengine.mobile

import com.jakewharton.rxrelay.PublishRelay
import com.jakewharton.rxrelay.Relay
import com.jakewharton.rxrelay.SerializedRelay
import javax.inject.Inject
import rx.Observable

class DownloadRequestBus @Inject constructor() {

    /**
     * A publish relay keeps no history, so subscribers get only requests sent after they
     * subscribe; the serialized wrapper orders calls coming from several threads.
     */
    private val _bus: Relay<DownloadRequest, DownloadRequest> = SerializedRelay<DownloadRequest, DownloadRequest>(PublishRelay.create<DownloadRequest>())

    fun send(o: DownloadRequest) {
        _bus.call(o)
    }

    fun toObserverable(): Observable<DownloadRequest> {
        return _bus
    }

    fun hasObservers(): Boolean {
        return _bus.hasObservers()
    }
}
