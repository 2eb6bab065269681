package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.ReadingFinishedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao fluxo de
 * leitura de livros.
 */
public interface ReadingActivityListener
{
    /**
     * Disparado quando o fluxo de leitura do epub é completo
     * @param event
     */
    public void onEvent(ReadingFinishedEvent event);
}
