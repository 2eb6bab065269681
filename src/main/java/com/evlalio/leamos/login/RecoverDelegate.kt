/*
 * Callback that reports the address a recovery email was sent to.
 */
package com.evlalio.leamos.login

interface RecoverDelegate {
    fun emailWasSendTo(email : String)
}
