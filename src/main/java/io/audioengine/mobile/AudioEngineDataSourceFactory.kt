package io.audioengine.mobile

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Makes the data sources that read downloaded chapters from their encrypted files.
 */
class AudioEngineDataSourceFactory(
    private val context: Context,
    private val persistenceEngine: PersistenceEngine
) : DataSource.Factory {

    override fun createDataSource(): DataSource = MrCryptoFileDataSource(context, persistenceEngine)
}
