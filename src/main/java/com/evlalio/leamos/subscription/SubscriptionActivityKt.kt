/*
 * Intent extra keys that SubscriptionActivity reads in onCreate to configure its screen.
 */
package com.evlalio.leamos.subscription

const val SHOW_SKIP_BUTTON = "showSkipButton"

const val SUBSCRIPTION_TEXT_BODY_ID = "subscriptionTextBodyId"
