package io.audioengine.mobile

import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * The downloads in progress, each under its request. Safe to use from the request thread and the
 * download threads at once.
 */
class DownloadQueue @Inject constructor() {
    private val downloads = ConcurrentHashMap<DownloadRequest, Download>()

    val keys: Set<DownloadRequest>
        get() = downloads.keys

    fun keys(): Enumeration<DownloadRequest> = downloads.keys()

    fun elements(): Enumeration<Download> = downloads.elements()

    operator fun contains(request: DownloadRequest): Boolean = downloads.containsKey(request)

    operator fun get(request: DownloadRequest): Download? = downloads[request]

    fun put(request: DownloadRequest, download: Download) {
        downloads[request] = download
    }

    fun remove(request: DownloadRequest?) {
        if (request != null) downloads.remove(request)
    }
}
