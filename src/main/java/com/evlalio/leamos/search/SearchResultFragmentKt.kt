/*
 * Declares the string constant TEXT_SEARCHED, reachable from Java as a static of
 * SearchResultFragmentKt.
 */
@file:JvmName("SearchResultFragmentKt")

package com.evlalio.leamos.search

const val TEXT_SEARCHED = "param1"
