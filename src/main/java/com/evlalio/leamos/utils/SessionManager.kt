/*
 * Keeps the user's session, profile and reader settings in the private SharedPreferences file
 * "session", reached through one lazily created instance, SessionManager.shared. initialize must
 * be given a Context first; until then every setter writes nothing and no stored value can be
 * read. Most properties read and write a single key, while saveUser copies chosen fields of a user
 * JSON into the file and loadData fetches that JSON from the server in the background, then fires
 * EventDispatcher.profileLoaded. initCognito registers the stored token with
 * CognitoSyncClientManager, and closeSession closes that client and wipes the whole file.
 * Passwords are kept only as a salted PBKDF2 record that matchesPassword checks.
 */
package com.evlalio.leamos.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Base64
import com.google.gson.Gson
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.login.SignUpResponse
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader
import com.evlalio.leamos.utils.Network.HttpRequester
import com.evlalio.leamos.utils.Network.RequestParams
import com.evlalio.leamos.utils.Network.UrlsFactory
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The constructor is private, so the only instance is the one built by the companion's shared
 * property.
 */
class SessionManager private constructor() {

    /**
     * Every property and method reaches the preferences through this Context; it stays null until
     * initialize runs.
     */
    internal var mContext: Context? = null

    /**
     * Calling this again replaces the stored Context; the values already saved in the "session"
     * file are kept.
     */
    fun initialize(context: Context) {
        mContext = context
    }

    val isInit get() = mContext != null

