/*
 * Loads two data sets for the home screen when the view is created and passes each result to the
 * view, substituting empty data on failure so the view still gets something to render. The
 * personal book list is requested only when the session holds a non-empty id token, while the home
 * catalog is requested every time. The two requests are started one after the other with separate
 * callbacks, and nothing here orders their results.
 */
package com.evlalio.leamos.home.core.presenter

import android.content.Context
import android.widget.Toast
import com.evlalio.leamos.home.core.actions.GetHomeData
import com.evlalio.leamos.home.core.actions.GetMyData
import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.interfaces.HomeContract
import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.utils.SessionManager
import retrofit2.Response

//Controller
class HomePresenter(private val view: HomeContract.View,
                    private val context: Context,
                    private val getHomeData: GetHomeData,
                    private val getMyData: GetMyData): HomeContract.Presenter {

    override fun onCreateView() {
        // Without a token the personal request is skipped entirely, so loadMyBooksData is not
        // called at all, not even with an empty list.
        if (SessionManager.shared.idToken.isNotEmpty()) getMyData.build(object : CallBack{
            override fun onSucess(response: Response<*>) {
                // A null body is routed to onFail, so the view receives an empty list instead.
                response.body()?.let {
                    val data = response.body() as MyBooksResponse
                    // A missing items list is treated as an empty one.
                    val collected = data.items ?: arrayListOf()
                    view.loadMyBooksData(collected)
                } ?: kotlin.run {
                    onFail()
                }
            }

            override fun onFail() {
                view.loadMyBooksData(arrayListOf())
            }
        })

        getHomeData.build(object : CallBack{
            override fun onSucess(response: Response<*>) {
                response.body()?.let {
                    val data = response.body() as NewHomeResponse
                    view.loadHomeData(data)
                } ?: kotlin.run {
                    onFail()
                }
            }

            override fun onFail() {
                // Unlike the personal list, a catalog failure also shows a toast, and the view
                // then receives a response whose four lists are all empty.
                Toast.makeText(context, "Hubo un problema de conexión con el servidor al traer la lista de libros", Toast.LENGTH_SHORT).show()
                view.loadHomeData(NewHomeResponse(arrayListOf(), arrayListOf(), arrayListOf(), arrayListOf()))
            }

        })
    }

}
