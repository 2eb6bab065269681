package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.SearchPerformedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao carregamento
 * do resultado de uma busca do usuário.
 */
public interface SearchPerformedListener
{
    /**
     * Disparado quando o resultado da busca é carregado
     * @param event
     */
    public void onEvent(SearchPerformedEvent event);
}
