package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.BookSampleFinishedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao fluxo de
 * download de uma amostra de um livro.
 */
public interface BookSampleListener
{
    /**
     * Disparado quando uma amostra termina o download.
     * @param event
     */
    public void onEvent(BookSampleFinishedEvent event);
}
