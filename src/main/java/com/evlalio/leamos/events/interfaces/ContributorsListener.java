package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.ContributorsLoadedEvent;

/**
 * Gerencia a lista de eventos relacionado ao carregamento
 * de contribuidores. Veja {@link com.evlalio.leamos.models.Contributor}
 */
public interface ContributorsListener
{
    /**
     * Disparado quando a lista de contribuidores é carregada
     * @param event
     */
    public void onEvent(ContributorsLoadedEvent event);
}
