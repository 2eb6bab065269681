package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.ProductsLoadedEvent;

/**
 * Gerenciador de listeners de eventos da classe BillingService.
 */
public interface BillingServiceListener
{
    /**
     * Disparado quando a lista de produtos tiver sido carregada.
     * @param event
     */
    public void onEvent(ProductsLoadedEvent event);
}
