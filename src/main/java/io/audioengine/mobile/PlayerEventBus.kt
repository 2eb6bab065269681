package io.audioengine.mobile

import com.jakewharton.rxrelay.PublishRelay
import com.jakewharton.rxrelay.Relay
import com.jakewharton.rxrelay.SerializedRelay
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable

/**
 * Playback events from the player and the request manager; subscribers get the events sent after
 * they subscribed.
 */
@Singleton
class PlayerEventBus @Inject constructor() {

    private val _bus: Relay<PlaybackEvent, PlaybackEvent> =
            SerializedRelay<PlaybackEvent, PlaybackEvent>(PublishRelay.create<PlaybackEvent>())

    fun send(o: PlaybackEvent) {
        _bus.call(o)
    }

    fun toObserverable(): Observable<PlaybackEvent> {
        return _bus
    }
}
