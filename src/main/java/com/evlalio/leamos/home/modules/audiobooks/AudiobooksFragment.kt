/*
 * Audiobooks tab of the home screen. It wires two ApiAudiobooksRepository instances into a
 * HomePresenter, one through the download client and one through the default client. It keeps only
 * audiobooks that are not kids' books. Once the view exists, it switches the rows adapter into
 * audio mode.
 */
package com.evlalio.leamos.home.modules.audiobooks

import android.content.Context
import android.os.Bundle
import android.view.View
import com.evlalio.leamos.R
import com.evlalio.leamos.home.components.HomeRowsAdapter
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.modules.BaseItemFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.retrofit.RetrofitClient

class AudiobooksFragment : BaseItemFragment() {

    init {
        // This is assigned at construction, so the layout id is already set when the lifecycle
        // starts.
        resourceId = R.layout.fragment_home_module
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = requireActivity()
        val myRepository = ApiAudiobooksRepository()
        val homeRepository = ApiAudiobooksRepository()
        // The services must be in place before presenter.onCreateView, because a repository with
        // no service silently skips its request.
        myRepository.setService(RetrofitClient().getRetrofitInstanceDownload().create(
            AudiobooksService::class.java
        ))
        homeRepository.setService(RetrofitClient().getRetrofitInstance().create(
            AudiobooksService::class.java
        ))
        // The user's own items go through the download client, the catalogue through the default one
        presenter = HomePresenter(
            this,
            context,
            GetHomeData(homeRepository),
            GetMyData(myRepository)
        )
        // Fetching starts in onCreate, before any view has been created.
        presenter.onCreateView()
    }

    override fun moduleFilter(book: Book): Boolean {
        // An audiobook with isFromKids true is dropped, and so is any book that is not an
        // audiobook.
        return book.isAudiobook && !book.isFromKids
    }

    /**
     * The nullable cast lets a missing adapter pass silently, but an adapter of any other type
     * would throw ClassCastException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (homeContent.adapter as HomeRowsAdapter?)?.isAudioMode = true
    }
}
