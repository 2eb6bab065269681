/*
 * Wraps a Play BillingClient for one subscription SKU on behalf of an activity. Construction
 * starts the connection, and once setup ends the SKU details are queried. That callback stores the
 * first result, publishes it as a Product through EventDispatcher and queries existing purchases.
 * buyProduct works only after the details arrive. Its result comes back through
 * onPurchasesUpdated, which acknowledges a completed purchase and then registers it with
 * SubscriptionsManager. getFreeTrialInfo waits on another thread for the same details, and
 * disconnect ends the connection and stops that wait.
 */
package com.evlalio.leamos.subscription

import android.app.Activity
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.models.Product
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.Network.SubscriptionsManager

import java.util.concurrent.Callable
import java.util.concurrent.Executors

class BillingManager(private val activity: Activity) : PurchasesUpdatedListener,
    PurchasesResponseListener, SkuDetailsResponseListener {

    /**
     * This object is the purchase listener, so results of launchBillingFlow arrive in
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    /**
     * Stays unset until a non-empty SKU details list arrives, which is why buyProduct and
     * getFreeTrialInfo check isInitialized before reading it.
     */
    private lateinit var mSkuDetails: SkuDetails
    private var mPurchase: Purchase? = null
    /**
     * disconnect clears this so the polling loop in getFreeTrialInfo can end without details.
     */
    private var isActive = true

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            // getProducts runs without checking the setup result code.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                getProducts()
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase in the list is handled, and a null list does nothing.
                purchases?.get(0)?.let {
                    handlePurchase(it)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Toast.makeText(activity, "Su suscripción se encuentra activa actualmente", Toast.LENGTH_LONG).show()
            }
            else -> {
                // Any other code, user cancellation included, is logged as a failed subscription
                // and reported through EventDispatcher.
                EventsManager.logSubscription(false, billingResult.debugMessage)
                EventDispatcher.subscriptionRegistered(false)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged) {
                    // A purchase that is already acknowledged skips both the acknowledgement and
                    // the registration below.
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                        // Register the subscription once it has been acknowledged
                        if (it.responseCode == BillingClient.BillingResponseCode.OK)
                            SubscriptionsManager.registerSubscription(
                                activity,
                                purchase.orderId,
                                purchase.purchaseToken
                            )
                    }
                }
            }
            Purchase.PurchaseState.PENDING -> {
                //Do nothing.
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                //Do nothing.
            }
            else -> {
            }
        }
    }

    fun getProducts() {
        val skuList = ArrayList<String>()
        skuList.add("leamos_1_ar")
        val params = SkuDetailsParams.newBuilder()
        // The SKU is queried as a subscription, and the answer comes back to onSkuDetailsResponse
        // on this object.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build(), this)
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<Purchase>,
    ) {
        when (billingResult.responseCode) {
            // ITEM_ALREADY_OWNED is treated like OK, and an empty list leaves mPurchase unchanged.
            BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (purchasesList.size > 0) {
                    mPurchase = purchasesList[0]
                }
            }
        }
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?,
    ) {
        // The details are stored before the code is checked, so a non-empty list under an error
        // code still fills mSkuDetails and releases getFreeTrialInfo.
        skuDetailsList?.firstOrNull()?.let {
            mSkuDetails = it
        }

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK response with an empty list fails this check and falls through to the
                // empty product event below.
                if (::mSkuDetails.isInitialized && mSkuDetails.sku.contains("leamos_1_ar")) {
                    val product = Product.init(mSkuDetails)

                    val products = arrayListOf(product)
                    // The results of this query arrive in onQueryPurchasesResponse.
                    billingClient.queryPurchasesAsync(mSkuDetails.type, this)
                    EventDispatcher.productsLoaded(products, billingResult.responseCode)
                    // Returning skips the empty-list event at the end, so a success sends only the
                    // one-product event.
                    return
                }
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            -> {
                // These codes, like billing and developer errors, only print and then fall through
                // to the empty product event.
                println("Problems with service connection: ${billingResult.debugMessage}")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                println("Unavailable billing service: ${billingResult.debugMessage}")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ERROR -> {
                println("Developer or fatal API error: ${billingResult.debugMessage}")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Toast.makeText(
                    activity,
                    "Ud. ya posee una suscripción activa.",
                    Toast.LENGTH_SHORT
                ).show()
                // Unlike the other codes, this one returns before the empty event, so listeners
                // get no productsLoaded call.
                return
            }
        }
        //Catch all errors and send 0 (empty) products.
        EventDispatcher.productsLoaded(arrayListOf(), billingResult.responseCode)
    }

    fun buyProduct() {
        // Before the details arrive, this does nothing.
        if (::mSkuDetails.isInitialized) {
            val billingFlowParams: BillingFlowParams =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetails)
                    .build()

            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }

    fun disconnect() {
        isActive = false
        billingClient.endConnection()
    }

    enum class InfoKeys { PRICE, DAYS }

    /**
     * Returns a Task that runs on a new single-thread executor. The callable polls every 200 ms
     * until the details are stored or disconnect clears isActive, then maps PRICE to the price
     * string and DAYS to the trial length in days.
     */
    fun getFreeTrialInfo(): Task<Map<InfoKeys, String>> {
        val callable = Callable<Map<InfoKeys, String>> {
            while (!::mSkuDetails.isInitialized && isActive) {
                Thread.sleep(200)
            }
            // Disconnected before the store answered: no trial to tell of (reading the details would throw).
            if (!::mSkuDetails.isInitialized) return@Callable emptyMap()
            var extractedDays = 0
            // For example, "P1W3D" becomes "1W3D", with indexD 3 and indexW 1, giving 3 + 1×7 = 10
            // days. Only D, W and M add days, and a month counts as 30. An index of 0 is skipped
            // because no number precedes the letter.
            val freeTrialPeriod = mSkuDetails.freeTrialPeriod.replaceFirst("P", "")
            val indexD = freeTrialPeriod.indexOf("D")
            val indexW = freeTrialPeriod.indexOf("W")
            val indexM = freeTrialPeriod.indexOf("M")
            if(indexD > 0) extractedDays += extractDays(freeTrialPeriod, indexD)
            if(indexW > 0) extractedDays += extractWeeks(freeTrialPeriod, indexW) * 7
            if(indexM > 0) extractedDays += extractMonths(freeTrialPeriod, indexM) * 30
            mapOf(
                InfoKeys.DAYS to "$extractedDays",
                InfoKeys.PRICE to mSkuDetails.price
            )
        }

        return Tasks.call(Executors.newSingleThreadExecutor(), callable)
    }

    /**
     * Scans the whole string from the end for the last Y, M or W and parses the digits after it up
     * to indexD. In "1W3D" the reversed "D3W1" has W at index 2, so startCount is 4 − 2 = 2 and
     * "3" is parsed. With no such letter, parsing starts at 0.
     */
    private fun extractDays(
        string: String,
        indexD: Int,
        possibleCharBefore: List<Char> = listOf('Y', 'M', 'W')
    ): Int {
        var startCount = 0
        for ((index, c) in string.reversed().withIndex()) {
            if (possibleCharBefore.contains(c)) {
                startCount = string.length - index
                break
            }
        }
        return string
            .subSequence(startCount, indexD)
            .toString()
            .toInt()
    }

    /**
     * The same scan looks only for Y or M. In "1W3D" there is neither, so startCount stays 0 and
     * "1" is parsed.
     */
    private fun extractWeeks(
        string: String,
        indexW: Int,
        possibleCharBefore: List<Char> = listOf('Y', 'M')
    ): Int {
        var startCount = 0
        for ((index, c) in string.reversed().withIndex()) {
            if (possibleCharBefore.contains(c)) {
                startCount = string.length - index
                break
            }
        }
        return string
            .subSequence(startCount, indexW)
            .toString()
            .toInt()
    }

    /**
     * Unlike the other two, this scans only the text before indexM, looking for a Y. In "1Y2M" the
     * prefix "1Y2" reversed has Y at index 1, so startCount is 3 − 1 = 2 and "2" is parsed.
     */
    private fun extractMonths(
        string: String,
        indexM: Int,
        possibleCharBefore: List<Char> = listOf('Y')
    ): Int {
        var startCount = 0
        for ((index, c) in string.subSequence(0, indexM).reversed().withIndex()) {
            if (possibleCharBefore.contains(c)) {
                startCount = string.subSequence(0, indexM).length - index
                break
            }
        }
        return string
            .subSequence(startCount, indexM)
            .toString()
            .toInt()
    }
}
