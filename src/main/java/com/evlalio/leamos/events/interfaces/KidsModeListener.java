package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.KidsModeEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao estado
 * on/off do Modo Infantil da aplicação.
 */
public interface KidsModeListener
{
    /**
     * Fired when a KidsModeEvent reports a change to the Kids Mode on/off state.
     */
    public void onEvent(KidsModeEvent event);
}
