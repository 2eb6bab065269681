package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.SubscriptionLoadedEvent;
import com.evlalio.leamos.events.events.SubscriptionRegisteredEvent;
import com.evlalio.leamos.events.events.SubscriptionsMetadataLoadedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao carregamento
 * dos dados necessários para assinar.
 */
public interface SubscriptionsListener
{
    /**
     * Disparado quando a assinatura do usuário é registrada no servidor
     * @param event
     */
    void onEvent(SubscriptionRegisteredEvent event);

    /**
     * Disparado quando a lista de metadados sobre as assinaturas
     * é carregada
     * @param event
     */
    void onEvent(SubscriptionsMetadataLoadedEvent event);

    /**
     * Disparado quando os dados da assinatura é carregada
     * @param event
     */
    void onEvent(SubscriptionLoadedEvent event);
}
