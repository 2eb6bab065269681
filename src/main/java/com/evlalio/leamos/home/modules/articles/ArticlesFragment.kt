/*
 * Articles tab of the home screen. It builds two ApiArticlesRepository instances, each bound to a
 * different Retrofit client, and passes them to a HomePresenter. It shows only books that are not
 * audiobooks.
 */
package com.evlalio.leamos.home.modules.articles

import android.content.Context
import android.os.Bundle
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.modules.BaseItemFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.retrofit.RetrofitClient

class ArticlesFragment : BaseItemFragment() {

    init {
        // This is set in init, so the layout id exists from construction on, before any lifecycle
        // method runs.
        resourceId = R.layout.fragment_home_module
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = requireActivity()
        val myRepository = ApiArticlesRepository()
        val homeRepository = ApiArticlesRepository()
        // Both services are set before the presenter is built and started, because a repository
        // with a null service drops every request without a reply.
        myRepository.setService(RetrofitClient().getRetrofitInstanceDownload().create(
            ArticlesService::class.java
        ))
        homeRepository.setService(RetrofitClient().getRetrofitInstance().create(
            ArticlesService::class.java
        ))
        // The user's own items go through the download client, the catalogue through the default one
        presenter = HomePresenter(
            this,
            context,
            GetHomeData(homeRepository),
            GetMyData(myRepository)
        )
        // Loading starts here in onCreate and uses the two repositories prepared above.
        presenter.onCreateView()
    }

    override fun moduleFilter(book: Book): Boolean {
        // A book with isAudiobook false is kept and one with true is dropped, whatever its kids
        // flag.
        return !book.isAudiobook
    }
}
