/*
 * Singleton channel: send pushes DownloadEvents and toObserverable streams them to subscribers.
 */
package io.audioengine.mobile

import com.jakewharton.rxrelay.PublishRelay
import com.jakewharton.rxrelay.SerializedRelay
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable
import rx.schedulers.Schedulers

@Singleton
class DownloadEventBus @Inject constructor() {

  /**
   * The serialized wrapper lets send be called from several threads. The publish relay delivers
   * only events sent after a subscriber joins.
   */
  private val _bus = SerializedRelay<DownloadEvent, DownloadEvent>(
    PublishRelay.create()
  )


  fun send(o: DownloadEvent) {
    _bus.call(o)
  }

  fun toObserverable(): Observable<DownloadEvent> {
    return _bus.subscribeOn(Schedulers.io())
  }

  fun hasObservers(): Boolean {
    return _bus.hasObservers()
  }

}
