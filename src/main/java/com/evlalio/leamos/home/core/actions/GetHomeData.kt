/*
 * Use case that hands its CallBack straight to the repository's getHomeData; the class and build
 * are open for overriding.
 */
package com.evlalio.leamos.home.core.actions

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.interfaces.HomeRepository

open class GetHomeData(private val homeRepository: HomeRepository) {
    open fun build(callBack: CallBack){
        homeRepository.getHomeData(callBack)
    }
}
