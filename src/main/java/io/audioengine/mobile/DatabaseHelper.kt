/*
 * Creates the engine's SQLite schema and converts between its rows and the model types. onCreate
 * runs on the first open and builds all three tables. ContentBuilder and ChapterBuilder collect
 * ContentValues for writes, and the companion's Func1 mappers turn cursor rows into strings,
 * AudioRoot, Content and Chapter values. The schema, the builders and the mappers each spell out
 * the column names, so renaming a column means changing all three places. getInstance keeps one
 * cached helper and builds a new one when a different application context arrives.
 */
package io.audioengine.mobile

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import rx.functions.Func1

/**
 * The engine's database: content (one row per title), chapters (one row per chapter, unique by
 * content, part and chapter number; path holds the chapter's url) and audio (each content's
 * download root). One helper per application.
 */
class DatabaseHelper private constructor(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * getInstance compares this by identity to decide whether the cached helper still matches the
     * caller's application.
     */
    private val application: Context = context

    override fun onCreate(db: SQLiteDatabase) {
        // contentId is UNIQUE, so a second insert for the same title fails unless the caller picks
        // a conflict strategy. The boolean flags are INTEGER columns that default to 0.
        db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT NOT NULL UNIQUE, " +
                "title TEXT, subTitle TEXT, description TEXT, coverUrl TEXT, abridgement TEXT, publisher TEXT, " +
                "language TEXT, size INTEGER NOT NULL DEFAULT 0, runtime TEXT, copyright TEXT, " +
                "commonCore INTEGER NOT NULL DEFAULT 0, chapterized INTEGER NOT NULL DEFAULT 0, gradeLevel TEXT, " +
                "sampleUrl TEXT, series TEXT, titleAcquisitionStatus TEXT, streetDate TEXT, " +
                "timesBestsellerDate TEXT, metadataSignature TEXT)")
        // The UNIQUE triple matches Chapter.equals, which also compares only the content id, part
        // and chapter. downloadStatus holds the enum constant's name, so renaming a constant
        // breaks CHAPTER_MAPPER on rows already stored.
        db.execSQL("CREATE TABLE chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT NOT NULL, " +
                "partNumber INTEGER NOT NULL, chapterNumber INTEGER NOT NULL, path TEXT, " +
                "duration INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0, key TEXT, playlistToken TEXT, " +
                "downloadStatus TEXT NOT NULL DEFAULT '" + DownloadStatus.NOT_DOWNLOADED.name + "', " +
                "UNIQUE (contentId, partNumber, chapterNumber))")
        // downloadRoot is required and newDownloadRoot may stay NULL; AUDIO_ROOT_MAPPER relies on
        // exactly that split.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT NOT NULL UNIQUE, " +
                "downloadRoot TEXT NOT NULL, newDownloadRoot TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Values for a row of the content table.
     */
    class ContentBuilder {
        private val values = ContentValues()

        fun contentId(contentId: String) = apply { values.put("contentId", contentId) }
        fun title(title: String?) = apply { values.put("title", title) }
        fun subTitle(subTitle: String?) = apply { values.put("subTitle", subTitle) }
        fun description(description: String?) = apply { values.put("description", description) }
        fun coverUrl(coverUrl: String?) = apply { values.put("coverUrl", coverUrl) }
        fun abridgement(abridgement: String?) = apply { values.put("abridgement", abridgement) }
        fun publisher(publisher: String?) = apply { values.put("publisher", publisher) }
        fun language(language: String?) = apply { values.put("language", language) }
        fun size(size: Long) = apply { values.put("size", size) }
        fun runtime(runtime: String?) = apply { values.put("runtime", runtime) }
        fun copyright(copyright: String?) = apply { values.put("copyright", copyright) }
        /**
         * Stored as Db.BOOLEAN_TRUE or Db.BOOLEAN_FALSE so that Db.getBoolean in CONTENT_MAPPER
         * can read the flag back.
         */
        fun commonCore(commonCore: Boolean) = apply { values.put("commonCore", if (commonCore) Db.BOOLEAN_TRUE else Db.BOOLEAN_FALSE) }
        fun chapterized(chapterized: Boolean) = apply { values.put("chapterized", if (chapterized) Db.BOOLEAN_TRUE else Db.BOOLEAN_FALSE) }
        fun gradeLevel(gradeLevel: String?) = apply { values.put("gradeLevel", gradeLevel) }
        fun sampleUrl(sampleUrl: String?) = apply { values.put("sampleUrl", sampleUrl) }
        fun series(series: String?) = apply { values.put("series", series) }
        fun aquisitionStatus(status: String?) = apply { values.put("titleAcquisitionStatus", status) }
        fun streetDate(streetDate: String?) = apply { values.put("streetDate", streetDate) }
        fun timesBestSellerDate(date: String?) = apply { values.put("timesBestsellerDate", date) }
        fun metadataSignature(signature: String?) = apply { values.put("metadataSignature", signature) }

        /**
         * Returns the builder's own ContentValues, not a copy, so setters called after build()
         * still change what was returned.
         */
        fun build(): ContentValues = values
    }

    /**
     * Values for a row of the chapters table; only the columns set are written.
     */
    class ChapterBuilder {
        /**
         * These setters take non-null values. A column left unset gets its table default on insert
         * and keeps its stored value on update.
         */
        private val values = ContentValues()

        fun contentId(contentId: String) = apply { values.put("contentId", contentId) }
        fun partNumber(part: Int) = apply { values.put("partNumber", part) }
        fun chapterNumber(chapter: Int) = apply { values.put("chapterNumber", chapter) }
        /**
         * The url goes into the path column, which CHAPTER_MAPPER reads back as Chapter.url.
         */
        fun url(url: String) = apply { values.put("path", url) }
        fun duration(duration: Long) = apply { values.put("duration", duration) }
        fun size(size: Long) = apply { values.put("size", size) }
        fun key(key: String) = apply { values.put("key", key) }
        fun playlistToken(playlistToken: String) = apply { values.put("playlistToken", playlistToken) }
        fun downloadStatus(downloadStatus: DownloadStatus) = apply { values.put("downloadStatus", downloadStatus.name) }

        fun build(): ContentValues = values
    }

    companion object {
        private const val DATABASE_NAME = "audioengine.db"
        private const val DATABASE_VERSION = 1

        /**
         * Read and written only inside the synchronized getInstance.
         */
        private var instance: DatabaseHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DatabaseHelper {
            // Working from the application context lets an activity and a service share one helper
            // without the helper keeping either of them alive.
            val application = context.applicationContext
            var helper = instance
            // A new helper replaces the cached one only when none exists or the application
            // context is a different object.
            if (helper == null || helper.application !== application) {
                helper = DatabaseHelper(application)
                instance = helper
            }
            return helper
        }

        /**
         * Reads column 0 whatever its name, so the query must select the wanted text first.
         */
        val STRING_MAPPER: Func1<Cursor, String> = Func1 { cursor -> cursor.getString(0) }

        val CONTENT_ID_MAPPER: Func1<Cursor, String> = Func1 { cursor -> Db.getString(cursor, "contentId") }

        /**
         * contentId and downloadRoot are forced with !!, so if Db.getString returns null for
         * either one, a NullPointerException is thrown.
         */
        val AUDIO_ROOT_MAPPER: Func1<Cursor, AudioRoot> = Func1 { cursor ->
            AudioRoot(Db.getString(cursor, "contentId")!!,
                    Db.getString(cursor, "downloadRoot")!!,
                    Db.getString(cursor, "newDownloadRoot"))
        }

        /**
         * The chapters field keeps its empty default, since chapters live in their own table;
         * metadataSignature is copied into metadataSig.
         */
        val CONTENT_MAPPER: Func1<Cursor, Content> = Func1 { cursor ->
            Content(id = Db.getString(cursor, "contentId")!!,
                    title = Db.getString(cursor, "title"),
                    subTitle = Db.getString(cursor, "subTitle"),
                    description = Db.getString(cursor, "description"),
                    coverUrl = Db.getString(cursor, "coverUrl"),
                    abridgement = Db.getString(cursor, "abridgement"),
                    publisher = Db.getString(cursor, "publisher"),
                    language = Db.getString(cursor, "language"),
                    size = Db.getLong(cursor, "size"),
                    runtime = Db.getString(cursor, "runtime"),
                    copyright = Db.getString(cursor, "copyright"),
                    commonCore = Db.getBoolean(cursor, "commonCore"),
                    chapterized = Db.getBoolean(cursor, "chapterized"),
                    gradeLevel = Db.getString(cursor, "gradeLevel"),
                    sampleUrl = Db.getString(cursor, "sampleUrl"),
                    series = Db.getString(cursor, "series"),
                    titleAcquisitionStatus = Db.getString(cursor, "titleAcquisitionStatus"),
                    streetDate = Db.getString(cursor, "streetDate"),
                    timesBestsellerDate = Db.getString(cursor, "timesBestsellerDate"),
                    metadataSig = Db.getString(cursor, "metadataSignature"))
        }

        /**
         * DownloadStatus.valueOf throws IllegalArgumentException for a name that no constant has,
         * and a null status fails at !!.
         */
        val CHAPTER_MAPPER: Func1<Cursor, Chapter> = Func1 { cursor ->
            Chapter(contentId = Db.getString(cursor, "contentId"),
                    part = Db.getInt(cursor, "partNumber"),
                    chapter = Db.getInt(cursor, "chapterNumber"),
                    duration = Db.getLong(cursor, "duration"),
                    size = Db.getLong(cursor, "size"),
                    url = Db.getString(cursor, "path"),
                    key = Db.getString(cursor, "key"),
                    playlistToken = Db.getString(cursor, "playlistToken"),
                    downloadStatus = DownloadStatus.valueOf(Db.getString(cursor, "downloadStatus")!!))
        }
    }
}
