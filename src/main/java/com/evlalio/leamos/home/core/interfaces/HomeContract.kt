/*
 * MVP contract: the View accepts the home payload and the user's book list, while the Presenter
 * exposes only onCreateView.
 */
package com.evlalio.leamos.home.core.interfaces

import com.evlalio.leamos.home.core.models.Book
import com.evlalio.leamos.home.core.models.NewHomeResponse

interface HomeContract {


    interface View {
        fun loadHomeData(response: NewHomeResponse)
        fun loadMyBooksData(response: ArrayList<Book>)

    }

    interface Presenter {
        fun onCreateView()


    }

}
