/*
 * Shows a subscription modal with the current book's cover and a purchase button that is enabled
 * once products arrive. In onStart the fragment wires the close button, registers with the default
 * EventBus, creates a new BillingManager and, if the book has an image URL, loads the cover with
 * Glide at a size that depends on whether the book is an audiobook. Event callbacks then drive the
 * UI. A product list with code 0 enables the try-free button, which calls buyProduct, and a
 * registered subscription closes the modal. onStop unregisters and disconnects the manager, so
 * each start/stop cycle builds and tears down its own BillingManager.
 */
package com.evlalio.leamos.subscription

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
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
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.removeFragment
import de.greenrobot.event.EventBus

class SubscriptionModalFragment : Fragment(), SubscriptionsListener, BillingServiceListener {
    /**
     * Created in onStart rather than at construction, so onStop checks isInitialized before
     * disconnecting.
     */
    private lateinit var mBillingManager: BillingManager

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subscription_modal, container, false)
    }

    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageButton>(R.id.closeSubscriptionDialog).also {
            it.setOnClickListener {
                requireActivity().removeFragment(this@SubscriptionModalFragment)
            }
        }

        // greenrobot EventBus throws if the same subscriber is registered twice, so this check
        // keeps a repeated onStart from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        mBillingManager = BillingManager(requireActivity())

        // The early return inside this block exits onStart itself, but since cover loading is the
        // last step, only the image is skipped.
        User.getCurrentBook()?.also { book ->
            if (book.image == null || book.image!!.url == null) return

            // Converts dp to pixels for the current screen, e.g. at density 2.0, 8dp becomes a
            // 16px corner radius, 94dp becomes 188px and 144dp becomes 288px.
            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8.0f, resources.displayMetrics).toInt()
            val sizeInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,94f, resources.displayMetrics).toInt()
            val imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,144f, resources.displayMetrics).toInt()
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))

            val cover = requireView().findViewById<ImageView>(R.id.bookImage)
            val lp = cover.layoutParams
            lp.width = sizeInDp
            // Audiobook covers are square (94 by 94 dp), while other books use a 94 by 144 dp
            // portrait box; the Glide override below uses the same sizes.
            lp.height = if (book.isAudiobook) sizeInDp else imageHeight

            val request = GlideApp.with(this@SubscriptionModalFragment)
                    .load(book.image!!.url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(options)

            when (book.isAudiobook) {
                // The single-argument override applies the same value to width and height,
                // matching the square layout.
                true -> request.override(sizeInDp)
                false -> request.override(sizeInDp, imageHeight)
            }

            requireView().findViewById<ImageView>(R.id.bookImage).invalidate()
            request.into(requireView().findViewById(R.id.bookImage))
        }
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (::mBillingManager.isInitialized) {
            mBillingManager.disconnect()
        }

        super.onStop()
    }

    override fun onEvent(event: SubscriptionRegisteredEvent) {
        requireActivity().removeFragment(this@SubscriptionModalFragment)
    }

    override fun onEvent(event: SubscriptionLoadedEvent) {

    }

    override fun onEvent(event: SubscriptionsMetadataLoadedEvent) {

    }

    override fun onEvent(event: ProductsLoadedEvent) {
        // EventBus delivers onEvent on the posting thread by default, so the view changes are
        // moved to the UI thread.
        requireActivity().runOnUiThread {
            if (event.products.size > 0) {
                // Only code 0 enables the button; a non-empty list with any other code leaves it
                // unchanged, while an empty list shows the toast whatever the code.
                when (event.code) {
                    0 -> {
                        requireView().findViewById<Button>(R.id.tryFreeButton).apply {
                            isEnabled = true
                            alpha = 1f
                            setOnClickListener {
                                if (::mBillingManager.isInitialized)
                                    mBillingManager.buyProduct()
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.error_no_products), Toast.LENGTH_LONG)
                        .show()
            }
        }
    }
}
