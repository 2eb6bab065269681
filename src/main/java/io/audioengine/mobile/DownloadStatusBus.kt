/*
 * Same relay pattern for DownloadStatus values: send emits to everyone currently subscribed to the
 * Observable that toObserverable returns.
 */
package io.audioengine.mobile

import com.jakewharton.rxrelay.PublishRelay
import com.jakewharton.rxrelay.Relay
import com.jakewharton.rxrelay.SerializedRelay
import rx.Observable

class DownloadStatusBus {

    /**
     * Statuses sent while hasObservers is false are simply lost, since a publish relay replays
     * nothing.
     */
    private val _bus: Relay<DownloadStatus, DownloadStatus> = SerializedRelay<DownloadStatus, DownloadStatus>(PublishRelay.create<DownloadStatus>())

    fun send(o: DownloadStatus) {
        _bus.call(o)
    }

    fun toObserverable(): Observable<DownloadStatus> {
        return _bus
    }

    fun hasObservers(): Boolean {
        return _bus.hasObservers()
    }
}
