/*
 * Fetches the kids home data and the user's kids books through a KidsService and reports each
 * outcome to a CallBack. setService must be called before either fetch. Calls are enqueued, so
 * results arrive asynchronously through Retrofit's Callback.
 */
package com.evlalio.leamos.home.modules.booksKids

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.home.core.repository.ApiBaseRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiKidsRepository: ApiBaseRepository<KidsService>() {
    private var service: KidsService? = null
    override fun getService() = service
    override fun setService(service: KidsService?) { this.service = service }

    override fun getHomeData(callBack: CallBack) {
        // With no service set, the method returns at once and the callback is never invoked, so a
        // caller gets neither success nor failure.
        val call = service?.kidsHomeData ?: return
        call.enqueue(object :
            Callback<NewHomeResponse> {
            override fun onResponse(
                call: Call<NewHomeResponse>,
                response: Response<NewHomeResponse>
            ) {
                // Only status 200 counts as success; any other code, including other 2xx codes
                // such as 204, goes to onFail.
                when (response.code()) {
                    200 -> {
                        callBack.onSucess(response)
                    }
                    else -> {
                        callBack.onFail()
                    }
                }
            }

            override fun onFailure(call: Call<NewHomeResponse>, t: Throwable) {
                callBack.onFail()
            }
        })
    }

    override fun getMyData(callBack: CallBack) {
        val call = service?.myKidsData ?: return
        call.enqueue(object : Callback<MyBooksResponse> {
            override fun onResponse(call: Call<MyBooksResponse>, response: Response<MyBooksResponse>) {
                // Unlike getHomeData, every HTTP response, including error codes such as 404 or
                // 500, is passed to onSucess; only transport failures reach onFail.
                callBack.onSucess(response)
            }

            override fun onFailure(call: Call<MyBooksResponse>, t: Throwable) {
                callBack.onFail()
            }
        })
    }
}
