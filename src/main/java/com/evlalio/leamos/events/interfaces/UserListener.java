package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.ProfileLoadedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao loading
 * do usuário.
 */
public interface UserListener
{
    /**
     * Disparado quando o perfil do usuário é carregado
     * @param event
     */
    public void onEvent(ProfileLoadedEvent event);
}
