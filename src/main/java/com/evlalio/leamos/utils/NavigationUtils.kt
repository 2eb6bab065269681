/*
 * Handles the app's screen navigation and sharing. Fragment screens are added on top of a
 * container chosen by the caller, with a fade animation and a back-stack entry. Full screens open
 * as activities through explicit intents. Author and genre listings reuse the collection path by
 * passing an endpoint URL built by UrlsFactory as the collection id. The deep-link handler pulls
 * an ISBN from the link, stores the matching book through User.setCurrentBook and then opens the
 * book detail, whose newInstance receives only a scroll position. Share methods build plain-text
 * ACTION_SEND intents and show them through a chooser.
 */
package com.evlalio.leamos.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.AudioActivity
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.NewHomeItemListImage
import com.evlalio.leamos.login.IntroductionActivity
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.login.RecoverActivity
import com.evlalio.leamos.login.RegisterActivity
import com.evlalio.leamos.login.TyCActivity
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.BookDetailFragment
import com.evlalio.leamos.screens.BookListFragment
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.screens.SemiFragment
import com.evlalio.leamos.subscription.SubscriptionActivity
import com.evlalio.leamos.utils.Network.UrlsFactory
import com.evlalio.leamos.videoplayer.VideoPlayerActivity
import java.util.ArrayList
import java.util.regex.Pattern

object NavigationUtils {

    @JvmStatic
    fun showBookDetail(activity: FragmentActivity, inFrame: Int, scrollYPosition: Int = 0) {
        val ft = activity.supportFragmentManager.beginTransaction()

        // The SDK check only decides whether the fade animation is set; the fragment is still
        // added and committed on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // add keeps the current fragment in the container underneath the detail, and
        // addToBackStack lets Back pop the detail off to show that fragment again.
        ft.add(inFrame, BookDetailFragment.newInstance(scrollYPosition))
        ft.addToBackStack(null)
        ft.commit()
    }

    @JvmStatic
    fun showAuthorBooks(activity: FragmentActivity, inFrame: Int, id: String, title: String) {
        // The author endpoint URL is passed as the collection id, so BookListFragment gets a URL
        // under the "{ENDPOINT}" key, while image and description are passed empty.
        showCollection(activity, inFrame, UrlsFactory.getBooksByAuthorIdUrl(id), title, "", "")
    }

    @JvmStatic
    fun showGenreBooks(activity: FragmentActivity, inFrame: Int, id: String, title: String) {
        showCollection(activity, inFrame, UrlsFactory.getBooksByGenreIdUrl(id), title, "", "")
    }

