package com.evlalio.leamos.screens

/**
 * MainDemoActivity saves this as true every time it saves state.
 */
const val GOES_TO_BACK_OR_CHANGE_VIEW = "changed_status"
const val LAST_FRAGMENT_SHOWN = "last_fragment"
