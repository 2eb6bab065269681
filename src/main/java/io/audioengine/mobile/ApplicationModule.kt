/*
 * Dagger module that provides the Application passed to its constructor both as Application and as
 * Context, plus the default SharedPreferences built from that Application.
 */
package io.audioengine.mobile

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import dagger.Module
import dagger.Provides

@Module
class ApplicationModule(private val application: Application) {

    @Provides
    fun providesApplication(): Application {
        return application
    }

    @Provides
    fun provideContext(): Context {
        return application
    }

    /**
     * Dagger resolves the Application parameter from providesApplication above.
     */
    @Provides
    fun providesSharedPreferences(application: Application): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(application)
    }
}
