package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.AllBooksLoadedEvent;
import com.evlalio.leamos.events.events.BooksLoadedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao carregamento
 * dos livros na tela de Minha Coleção.
 */
public interface CollectionListener
{
    /**
     * Disparado quando o carregamento de um grupo de novos livros é
     * completo
     * @param event
     */
    public void onEvent(BooksLoadedEvent event);

    /**
     * Disparado quando a lista completa dos livros
     * for carregada
     * @param event
     */
    public void onEvent(AllBooksLoadedEvent event);
}