    @JvmStatic
    fun showCollection(
        activity: FragmentActivity,
        inFrame: Int,
        collectionId: String,
        collectionTitle: String,
        imageParent: String?,
        description: String?,
        backgroundColor: String = "#00FFFFFF",
        fontColor: String = "#000000",
        scrollYPosition: Int = 0,
    ) {
        // These keys must match the ones BookListFragment reads from its arguments, because a
        // Bundle lookup for a renamed key returns null instead of failing.
        val args = Bundle().apply {
            putString("{ENDPOINT}", collectionId)
            putString("title", collectionTitle)
            putString("imageParent", imageParent)
            putString("description", description)
            putString("backgroundColor", backgroundColor)
            putString("fontColor", fontColor)
            putInt("arg1", scrollYPosition)
        }
        val ft = activity.supportFragmentManager.beginTransaction()
        val fragment = BookListFragment().apply {
            arguments = args
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        ft.add(inFrame, fragment)
        // The back-stack entry is named after the fragment class, so a caller can pop back to it
        // by that name.
        ft.addToBackStack(BookListFragment::class.java.simpleName)
        ft.commit()
    }

    @JvmStatic
    fun showSemiCards(
        activity: FragmentActivity,
        inFrame: Int,
        position: Int,
        collection: ArrayList<NewHomeItem>?,
        banners: ArrayList<NewHomeItemListImage>?,
    ) {
        // A non-null collection takes precedence over banners; when both are null no fragment is
        // created and nothing is shown.
        var fragment: SemiFragment? = null
        if (collection != null) {
            fragment = SemiFragment.newCollection(collection, position)
        } else if (banners != null) {
            fragment = SemiFragment.newBanners(banners, position)
        }

        fragment?.let { activity.addFragment(it, inFrame, true) }
    }

    @JvmStatic
    fun showIntroduction(activity: Activity) {
        val intent = Intent(activity, IntroductionActivity::class.java)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showDemoMain(activity: Activity) {
        Intent(activity, MainDemoActivity::class.java).let {
            // CLEAR_TASK together with NEW_TASK removes the activities already in the task, so the
            // demo screen becomes its root and Back does not return to the screen that launched
            // it.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(it)
        }
    }

    @JvmStatic
    fun showMainActivity(activity: Activity) {
        Intent(activity, MainActivity::class.java).apply {
            // Resets the task the same way as showDemoMain, so the main screen replaces whatever
            // activities were below it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(this)
        }
    }

    @JvmStatic
    fun showPlayFragment(activity: Context) {
        val intent = Intent(activity, AudioActivity::class.java)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showRegister(activity: Context) {
        val intent = Intent(activity, RegisterActivity::class.java)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showForgotPassword(activity: Activity) {
        val intent = Intent(activity, RecoverActivity::class.java)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showSubscription(activity: Activity, shouldShowSkipButton: Boolean, textResourceId: Int) {
        val subscriptionIntent = Intent(activity, SubscriptionActivity::class.java).apply {
            // The extras tell SubscriptionActivity whether to show a skip button and which string
            // resource id to use for its body text.
            putExtra("showSkipButton", shouldShowSkipButton)
            putExtra("subscriptionTextBodyId", textResourceId)
        }
        // Started for a result with request code 10001, so the caller's onActivityResult must
        // check that code to react to the subscription outcome.
        activity.startActivityForResult(subscriptionIntent, 10001)
    }

    @JvmStatic
    fun showTyC(activity: Activity) {
        Intent(activity, TyCActivity::class.java).apply {
            activity.startActivity(this)
        }
    }

    @JvmStatic
    fun showLogin(activity: Activity) {
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showVideoPlayer(activity: Context, mediaID: String) {
        val intent = Intent(activity, VideoPlayerActivity::class.java)

        val bundle = Bundle()
        // The media id is put in a Bundle and merged into the intent's extras under "mediaID".
        bundle.putString("mediaID", mediaID)
        intent.putExtras(bundle)

        activity.startActivity(intent)
    }

    @JvmStatic
    fun showSendMail(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, "")
            putExtra(Intent.EXTRA_SUBJECT, activity.resources.getString(R.string.tv_feedback_email_title))
            putExtra(Intent.EXTRA_TEXT, activity.resources.getString(R.string.tv_feedback_email_body))
            // This second type assignment replaces "text/plain", so the chooser offers
            // message/rfc822 handlers.
            type = "message/rfc822"
        }

        // The chooser launch is wrapped so that an ActivityNotFoundException shows a short error
        // toast instead of propagating.
        try {
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    activity.resources.getString(R.string.tv_feedback_email_method)
                )
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.tv_feedback_email_error),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    @JvmStatic
    fun showDeepLink(activity: Activity, inFrame: Int, intent: Intent?) {
        // Without a stored id token the user is sent to login, and the link is dropped rather than
        // kept for after sign-in.
        if (SessionManager.shared.idToken.isEmpty()) {
            showLogin(activity)
            return
        }

        // Returns here if the intent or its data is null; only links that contain the download
        // path are handled.
        val data = intent?.data?.toString() ?: return
        if (data.isEmpty() || !data.contains("/app_deeplink/download?")) return
        // Takes everything after "isbn=". For example,
        // "…/app_deeplink/download?isbn=9780001&ref=x" gives "9780001&ref=x", which the next steps
        // cut down to "9780001". If "isbn=" is absent, indexOf returns -1 and the substring starts
        // at index 4.
        var isbnNumber = data.substring(data.indexOf("isbn=") + 5)
        if (isbnNumber.contains("/")) {
            val index = isbnNumber.indexOf("/")
            isbnNumber = isbnNumber.substring(0, index)
        }
        if (isbnNumber.contains("&")) {
            val index = isbnNumber.indexOf("&")
            isbnNumber = isbnNumber.substring(0, index)
        }
        // The regex also matches an empty string, which is why a separate isEmpty check follows;
        // any non-digit character rejects the link.
        if (!Pattern.compile("^[0-9]*$").matcher(isbnNumber).matches()) return
        if (isbnNumber.isEmpty()) return

        // A book not found locally is replaced by a new Book that holds only the ISBN, so a
        // current book is always set before the detail opens.
        val book = User.getBookByIsbn(isbnNumber) ?: Book().apply { this.isbn = isbnNumber }

        User.setCurrentBook(book)

        // The cast requires the caller to pass a FragmentActivity; any other Activity type throws
        // ClassCastException here.
        showBookDetail(activity as FragmentActivity, inFrame)
    }

    @JvmStatic
    fun shareBook(activity: Context, book: Book) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, book.title)

            // Video is checked before audiobook, so a book flagged as both gets the video wording.
            // These two messages are hard-coded Spanish text with a store link, while the reading
            // message comes from a string resource.
            if (book.isVideo) {
                putExtra(Intent.EXTRA_TEXT, "Estoy viendo el videocuento ${book.title} de ${book.author} en Leamos app.\n\nhttps://play.google.com/store/apps/details?id=com.evlalio.leamos&hl=es_AR")
            } else if (book.isAudiobook) {
                putExtra(Intent.EXTRA_TEXT, "Estoy escuchando el audiolibro ${book.title} de ${book.author} en Leamos app.\n\nhttps://play.google.com/store/apps/details?id=com.evlalio.leamos&hl=es_AR")
            } else {
                // The book link ends with the ISBN, or with itemUpc when the ISBN is null.
                putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(R.string.tv_share_reading, book.title, book.author) + "\nhttps://www.books.example/ar/book/" + (book.isbn ?: book.itemUpc),
                )
            }
        }
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }

    @JvmStatic
    fun shareHighlight(activity: Context, hl: Highlight) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, hl.name)
            // The highlight's name becomes the subject and its text becomes the whole message
            // body.
            putExtra(Intent.EXTRA_TEXT, hl.text)
        }
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }

    @JvmStatic
    fun shareCollection(activity: Context, title: String, id: Int) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            // The message is the title, a blank line, then the collection web path ending in the
            // numeric id.
            putExtra(Intent.EXTRA_TEXT, "$title\n\nhttps://www.books.example/ar/coleccion/$id")
        }
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }
}
