package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent;
import com.evlalio.leamos.events.events.BooksSyncEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao fluxo de
 * leitura de livros.
 */
public interface BookReadingDataListener
{
    /**
     * Disparado quando os dados necessários para exibição do livro
     * são carregados
     * @param event
     */
    public void onEvent(BookReadingDataLoadedEvent event);

    /**
     * Fired when a BooksSyncEvent is dispatched. Implementers must handle this as well as the
     * reading-data event.
     */
    public void onEvent(BooksSyncEvent event);
}
