/*
 * Extension helpers that add, replace, remove, show, hide, attach and detach fragments on an
 * activity's or fragment's manager. They key fragments by their class's simple name, so a fragment
 * added here with a tag can later be found by passing its class. Each helper commits only while
 * the manager's state is unsaved. Otherwise it either commits allowing state loss, when asked, or
 * drops the transaction without an error.
 */
package com.evlalio.leamos.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import kotlin.jvm.java
import kotlin.reflect.KClass

fun FragmentActivity.addFragment(fragment: Fragment,
                                 frameId: Int,
                                 addToStack: Boolean = false,
                                 allowStateLoss: Boolean = false,
                                 doPopBackFirst: Boolean = false) {
    val fm = supportFragmentManager
    // The pop is requested before the new transaction begins, so it is queued ahead of it and runs
    // first.
    if(doPopBackFirst) fm.popBackStack()
    val transaction = fm.beginTransaction()
    if (addToStack) {
        transaction.add(frameId, fragment, fragment.javaClass.simpleName).addToBackStack(fragment.tag)
    } else transaction.add(frameId, fragment, fragment.javaClass.simpleName)
    // If state is saved and allowStateLoss is false, no commit method is called and the add never
    // happens.
    if (!fm.isStateSaved) transaction.commit() else if (allowStateLoss) transaction.commitAllowingStateLoss()
}

/**
 * Same flow as addFragment, but any fragments already in frameId are replaced rather than stacked
 * on top.
 */
fun FragmentActivity.replaceFragment(fragment: Fragment,
                                     frameId: Int,
                                     addToStack: Boolean = false,
                                     allowStateLoss: Boolean = false,
                                     doPopBackFirst: Boolean = false) {
    val fm = supportFragmentManager
    if(doPopBackFirst) fm.popBackStack()
    val transaction = fm.beginTransaction()
    if (addToStack) {
        transaction.replace(frameId, fragment, fragment.javaClass.simpleName).addToBackStack(fragment.tag)
    } else transaction.replace(frameId, fragment, fragment.javaClass.simpleName)
    if (!fm.isStateSaved) transaction.commit() else if (allowStateLoss) transaction.commitAllowingStateLoss()
}

fun FragmentActivity.removeFragment(fragment: Fragment,
                                    allowStateLoss: Boolean = false,
                                    doPopBackFirst: Boolean = false) {
    val fm = supportFragmentManager
    if(doPopBackFirst) fm.popBackStack()
    // The fragment is removed only if the same instance is passed in; nothing is looked up by tag
    // here.
    fm.beginTransaction().remove(fragment).let {
        if(!fm.isStateSaved) it.commit() else if(allowStateLoss) it.commitAllowingStateLoss()
    }
}

fun Fragment.replaceChildFragment(fragment: Fragment,
                                  frameId: Int,
                                  addToStack: Boolean = true) {
    childFragmentManager.beginTransaction().let {
        // addToStack never adds a back-stack entry here; it only decides whether the fragment gets
        // its class-name tag. Without the tag, hideChild and showChild cannot find it later.
        if(addToStack) it.replace(frameId, fragment, fragment.javaClass.simpleName) else it.replace(frameId, fragment)
    }.let { if (!childFragmentManager.isStateSaved) it.commit() }
}

fun Fragment.addChildFragment(fragment: Fragment,
                              frameId: Int,
                              addToStack: Boolean = true) {
    childFragmentManager.beginTransaction().let {
        // As in replaceChildFragment, false means an untagged add with no back-stack effect.
        if(addToStack) it.add(frameId, fragment, fragment.javaClass.simpleName) else it.add(frameId, fragment)
    }.let { if (!childFragmentManager.isStateSaved) it.commit() }
}

fun FragmentManager.inTransaction(allowStateLoss: Boolean = false,
                                  doPopBackFirst: Boolean = false,
                                  func: FragmentTransaction.() -> FragmentTransaction) {
    if(doPopBackFirst) popBackStack()
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func().let {
        if(!isStateSaved) it.commit() else if(allowStateLoss)  it.commitAllowingStateLoss()
    }
}

fun FragmentActivity.detach(fragmentClass: KClass<*>) {
    // The lookup returns null when nothing was added under that class's name, and the whole call
    // then does nothing.
    supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let{
        supportFragmentManager.beginTransaction().detach(it).let{ trans ->
            if(!supportFragmentManager.isStateSaved) trans.commit()
        }
    }
}

fun Fragment.hideChild(fragmentClass: KClass<*>) {
    childFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let {
        childFragmentManager.beginTransaction().hide(it).let{ trans ->
            if(!childFragmentManager.isStateSaved) trans.commit()
        }
    }
}

fun FragmentActivity.attach(fragmentClass: KClass<*>) {
    supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let{
        supportFragmentManager.beginTransaction().attach(it).let{ trans ->
            if(!supportFragmentManager.isStateSaved) trans.commit()
        }
    }
}

/**
 * Shows an existing tagged child or, failing that, creates one and adds it into frameId.
 */
fun Fragment.showChild(frameId: Int, fragmentClass: KClass<*>) {
    childFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let {
        val trans = childFragmentManager.beginTransaction().show(it)
        if(!childFragmentManager.isStateSaved) trans.commit()
    } ?: {
        // newInstance needs a public no-argument constructor, and the cast throws if the class is
        // not a Fragment.
        val trans = childFragmentManager.beginTransaction().add(frameId, fragmentClass.java.newInstance() as Fragment, fragmentClass.simpleName)
        if(!childFragmentManager.isStateSaved) trans.commit()
    }()
}

fun FragmentActivity.hide(fragmentClass: KClass<*>) {
    supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let {
        supportFragmentManager.beginTransaction().hide(it).let{ trans ->
            if(!supportFragmentManager.isStateSaved) trans.commit()
        }
    }
}

fun FragmentActivity.show(frameId: Int, fragmentClass: KClass<*>) {
    supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)?.let {
        supportFragmentManager.beginTransaction().show(it).let{ trans ->
            if(!supportFragmentManager.isStateSaved) trans.commit()
        }
    } ?: {
        // A new instance is added under the class-name tag, so a second show call finds it and
        // only shows it.
        supportFragmentManager.beginTransaction().add(frameId, fragmentClass.java.newInstance() as Fragment, fragmentClass.simpleName).let{ trans ->
            if(!supportFragmentManager.isStateSaved) trans.commit()
        }
    }()
}

/**
 * Returns null if no fragment carries that class's simple name as its tag.
 */
fun FragmentActivity.findFragment(fragmentClass: KClass<*>) = supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)
