/*
 * Shows home rows in a RecyclerView behind a loading dialog that cannot be cancelled.
 * onViewCreated builds the list and shows the dialog. onStart then creates a new HomePresenter
 * with the same two repositories as the books module and starts it. The presenter reports back
 * through loadHomeData, which fills HomeRowsAdapter and dismisses the dialog, while
 * loadMyBooksData does nothing here.
 */
package com.evlalio.leamos.home.modules.booksDemo

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.components.HomeRowsAdapter
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.interfaces.HomeContract
import com.evlalio.leamos.home.core.models.Book
import com.evlalio.leamos.home.core.models.MapNewHome
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.home.core.presenter.HomePresenter
import com.evlalio.leamos.home.modules.books.ApiBooksRepository
import com.evlalio.leamos.home.modules.books.BooksService
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.views.CustomAlertDialog
import java.util.ArrayList

class BooksDemoFragment : Fragment(), HomeContract.View {
    private lateinit var progressDialog: ProgressDialog
    private lateinit var presenter: HomeContract.Presenter

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var homeContent: RecyclerView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home_module, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homeContent = view.findViewById(R.id.home_content)
        viewManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // findAndCreateByMap casts the adapter back to HomeRowsAdapter, so it must stay that type.
        viewAdapter = HomeRowsAdapter(requireContext())

        homeContent.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(context?.getString(R.string.tv_loading))
        progressDialog.setCancelable(false)
        // Not cancelable, so it stays up until loadHomeData or findAndCreateByMap dismisses it,
        // or the view is destroyed.
        progressDialog.show()
    }

    override fun onDestroyView() {
        // The isInitialized check covers a view destroyed before onViewCreated set up the dialog,
        // because reading an unset lateinit throws.
        if (::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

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

        presenter = HomePresenter(
            this,
            requireActivity(),
            GetHomeData(homeDataRepository),
            GetMyData(myBooksRepository)
        )
        presenter.onCreateView()
    }

    override fun loadHomeData(response: NewHomeResponse) {
        // With no activity attached, the result is dropped and the dialog is left as it is.
        if (this.activity == null) return
        // A null map has nothing to display, so only the dialog is closed.
        if (response.map == null) {
            if (!this.isDetached && progressDialog.isShowing) progressDialog.dismiss()
        } else {
            findAndCreateByMap(response)
        }
    }

    /**
     * Left empty, so the my-books result from the presenter is ignored in this fragment.
     */
    override fun loadMyBooksData(response: ArrayList<Book>) {
    }


    private fun findAndCreateByMap(response: NewHomeResponse) {
        val maps: ArrayList<MapNewHome>? = response.map
        maps?.let {
            // An empty list leaves the adapter unchanged, but the dialog below is still dismissed.
            if(maps.size > 0){
                (homeContent.adapter as HomeRowsAdapter).setHomeData(response)
                (homeContent.adapter as HomeRowsAdapter).notifyDataSetChanged()
            }
        }
        // Runs whether or not rows were added, so a non-null response that reaches this point
        // always closes a showing dialog unless the fragment is detached.
        if (!this.isDetached && progressDialog.isShowing) progressDialog.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only this one request and result code pair shows the subscription dialog; every other
        // result goes only to the superclass.
        if (requestCode == 10001 && resultCode == 0)
            CustomAlertDialog.showSuccessSubscription(requireActivity())
    }

}
