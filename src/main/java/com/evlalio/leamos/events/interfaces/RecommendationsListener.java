package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.RecommendationsLoadedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao carregamento
 * das recomendações de livros.
 */
public interface RecommendationsListener
{
    /**
     * Disparado quando as recomendações são carregadas
     * @param event
     */
    public void onEvent(RecommendationsLoadedEvent event);
}
