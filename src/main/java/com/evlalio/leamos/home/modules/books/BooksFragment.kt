/*
 * Sets up the books home module. It builds two repositories on different Retrofit clients, passes
 * them to a HomePresenter through the GetHomeData and GetMyData actions, and starts the presenter
 * when the fragment is created. moduleFilter keeps only entries that are not audiobooks.
 */
package com.evlalio.leamos.home.modules.books

import android.os.Bundle
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.modules.BaseItemFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.retrofit.RetrofitClient

class BooksFragment : BaseItemFragment(){
    init {
        this.resourceId = R.layout.fragment_home_module
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // "My books" goes through the download client, the home data through the default one
        val myBooksRepository = ApiBooksRepository()
        val homeDataRepository = ApiBooksRepository()
        myBooksRepository.setService(
            RetrofitClient().getRetrofitInstanceDownload()
                .create(BooksService::class.java)
        )
        homeDataRepository.setService(
            RetrofitClient().getRetrofitInstance()
                .create(BooksService::class.java)
        )

        // The fragment itself is the presenter's view; the default-client repository feeds
        // GetHomeData and the download-client repository feeds GetMyData.
        presenter = HomePresenter(
            this,
            requireActivity(),
            GetHomeData(homeDataRepository),
            GetMyData(myBooksRepository)
        )
        presenter.onCreateView()
    }

    override fun moduleFilter(book: Book): Boolean {
        // For example, a Book with isAudiobook false returns true and is kept.
        return !book.isAudiobook
    }
}