    /**
     * Kept under the preference key "id_token"; initCognito hands this value to
     * CognitoSyncClientManager as the login token.
     */
    var accessToken: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("id_token", "")
                .toString()

        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("id_token", value)?.apply()
        }

    /**
     * Saved as the text "true" or "false" and turned back with toBoolean, so any other stored
     * text, a missing key or a missing Context reads as false.
     */
    var myBookFlag: Boolean
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("access_mybookflag", false.toString())?.toBoolean() ?: false
        }
        set(value: Boolean) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("access_mybookflag", value.toString())?.apply()
        }

    fun resetMyBookFlag() {
        myBookFlag = false
    }

    /**
     * Kept under the preference key "access_token"; loadData sends this value as the Bearer token
     * of the user-info request.
     */
    var idToken: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("access_token", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("access_token", value)?.apply()
        }

    /**
     * The getter falls back to "0" when the key was never written, and resetSecondNoti is the only
     * way to store "0" again.
     */
    var disableNotis: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("second_noti", "0")
                .toString()
        }
        // Any assignment marks notifications as disabled; the value itself is not stored
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("second_noti", "1")?.apply()
        }

    var facebookId: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("facebookId", "") ?: ""
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("facebookId", value)?.apply()
        }

    /**
     * Like disableNotis, any assignment stores "1" whatever value is given; a missing key or
     * Context reads as "0".
     */
    var firstNoti: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("first_noti", "0") ?: "0"
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("first_noti", "1")?.apply()
        }

    var cognitoToken: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("cognito_token", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("cognito_token", value)?.apply()
        }

    /**
     * Needed because the disableNotis setter can only ever write "1".
     */
    fun resetSecondNoti() {
        mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
            ?.putString("second_noti", "0")?.apply()
    }

    /**
     * Does nothing until a Context is set and a non-empty accessToken is stored, and does nothing
     * more once the client manager reports that it is initialized, so a token saved later is not
     * passed on until the client has been closed.
     */
    fun initCognito() {
        if (mContext != null && this.accessToken != "") {
            if (!CognitoSyncClientManager.isInit()) {
                CognitoSyncClientManager.init(mContext!!)
                // Registers the current accessToken as the login for the provider name
                // "customer.leamos.com".
                CognitoSyncClientManager.addLogins(
                    "customer.leamos.com",
                    this.accessToken
                )
            }
        }
    }

    /**
     * The Cognito client is closed only when a Context was set; the preferences are flushed in
     * either case.
     */
    fun closeSession() {
        if (isInit)
            CognitoSyncClientManager.close()

        flush()
    }

    private fun flush() {
        accessToken = ""
        idToken = ""
        // clear removes every key in the "session" file, not only the two tokens, so reader
        // settings, kids mode, the password record and the push token all return to their getter
        // defaults afterwards, for example font size 40 and trialAvailable true.
        mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
            ?.clear()?.apply()
    }

    /**
     * Throws IllegalStateException at once if initialize was never called; otherwise returns
     * immediately and the request runs off the calling thread.
     */
    fun loadData() {
        class Loader : BaseResfullApiLoader() {
            /**
             * idToken is read when the request is built, so the token stored at that moment is the
             * one sent.
             */
            override fun doRequest(req: HttpRequester) {
                val params = RequestParams()
                params.url = UrlsFactory.getUserInfoUrl()
                req.addHeader(
                    "Authorization",
                    "Bearer " + SessionManager.shared.idToken
                )
                req.get(params)
            }

            /**
             * The response is parsed once here and printed with an indent of 4, then parsed again
             * inside saveUser.
             */
            override fun handleResponse(req: HttpRequester) {
                try {
                    if (req.response != null) {
                        val json = JSONObject(req.response)
                        SessionManager.shared.saveUser(
                            json.toString(4)
                        )
                    }
                    // Fires whenever no exception was thrown, including when there was no response
                    // body and nothing was saved.
                    EventDispatcher.profileLoaded()
                } catch (err: Exception) {
                    // Any failure, JSON parsing included, is reported with the error_load_user
                    // message, and profileLoaded is then not fired.
                    EventsManager.reportCustomError(
                        mContext,
                        R.string.error_load_user,
                        err
                    )
                }

            }
        }
        if (mContext == null) throw IllegalStateException("Context wasn't set up yet")
        // A new thread is started only to call executeOnExecutor, which queues the loader on the
        // AsyncTask thread pool.
        Thread(Runnable {
            Loader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }).start()
    }

    var subscripted : Boolean
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getBoolean("subscribed", false) ?: false
        }
        set(value: Boolean) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putBoolean("subscribed", value)?.apply()
        }

    /**
     * Reads true when the key "isFree" was never written or there is no Context.
     */
    var trialAvailable : Boolean
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getBoolean("isFree", true) ?: true
        }
        set(value: Boolean) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putBoolean("isFree", value)?.apply()
        }

    /**
     * Kept under the preference key "success".
     */
    var userNewsletter: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("success", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("success", value)?.apply()
        }

    var isKidsMode: Boolean
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getBoolean("kidsMode", false) ?: false
        }
        set(value: Boolean) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putBoolean("kidsMode", value)?.apply()
        }

    var pushToken: String
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getString("push_token", "")
            .toString()
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("push_token", value)?.apply()
        }

    // Only a salted hash of the password is stored ("pbkdf2:salt:hash", Base64); matchesPassword
    // checks an entered password against it.
    var userPassword: String
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getString("password", "")
            .toString()
        set(value: String) {
            // A fresh 16-byte salt is drawn on every assignment, so storing the same password
            // twice gives different records and an entered password has to be checked with
            // matchesPassword, never compared to this string.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Base64 without wrapping never produces ':', so the record always splits into three
            // parts: a 16-byte salt encodes to 24 characters and the 32-byte hash to 44.
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("password", "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + passwordHash(value, salt))?.apply()
        }

    fun matchesPassword(password: String): Boolean {
        // Reads the stored record, not the password: for a hashed entry the parts are "pbkdf2",
        // the Base64 salt and the Base64 hash.
        val stored = userPassword.split(":")
        // A password that an earlier version stored as it was is compared so, and then stored hashed.
        if (stored.size != 3 || stored[0] != "pbkdf2") return (password == userPassword).also { if (it) userPassword = password }
        // Re-derives the hash with the stored salt, so the result matches only when the same
        // password and salt give the same 44-character Base64 text.
        return passwordHash(password, Base64.decode(stored[1], Base64.NO_WRAP)) == stored[2]
    }

    private fun passwordHash(password: String, salt: ByteArray): String {
        // 10000 iterations of PBKDF2 with HMAC-SHA1 and a 256-bit key length yield 32 bytes of key
        // material.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256))
        return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
    }

    var userEmail: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("email", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("email", value)?.apply()
        }

    /**
     * There is no public setter; the value comes only from the "name" field copied in by saveUser.
     */
    var userName: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("name", "").toString()
        }
        private set

    var userFirstName: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("given_name", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("given_name", value)?.apply()
        }

    var userLastName: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("family_name", "")
                .toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("family_name", value)?.apply()
        }

    /**
     * The key holds the current userEmail, so each email has its own photo: with email "a@b" the
     * key is "photo_a@b", and changing userEmail makes this read a different entry.
     */
    var userPhoto: String
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("photo_" + this.userEmail, "").toString()
        }
        set(value: String) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putString("photo_" + this.userEmail, value)?.apply()
        }
    /**
     * Holds a drawable resource id per email and falls back to R.drawable.icon_kids when none is
     * stored or there is no Context.
     */
    var userKidPhoto: Int
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getInt("photo_kid_" + this.userEmail, R.drawable.icon_kids) ?: R.drawable.icon_kids
        }
        set(value: Int) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.edit()
                ?.putInt("photo_kid_" + this.userEmail, value)?.apply()
        }

    /**
     * The public getter always reads the "gender" key written by saveUser.
     */
    var userGender: String = ""
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("gender", "")
                .toString()
        }
        private set

    var userBirthDate: String = ""
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("birthdate", "")
                .toString()
        }
        private set

    var userAddrCountry: String = ""
        get() {
            return mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.getString("country", "")
                .toString()
        }
        private set

    /**
     * Throws IllegalStateException when no Context is set; unparsable JSON is logged and nothing
     * is written.
     */
    fun saveUser(userJson: String) {
        if (mContext == null) throw IllegalStateException("Session manager not initialized")

        val editor = mContext!!.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
        var json: JSONObject? = null
        try {
            json = JSONObject(userJson)
        } catch (e: JSONException) {
            EventsManager.log(e)
        }

        if (json != null) {
            try {
                // Only keys present in the JSON are written, so any field the JSON lacks keeps its
                // earlier stored value instead of being cleared.
                if (json.has("id"))
                    editor.putString("id", json.getString("id"))
                if (json.has("customer_id"))
                    editor.putString("customer_id", json.getString("customer_id"))
                if (json.has("name"))
                    editor.putString("name", json.getString("name"))
                if (json.has("facebookId"))
                    editor.putString("facebookId", json.getString("facebookId"))
                if (json.has("nickname"))
                    editor.putString("nickname", json.getString("nickname"))
                if (json.has("given_name"))
                    editor.putString("given_name", json.getString("given_name"))
                if (json.has("family_name"))
                    editor.putString("family_name", json.getString("family_name"))
                if (json.has("gender"))
                    editor.putString("gender", json.getString("gender"))
                if (json.has("birthdate")) {
                    val date = json.getString("birthdate")
                    // The birth date passes through StringUtils.formatDate before it is stored, so
                    // birthdate holds that formatted text.
                    editor.putString("birthdate", StringUtils.formatDate(date))
                }
                if (json.has("email"))
                    editor.putString("email", json.getString("email"))
                if (json.has("telefono"))
                    editor.putString("telefono", json.getString("telefono"))
                if (json.has("movil"))
                    editor.putString("movil", json.getString("movil"))
                if (json.has("direcCalle"))
                    editor.putString("direcCalle", json.getString("direcCalle"))
                if (json.has("direcNum"))
                    editor.putString("direcNum", json.getString("direcNum"))
                if (json.has("direcOtros"))
                    editor.putString("direcOtros", json.getString("direcOtros"))
                if (json.has("codPostal"))
                    editor.putString("codPostal", json.getString("codPostal"))
                if (json.has("country"))
                    editor.putString("country", json.getString("country"))
                if (json.has("estado"))
                    editor.putString("estado", json.getString("estado"))
                if (json.has("ciudad"))
                    editor.putString("ciudad", json.getString("ciudad"))
                if (json.has("picture"))
                    editor.putString("picture", json.getString("picture"))
                if (json.has("updated_at"))
                    editor.putString("updated_at", json.getString("updated_at"))
            } catch (e: JSONException) {
                // A getString failure part-way is only logged: the values put before it are still
                // applied below, and the ones after it are skipped.
                EventsManager.log(e)
            }

            // apply writes the batch to memory at once and to disk asynchronously.
            editor.apply()
        }
    }


    /**
     * Gson serializes the customer object, so its serialized field names have to match the keys
     * saveUser looks for, such as "given_name" or "email", or those fields are skipped.
     */
    fun saveUser(response: SignUpResponse) {
        val gson = Gson()
        saveUser(gson.toJson(response.customer))
    }

    /**
     * Falls back to 0.4 when nothing is stored or there is no Context; the next three reader
     * settings use 40, 10 and false in the same way.
     */
    var readingBrightness: Float
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getFloat("user_reading_brightness", 0.4f)
            ?: 0.4f
        set(value) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.edit()
                ?.putFloat("user_reading_brightness", value)
                ?.apply()
        }

    var readingFontSize: Int
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getInt("user_reading_font_size", 40)
            ?: 40
        set(value) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt("user_reading_font_size", value)
                ?.apply()
        }

    var readingMargins: Int
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getInt("user_reading_margins", 10)
            ?: 10
        set(value) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt("user_reading_margins", value)
                ?.apply()
        }

    var readingNightMode: Boolean
        get() = mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
            ?.getBoolean("user_reading_night_mode", false)
            ?: false
        set(value) {
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)
                ?.edit()
                ?.putBoolean("user_reading_night_mode", value)
                ?.apply()
        }

    companion object {
        /**
         * by lazy builds the instance on first access, and Kotlin's default lazy mode is
         * synchronized, so threads all get the same object.
         */
        val shared: SessionManager by lazy { SessionManager() }
    }

    init {
        facebookId =
            mContext?.getSharedPreferences("session", Context.MODE_PRIVATE)?.getString("facebookId", "").toString()
        userName = ""
    }

}
