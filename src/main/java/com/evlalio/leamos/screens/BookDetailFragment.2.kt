package com.evlalio.leamos.screens

/**
 * Same key string as LIST_DISTANCE_Y, so one Bundle cannot hold both.
 */
const val DISTANCE_Y = "arg1"
