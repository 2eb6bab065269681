package com.evlalio.leamos.screens

/**
 * Same key string as DISTANCE_Y; a Bundle keeps only the last put.
 */
const val LIST_DISTANCE_Y = "arg1"
