/*
 * Base repository that holds a service of type T through abstract accessors; both HomeRepository
 * calls default to empty bodies that never invoke the callback.
 */
package com.evlalio.leamos.home.core.repository

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.interfaces.HomeRepository

abstract class ApiBaseRepository<T>: HomeRepository{
    abstract fun getService(): T?
    abstract fun setService(service: T?)
    override fun getHomeData(callBack: CallBack) {}
    override fun getMyData(callBack: CallBack) {}

}
