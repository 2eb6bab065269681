package io.audioengine.mobile

import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.Relay
import com.jakewharton.rxrelay.SerializedRelay
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable

/**
 * The player's state. A subscriber gets the current state at once, then each change, so the
 * blocking isPlaying/isPaused reads always find a value.
 */
@Singleton
class PlayerStateBus @Inject constructor() {

    private val _bus: Relay<PlayerState, PlayerState> =
            SerializedRelay<PlayerState, PlayerState>(BehaviorRelay.create<PlayerState>())

    fun send(o: PlayerState) {
        _bus.call(o)
    }

    fun toObserverable(): Observable<PlayerState> {
        return _bus
    }
}
