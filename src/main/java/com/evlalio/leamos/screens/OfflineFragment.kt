/*
 * Placeholder screen for when there is no connection, with two buttons that report back to the
 * hosting activity through OnOfflineListener. A host that doesn't implement the interface is
 * ignored, and the retry button acts only when ConnectionManager reports a connection.
 */
package com.evlalio.leamos.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.Network.ConnectionManager

class OfflineFragment : Fragment() {

    interface OnOfflineListener {
        fun onShowLibraryClicked()
        fun onTryReconnectionClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_offline, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The listeners are set on every onResume and replace the previous ones.
        requireView().findViewById<Button>(R.id.btnLibrary).setOnClickListener {
            val activity : OnOfflineListener = activity as? OnOfflineListener ?: return@setOnClickListener
            activity.onShowLibraryClicked()
        }

        requireView().findViewById<Button>(R.id.btnRetry).setOnClickListener {
            if (ConnectionManager.checkConnection(activity)){
                val activity : OnOfflineListener = activity as? OnOfflineListener ?: return@setOnClickListener
                activity.onTryReconnectionClicked()
            }
        }
    }
}
