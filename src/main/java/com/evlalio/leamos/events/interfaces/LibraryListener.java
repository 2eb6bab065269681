package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.BookDoesNotExistEvent;
import com.evlalio.leamos.events.events.BookMetadataEvent;
import com.evlalio.leamos.events.events.LibraryLoadedEvent;
import com.evlalio.leamos.events.events.LibraryRefreshedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao carregamento
 * da estante do usuário.
 */
public interface LibraryListener
{
    /**
     * Disparado quando a página da estante é carregada
     * @param event
     */
    public void onEvent(LibraryLoadedEvent event);

    /**
     * Disparado quando é solicitada a atualização da estante
     * @param event
     */
    public void onEvent(LibraryRefreshedEvent event);

    /**
     * Disparado quando o livro não for encontrado
     * @param event
     */
    public void onEvent(BookDoesNotExistEvent event);

    /**
     * Disparado quando a descrição de um livro é carregada
     * @param event
     */
    public void onEvent(BookMetadataEvent event);
}
