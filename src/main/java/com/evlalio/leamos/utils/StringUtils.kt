/*
 * Provides text helpers with no state: re-decoding strings, reformatting dates and durations, and
 * turning error codes into readable descriptions. Error lookup has two routes that parse the code
 * the same way, dropping two leading characters and keeping the first word. One route scans a JSON
 * array read from an asset file, and the other resolves that word as a string resource name. Most
 * helpers catch failures and return an empty string or null instead of throwing.
 */
package com.evlalio.leamos.utils

import android.content.Context
import android.text.format.DateFormat
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object StringUtils {
    const val ISO_8859_1 = "ISO-8859-1"
    const val UTF_8 = "UTF-8"

    @JvmStatic
    fun format(originalString: String, originalFormat: String?, outputFormat: String?): String? {
        return try {
            // The string's characters are encoded to ISO-8859-1 bytes and those bytes are decoded
            // as UTF-8, which restores text whose UTF-8 bytes had been read as Latin-1.
            val bytes = originalString.toByteArray(Charset.forName(ISO_8859_1))
            String(bytes, Charset.forName(UTF_8))
        } catch (ex: UnsupportedEncodingException) {
            ""
        }
    }

    @JvmStatic
    fun formatDate(rawDate: String): String? {
        return try {
            val outputPattern = "dd/MM/yy"
            val inputPattern = "yyyy-MM-dd"
            // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any time suffix
            // is ignored; input shorter than ten characters throws and returns an empty string.
            val inputDate = rawDate.substring(0, 10)
            var formattedDate: String? = rawDate
            val inputFormat = SimpleDateFormat(inputPattern)
            try {
                val date: Date? = inputFormat.parse(inputDate)
                formattedDate = SimpleDateFormat(outputPattern).format(date)
            } catch (e: ParseException) {
                // The raw date is returned unchanged
            }
            formattedDate
        } catch (ex: Exception) {
            ""
        }
    }

    /**
     * loadJSONFromAsset, reads a JSON file from the assets directory
     *
     * @param filename name of the asset file
     * @return the file content, or null if it can't be read
     */
    fun loadJSONFromAsset(activity: Context, filename: String?): String? {
        val json: String?
        json = try {
            // The asset is read in a single call into a buffer sized by available(); a null
            // filename throws NullPointerException, which is not an IOException and so is not
            // caught here.
            val `is` = activity.assets.open(filename!!)
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            String(buffer, Charset.forName(UTF_8))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    /**
     * getErrorDescriptionFromJSON, reads the JSON asset file and gets the description of an error code
     *
     * @param activity calling activity
     * @param errorcode error code to look up
     */
    fun getErrorDescriptionFromJSON(activity: Context, errorcode: String): String? {
        // Drops the two-character prefix and keeps the first word of the error code
        val parsestring = errorcode.substring(2).split(" ").toTypedArray()
        val errorString = parsestring[0]
        val json = loadJSONFromAsset(activity, "RMSDK_errors.json")
        var errorDescription: String? = ""
        try {
            val jsonarray = JSONArray(json)
            val len = jsonarray.length()
            // The loop does not stop at a match, so the last object containing the key supplies
            // the description; if nothing matches, the result stays the initial empty string.
            for (i in 0 until len) {
                if (jsonarray.getJSONObject(i).has(errorString)) errorDescription =
                    jsonarray.getJSONObject(i).getString(errorString)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return errorDescription
    }

    /**
     * getErrorDescription, parses the error code and gets its description from strings.xml
     *
     * @param errorcode error received
     */
    @JvmStatic
    fun getErrorDescription(activity: Context, errorcode: String): String? {
        return try {
            // For example, "XYabc def" gives the resource name "abc"; a code shorter than two
            // characters throws and returns an empty string.
            val parseString = errorcode.substring(2).split(" ").toTypedArray()
            val errorString = parseString[0]
            getStringResourceByName(activity, errorString)
        } catch (e: Exception) {
            ""
        }
    }

    private fun getStringResourceByName(context: Context, aString: String): String? {
        return try {
            val packageName = context.packageName
            // getIdentifier returns 0 when no string resource has that name, and getString(0) then
            // throws, which is caught and turned into an empty string.
            val resId = context.resources.getIdentifier(aString, "string", packageName)
            context.getString(resId)
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun convertDate(dateInMilliseconds: Long, dateFormat: String = "mm:ss"): String {
        // With the default "mm:ss" pattern only the minutes and seconds are shown, so any full
        // hours are dropped from the output.
        return DateFormat.format(dateFormat, dateInMilliseconds).toString()
    }

    @JvmStatic
    fun getTimeString(millis: Long): String? {
        val buf = StringBuffer()
        // For example, 3,725,000 ms gives hours 1, minutes 2 and seconds 5, shown as "01:02:05";
        // below one hour the hours part is left out, so 65,000 ms gives "01:05".
        val hours = (millis / (1000 * 60 * 60)).toInt()
        val minutes =
            ((millis % (1000 * 60 * 60)) / (1000 * 60)).toInt()
        val seconds =
            (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000).toInt()
        if (hours != 0) {
            buf.append(String.format("%02d", hours)).append(":")
        }
        buf.append(String.format("%02d", minutes))
            .append(":")
            .append(String.format("%02d", seconds))
        return buf.toString()
    }
}
