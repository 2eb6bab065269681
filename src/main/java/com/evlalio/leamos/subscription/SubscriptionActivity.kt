/*
 * Shows the subscription screen: it sets up the skip button and body text from launch extras,
 * loads the current book's cover with rounded corners, and shows the free-trial length fetched
 * from BillingManager. Purchasing runs through EventBus events. A ProductsLoadedEvent enables the
 * try-free button, whose click calls buyProduct. A SubscriptionRegisteredEvent then closes the
 * screen, either by opening the main activity or by returning SUBSCRIPTION_SUCCESS to the caller.
 * mIntent stays null until products load, which changes what the back button reports. onCreate
 * registers with EventBus, and onDestroy unregisters and disconnects billing.
 */
package com.evlalio.leamos.subscription

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.ProductsLoadedEvent
import com.evlalio.leamos.events.events.SubscriptionLoadedEvent
import com.evlalio.leamos.events.events.SubscriptionRegisteredEvent
import com.evlalio.leamos.events.events.SubscriptionsMetadataLoadedEvent
import com.evlalio.leamos.events.interfaces.BillingServiceListener
import com.evlalio.leamos.events.interfaces.SubscriptionsListener
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import de.greenrobot.event.EventBus

class SubscriptionActivity : AppCompatActivity(), SubscriptionsListener, BillingServiceListener {

    /**
     * SUBSCRIPTION_SUCCESS, SUBSCRIPTION_CANCEL and SUBSCRIPTION_ERROR are the result codes this
     * screen sets before finishing.
     */
    companion object {
        const val SUBSCRIPTION_SUCCESS = 0
        const val SUBSCRIPTION_CANCEL = 1
        const val SUBSCRIPTION_ERROR = 2
        const val REQUEST_CODE = 10001
    }

    /**
     * Null until the first ProductsLoadedEvent, then set to the launching intent; the back button
     * uses its nullness to pick the result code.
     */
    private var mIntent: Intent? = null
    private lateinit var mBillingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        EventsManager.logVisited("Suscribirse")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window?.let {
                it.statusBarColor = ContextCompat.getColor(this, R.color.bookmark_background)
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        intent.extras?.also {
            // The extra is read untyped; only a Boolean value changes the button, and any other
            // type leaves its layout visibility as is.
            it[SHOW_SKIP_BUTTON]?.let { show ->
                if (show as? Boolean != null) {
                    if (show) {
                        val skipSubscriptionButton = this.findViewById<Button>(R.id.skipSubscriptionBtn)
                        skipSubscriptionButton.visibility = View.VISIBLE
                        this.findViewById<Button>(R.id.skipSubscriptionBtn).setOnClickListener{
                            // Stores the skip flag so it persists past this screen, then sends
                            // logged-in users to the main activity and others to the demo screen.
                            this.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", 0)
                                    .edit().putBoolean("skip_subscription", true).apply()

                            if (User.isLoggedIn()) {
                                NavigationUtils.showMainActivity(this)
                            } else {
                                NavigationUtils.showDemoMain(this)
                            }
                            finish()
                        }
                    } else {
                        val skipSubscriptionButton = this.findViewById<Button>(R.id.skipSubscriptionBtn)
                        skipSubscriptionButton.visibility = View.INVISIBLE
                    }
                }
            }
            // The extra is expected to be a string resource id; a missing or non-Int value falls
            // back to the profile text.
            val subText = it[SUBSCRIPTION_TEXT_BODY_ID]
            if (subText as? Int != null){
                this.findViewById<TextView>(R.id.subscriptionTextBody).text = this.resources.getString(subText)
            } else {
                this.findViewById<TextView>(R.id.subscriptionTextBody).text = this.resources.getString(R.string.subscription_text_from_profile)
            }
        } ?: let {
            this.findViewById<Button>(R.id.skipSubscriptionBtn).visibility = View.INVISIBLE
            this.findViewById<TextView>(R.id.subscriptionTextBody).text = this.resources.getString(R.string.subscription_text_from_profile)
        }

        this.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // Example: pressing back before products load gives SUBSCRIPTION_CANCEL; once a
            // ProductsLoadedEvent has set mIntent, the same press gives SUBSCRIPTION_ERROR.
            val result = if (mIntent == null) SUBSCRIPTION_CANCEL else SUBSCRIPTION_ERROR
            setResult(result)
            finish()
        }
        this.findViewById<TextView>(R.id.showTermsAndConditions).setOnClickListener {
            NavigationUtils.showTyC(this)
        }

