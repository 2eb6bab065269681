package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.FavouritesDataLoadedEvent;
import com.evlalio.leamos.events.events.FavouritesLoadedEvent;

/**
 * Gerencia a lista de listeners de eventos relacionado ao carregamento
 * da lista de favoritos do usuário.
 */
public interface FavouritesListener
{
    /**
     * Disparado quando os dados necessárias para o carregamento da lista
     * são carregados
     * @param event
     */
    public void onEvent(FavouritesDataLoadedEvent event);

    /**
     * Disparado quando a/as a página/as de livros favoritos
     * é/são carregadas
     * @param event
     */
    public void onEvent(FavouritesLoadedEvent event);
}
