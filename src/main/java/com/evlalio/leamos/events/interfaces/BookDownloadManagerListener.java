package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.RefreshBookDownloadManagerEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao fluxo de downloads de
 * livros.
 */
public interface BookDownloadManagerListener
{
    /**
     * Fired when a RefreshBookDownloadManagerEvent is dispatched to this listener.
     */
    public void onEvent(RefreshBookDownloadManagerEvent event);
}