        // The check avoids registering the same subscriber with EventBus a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        mBillingManager = BillingManager(this)
    }

    override fun onStart() {
        super.onStart()
        val book = User.getCurrentBook()
        if (book?.image?.url != null) {
            // Converts 8, 94 and 144 dp to whole pixels for the current density; at a density of
            // 2.0 these become 16, 188 and 288 px.
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 94f, resources.displayMetrics).toInt()
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144f, resources.displayMetrics).toInt()
            val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(px))
            findViewById<ImageView>(R.id.bookImage).layoutParams.width = width
            // Audiobook covers get a square box of width by width; other books use the taller 94
            // by 144 dp box.
            findViewById<ImageView>(R.id.bookImage).layoutParams.height = if (book.isAudiobook) width else height
            val gObject = GlideApp.with(this)
                .load(book.image!!.url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .apply(requestOptions)

            // The single-argument override asks Glide for a square target of width by width.
            if (book.isAudiobook)
                gObject.override(width)
            else
                gObject.override(width, height)

            findViewById<ImageView>(R.id.bookImage).invalidate()
            gObject.into(findViewById<ImageView>(R.id.bookImage))
        }

        // The trial length arrives asynchronously as a map; the DAYS entry is formatted into the
        // try-free button text on the UI thread.
        mBillingManager.getFreeTrialInfo().addOnCompleteListener {
            runOnUiThread {
                val info = it.result as Map<*, *>
                val days = info[BillingManager.InfoKeys.DAYS] as String?
                val btn = this.findViewById<Button>(R.id.tryFreeButton)
                btn.text = this.resources.getString(R.string.subscription_period_days, days)
            }
        }
    }

    override fun onDestroy() {
        // The isInitialized check covers the case where the activity is destroyed before onCreate
        // constructed the BillingManager.
        if (::mBillingManager.isInitialized) {
            mBillingManager.disconnect()
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Finishes the activity once the subscription is registered; a failed or cancelled one is only logged.
     */
    override fun onEvent(event: SubscriptionRegisteredEvent) {
        // A visible skip button marks the onboarding flow: the skip flag is cleared, a flag for a
        // success message is set and the main activity opens. Otherwise SUBSCRIPTION_SUCCESS is
        // returned to the caller.
        if(event.isSuccessful) {
            val btn = findViewById<Button>(R.id.skipSubscriptionBtn)
            if (btn.visibility == View.VISIBLE){
                this.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", 0).edit().putBoolean("skip_subscription", false).putBoolean("success_subscription_msg", true).apply()
                NavigationUtils.showMainActivity(this)
            } else{
                //When the activity is opened from profile
                setResult(SUBSCRIPTION_SUCCESS)
            }
            finish()
        }else{
            //Code for suscription cancellation/failure
            val params : Map<String, Any> = emptyMap()
            AppsFlyerLib.getInstance().logEvent(this, "af_checkout_cancel", params)

        }
    }

    override fun onEvent(event: SubscriptionsMetadataLoadedEvent) {
    }

    override fun onEvent(event: SubscriptionLoadedEvent) {
        System.out.println("Subscription activity - Subscription Loaded Event executed")
    }

    override fun onEvent(event: ProductsLoadedEvent) {
        // Setting this makes later back presses report SUBSCRIPTION_ERROR.
        mIntent = intent;
        runOnUiThread {
            // Products count as loaded only when the list is non-empty and the code is 0; in every
            // other case the error toast shows and the try-free button is left as it was.
            if (event.products.size > 0 && event.code == 0) {
                val btn = findViewById<Button>(R.id.tryFreeButton)
                btn.isEnabled = true
                btn.alpha = 1f
                btn.setOnClickListener {
                    // Guards the click in case billing was never set up, then starts the purchase.
                    if (::mBillingManager.isInitialized) {
                        mBillingManager.buyProduct()

                        //Here we log INITIATED_CHECKOUT event
                        val params: Map<String, Any> = emptyMap()
                        AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.INITIATED_CHECKOUT, params)
                    }
                }
                mIntent?.putExtra("", 1)
                // Returns from the runOnUiThread lambda only, which skips the error toast below.
                return@runOnUiThread
            }
            Toast.makeText(this, getString(R.string.error_no_products), Toast.LENGTH_LONG)
                .show()
            mIntent?.putExtra("error_code", -1)
        }
    }
}
