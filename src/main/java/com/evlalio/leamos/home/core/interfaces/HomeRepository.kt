/*
 * Data source for home content and the user's own books; both methods take a CallBack instead of
 * returning a value.
 */
package com.evlalio.leamos.home.core.interfaces

interface HomeRepository {

    fun getHomeData(callBack: CallBack)
    fun getMyData(callBack: CallBack)

}
