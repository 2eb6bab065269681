/*
 * Use case that passes its CallBack unchanged to the repository's getMyData; the class and build
 * are open for overriding.
 */
package com.evlalio.leamos.home.core.actions

import com.evlalio.leamos.home.core.interfaces.CallBack
import com.evlalio.leamos.home.core.interfaces.HomeRepository

open class GetMyData(private val homeRepository: HomeRepository) {
    open fun build(callBack: CallBack){
        homeRepository.getMyData(callBack)

    }
}
