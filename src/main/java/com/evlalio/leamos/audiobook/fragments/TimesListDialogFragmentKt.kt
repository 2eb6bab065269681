/*
 * Argument key for whether the timer list offers the off option.
 */
package com.evlalio.leamos.audiobook.fragments

const val SHOW_DESACTIVATE = "arg1"
