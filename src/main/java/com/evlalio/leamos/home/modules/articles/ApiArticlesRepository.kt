/*
 * Loads article data over Retrofit and reports the result through a CallBack. getHomeData fetches
 * the catalogue and getMyData fetches the user's own links. Both calls run asynchronously through
 * enqueue and need setService to have been called first.
 */
package com.evlalio.leamos.home.modules.articles

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.home.core.repository.ApiBaseRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class ApiArticlesRepository : ApiBaseRepository<ArticlesService>() {

    private var service: ArticlesService? = null
    override fun getService() = service
    override fun setService(service: ArticlesService?) { this.service = service }

    override fun getHomeData(callBack: CallBack) {
        // With no service set, neither onSucess nor onFail is ever called, so the caller gets no
        // answer.
        if (service == null) return
        // The local copy is needed because a mutable property can't be smart-cast to non-null.
        val service = this.service!!

        service.getArticleData().enqueue(object : Callback<NewHomeResponse> {
            override fun onResponse(
                call: Call<NewHomeResponse>,
                response: Response<NewHomeResponse>
            ) {
                // Only exactly 200 counts as success, so a 204 and a 404 both end in onFail.
                if (response.code() != 200) {
                    callBack.onFail()
                } else {
                    callBack.onSucess(response)
                }
            }

            override fun onFailure(call: Call<NewHomeResponse>, t: Throwable) {
                callBack.onFail()
            }
        })
    }

    override fun getMyData(callBack: CallBack) {
        if (service == null) return
        val service = this.service!!

        service.getMyArticles().enqueue(object : Callback<MyBooksResponse> {
            override fun onResponse(
                call: Call<MyBooksResponse>,
                response: Response<MyBooksResponse>
            ) {
                // Any response that arrives reaches onSucess, whatever its status code; only
                // transport or parsing errors reach onFail.
                callBack.onSucess(response)
            }

            override fun onFailure(call: Call<MyBooksResponse>, t: Throwable) {
                callBack.onFail()
            }
        })
    }
}
