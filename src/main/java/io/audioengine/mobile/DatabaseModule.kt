/*
 * Dagger wiring that takes a Context to a DatabaseHelper, wraps that helper with a SqlBrite
 * instance, and provides the resulting BriteDatabase.
 */
package io.audioengine.mobile

import android.content.Context
import com.squareup.sqlbrite.BriteDatabase
import com.squareup.sqlbrite.SqlBrite
import dagger.Module
import dagger.Provides
import rx.schedulers.Schedulers

/**
 * Dependency injections for all things database.
 */
@Module
class DatabaseModule {

    @Provides
    fun provideDatabaseHelper(context: Context): DatabaseHelper {
        // The helper comes from DatabaseHelper.getInstance rather than a constructor call.
        return DatabaseHelper.getInstance(context)
    }

    @Provides
    fun provideSqlBrite(): SqlBrite {
        return SqlBrite.Builder().build()
    }

    @Provides
    fun provideDatabase(sqlBrite: SqlBrite, helper: DatabaseHelper): BriteDatabase {
        // Schedulers.io() is the scheduler SqlBrite uses to emit query notifications, so observers
        // are called off the main thread unless they switch threads.
        return sqlBrite.wrapDatabaseHelper(helper, Schedulers.io())
    }
}
