/*
 * Sets up the kids variant of the home module: a fragment with the kids background that shows only
 * books flagged as kids books. onCreate gives each of two repositories its own Retrofit service,
 * wraps them in the two actions and builds a HomePresenter before starting it.
 */
package com.evlalio.leamos.home.modules.booksKids

import android.os.Bundle
import android.view.View
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.modules.BaseItemFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.retrofit.RetrofitClient

class KidsFragment : BaseItemFragment() {

    /**
     * The layout id is assigned at construction, before any lifecycle callback runs.
     */
    init {
        resourceId = R.layout.fragment_home_module
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.kids_background)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isKids is set before the presenter exists, so it is already true when onCreateView runs
        // below.
        isKids = true
        // requireActivity throws IllegalStateException if the fragment is not attached; by
        // onCreate it is attached.
        val context = requireActivity()
        val repository = ApiKidsRepository()
        val repository1 = ApiKidsRepository()
        // The download instance serves the user's books, the default instance the home data
        val downloadService = RetrofitClient().retrofitInstanceDownload.create(
            KidsService::class.java
        )
        val defaultService = RetrofitClient().getRetrofitInstance().create(
            KidsService::class.java
        )
        // repository feeds GetMyData and repository1 feeds GetHomeData, so swapping these services
        // would send each request through the other Retrofit instance.
        repository.setService(downloadService)
        repository1.setService(defaultService)
        presenter = HomePresenter(
            this,
            context,
            GetHomeData(repository1),
            GetMyData(repository)
        )
        // Called last, once the presenter holds both actions.
        presenter.onCreateView()
    }

    /**
     * Keeps only books whose isFromKids flag is true.
     */
    override fun moduleFilter(book: Book): Boolean {
        return book.isFromKids
    }
}
