/*
 * Reads the kids setting from the server and applies it on the device. checkKids queues an
 * asynchronous request with the session's access token and hands any returned flag to
 * updateKidState, which saves the boolean in SessionManager before broadcasting it through
 * EventDispatcher.
 */
package com.evlalio.leamos.profile.kids

import android.content.Context
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class KidsUtils {

    companion object {
        fun checkKids(context: Context) {
            val token = SessionManager.shared.accessToken
            val call = RetrofitClient().getRetrofitInstanceCustomer(token).create(ServiceKids::class.java).getKids()
            call.enqueue(object : Callback<KidsProfile> {
                override fun onResponse(call: Call<KidsProfile>, response: Response<KidsProfile>) {
                    // The server's state is stored and announced, enabled or disabled.
                    val body = response.body()
                    // A null body, as Retrofit gives for error responses, leaves the saved state
                    // untouched.
                    if (body != null) updateKidState(body.kids)
                }

                override fun onFailure(call: Call<KidsProfile>, t: Throwable) {
                }
            })
        }

        fun updateKidState(kidSet: Int) {
            // Only 1 enables; 0, 2 or any other value disables.
            val state = when(kidSet) {
                1 -> true
                else -> false
            }
            SessionManager.shared.isKidsMode = state
            EventDispatcher.kidsMode(state)
        }
    }

}
