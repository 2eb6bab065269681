/*
 * Result hook: onSucess gets the Retrofit Response whatever its body type, and onFail gets no
 * argument.
 */
package com.evlalio.leamos.home.core.interfaces

import retrofit2.Response

interface CallBack {
    fun onSucess(response: Response<*>)
    fun onFail()
}
