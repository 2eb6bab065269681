package com.evlalio.leamos.events.interfaces;

import com.evlalio.leamos.events.events.BookActivatedEvent;
import com.evlalio.leamos.events.events.BookCanceledEvent;
import com.evlalio.leamos.events.events.BookDownloadDataLoadedEvent;
import com.evlalio.leamos.events.events.BookDownloadProgressEvent;
import com.evlalio.leamos.events.events.BookDownloadedEvent;
import com.evlalio.leamos.events.events.BookFulfillFailedEvent;
import com.evlalio.leamos.events.events.BookReadyForDownloadEvent;
import com.evlalio.leamos.events.events.BookRequestReceivedEvent;
import com.evlalio.leamos.events.events.BookRequestedEvent;

/**
 * Gerencia a lista de listeners eventos relacionado ao fluxo de downloads de
 * livros.
 */
public interface BookDownloadListener
{
    /**
     * Disparado quando o livro está sendo baixado
     * @param event
     */
    public void onEvent(BookDownloadProgressEvent event);

    /**
     * Disparado quando os dados do livro solicitado são carregados
     * @param event
     */
    public void onEvent(BookDownloadDataLoadedEvent event);

    /**
     * Disparado quando o token para início do download é solicitado ao servidor
     * @param event
     */
    public void onEvent(BookRequestedEvent event);

    /**
     * Disparado quando o livro é solicitado e o servidor disponbilizou
     * a informação para download
     * @param event
     */
    public void onEvent(BookReadyForDownloadEvent event);

    /**
     * Disparado quando o token é solicitado para ativação do livro
     * @param event
     */
    public void onEvent(BookRequestReceivedEvent event);

    /**
     * Disparado quando o download do livro é concluído
     * @param event
     */
    public void onEvent(BookDownloadedEvent event);

    /**
     * Disparado quando a ativação do livro é completa e está pronto para uso
     * @param event
     */
    public void onEvent(BookActivatedEvent event);

    /**
     * Disparado quando uma falha no processo de download ocorreu
     * @param event
     */
    public void onEvent(BookFulfillFailedEvent event);

    /**
     * Disparado quando o livro é cancelado
     * @param event
     */
    public void onEvent(BookCanceledEvent event);
}
