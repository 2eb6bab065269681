/*
 * Wires a HomePresenter. Two Retrofit services of the reified type T are created, one from the
 * download instance and one from the regular instance. Each is set on its repository before the
 * repositories are wrapped as the presenter's two use cases.
 */
package com.evlalio.leamos.home.core.factory

import android.content.Context

import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.interfaces.HomeContract
import com.evlalio.leamos.home.core.interfaces.HomeRepository
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.core.repository.ApiBaseRepository
import com.evlalio.leamos.retrofit.RetrofitClient

class HomeFactory {

    companion object {

        /**
         * Because the function is inline and T is reified, T::class.java can name the service
         * interface chosen at the call site.
         */
        inline fun <reified T> createHomePresenter(
            view: HomeContract.View,
            context: Context,
            downloadRepo: ApiBaseRepository<T>,
            searchRepo: ApiBaseRepository<T>
        ): HomeContract.Presenter {

            val retrofitDownload =
                RetrofitClient().getRetrofitInstanceDownload().create(T::class.java)
            val retrofitSearch =
                RetrofitClient().getRetrofitInstance().create(T::class.java)

            downloadRepo.setService(retrofitDownload)
            searchRepo.setService(retrofitSearch)

            // Each cast throws ClassCastException unless that repository also implements
            // HomeRepository; the search repository feeds the home data and the download
            // repository feeds the user's books.
            val newHomeData = GetHomeData(searchRepo as HomeRepository)
            val getMyData = GetMyData(downloadRepo as HomeRepository)


            return HomePresenter(view, context, newHomeData, getMyData)
        }
    }
}
