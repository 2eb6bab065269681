package com.evlalio.leamos.profile

/**
 * What ProfileFragment asks of its host: the account's state and the account actions behind its
 * buttons.
 */
interface ProfileDelegate {
    fun isLogged(): Boolean
    fun inKidsMode(): Boolean
    fun isSubscribed(): Boolean

    /** Switches to kids mode, then runs onDone. */
    fun enableKidsMode(onDone: () -> Unit)

    /** Leaves kids mode without a password (no account logged in), then runs onDone. */
    fun disableKidsMode(onDone: () -> Unit)

    /** Leaves kids mode if password is the account's; onDone tells whether it did. */
    fun disableKidsMode(password: String, onDone: (success: Boolean) -> Unit)

    fun changePassword()

    /** Asks for a new name; onDone gets whether it was changed, and the name and surname. */
    fun changeName(onDone: (success: Boolean, name: String, surName: String) -> Unit)

    fun openTyC()
    fun subscriptionInfo()
    fun closeSession()
}
