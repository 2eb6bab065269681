/*
 * Fetches home data and "my books" data through Retrofit and reports each result to a CallBack.
 * setService must be called before either fetch: while the service is null, both methods return
 * without calling the callback. getHomeData treats any status other than 200 as a failure.
 * getMyData passes every received response to onSucess and also logs each outcome with
 * EventsManager, using a start time kept in a field.
 */
package com.evlalio.leamos.home.modules.books

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.home.core.repository.ApiBaseRepository
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.LogError
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiBooksRepository : ApiBaseRepository<BooksService>(){
    private var service: BooksService? = null
    /**
     * Start time, in epoch milliseconds, of the latest getMyData request; each call overwrites it
     * before enqueuing.
     */
    private var initialTime: Long = 0

    override fun getService(): BooksService? {
        return service
    }

    override fun setService(service: BooksService?) {
        this.service = service
    }

    override fun getHomeData(callBack: CallBack) {
        // With no service, no request is sent and the callback gets neither onSucess nor onFail.
        if(this.getService() == null) return
        this.getService()!!.getHomeData().enqueue(object : Callback<NewHomeResponse>{
            override fun onResponse(
                call: Call<NewHomeResponse>,
                response: Response<NewHomeResponse>
            ) {
                // Only exactly 200 counts as success, so other 2xx codes such as 201 also go to
                // onFail.
                if(response.code() != 200){
                    callBack.onFail()
                    return
                }
                callBack.onSucess(response)
            }

            override fun onFailure(call: Call<NewHomeResponse>, t: Throwable) {
                callBack.onFail()
            }

        })
    }

    override fun getMyData(callBack: CallBack) {
        if(this.getService() == null) return
        val getLinksReq = this.getService()!!.getMyBooks()

        // Captured just before enqueue, so the logged start time comes before the network call.
        initialTime = Date().time

        getLinksReq.enqueue(object : Callback<MyBooksResponse>{
            override fun onResponse(
                call: Call<MyBooksResponse>,
                response: Response<MyBooksResponse>
            ) {
                // Any HTTP response, including error statuses, reaches onSucess and is logged as
                // successful; only transport failures reach onFailure.
                callBack.onSucess(response)
                EventsManager.logGetMyBooks(true, initialTime, null)
            }

            override fun onFailure(call: Call<MyBooksResponse>, t: Throwable) {
                callBack.onFail()
                // Code -1 marks a failure that has no HTTP status.
                EventsManager.logGetMyBooks(false, initialTime, LogError(-1, t.localizedMessage))
            }

        })
    }

}
