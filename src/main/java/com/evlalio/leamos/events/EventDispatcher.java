package com.evlalio.leamos.events;

import android.content.Context;

import com.evlalio.leamos.events.events.AllBooksLoadedEvent;
import com.evlalio.leamos.events.events.BookActivatedEvent;
import com.evlalio.leamos.events.events.BookAlreadyReturnedEvent;
import com.evlalio.leamos.events.events.BookCanceledEvent;
import com.evlalio.leamos.events.events.BookDoesNotExistEvent;
import com.evlalio.leamos.events.events.BookDownloadDataLoadedEvent;
import com.evlalio.leamos.events.events.BookDownloadProgressEvent;
import com.evlalio.leamos.events.events.BookDownloadedEvent;
import com.evlalio.leamos.events.events.BookFulfillFailedEvent;
import com.evlalio.leamos.events.events.BookMetadataEvent;
import com.evlalio.leamos.events.events.BookPageLoadedEvent;
import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent;
import com.evlalio.leamos.events.events.BookReadyForDownloadEvent;
import com.evlalio.leamos.events.events.BookRequestReceivedEvent;
import com.evlalio.leamos.events.events.BookRequestedEvent;
import com.evlalio.leamos.events.events.BookReturnedEvent;
import com.evlalio.leamos.events.events.BookSampleFinishedEvent;
import com.evlalio.leamos.events.events.BooksLoadedEvent;
import com.evlalio.leamos.events.events.BooksSyncEvent;
import com.evlalio.leamos.events.events.ContributorsLoadedEvent;
import com.evlalio.leamos.events.events.FavouritesDataLoadedEvent;
import com.evlalio.leamos.events.events.FavouritesLoadedEvent;
import com.evlalio.leamos.events.events.GenresBooksLoadedEvent;
import com.evlalio.leamos.events.events.GenresLoadedEvent;
import com.evlalio.leamos.events.events.KidsModeEvent;
import com.evlalio.leamos.events.events.LibraryLoadedEvent;
import com.evlalio.leamos.events.events.LibraryRefreshedEvent;
import com.evlalio.leamos.events.events.MarkBookAsFinishedEvent;
import com.evlalio.leamos.events.events.NewsletterLoadedEvent;
import com.evlalio.leamos.events.events.PasswordRecoveredEvent;
import com.evlalio.leamos.events.events.ProductsLoadedEvent;
import com.evlalio.leamos.events.events.ProfileLoadedEvent;
import com.evlalio.leamos.events.events.ReadingFinishedEvent;
import com.evlalio.leamos.events.events.RecommendationsLoadedEvent;
import com.evlalio.leamos.events.events.RefreshBookDownloadManagerEvent;
import com.evlalio.leamos.events.events.SearchPerformedEvent;
import com.evlalio.leamos.events.events.SubscriptionLoadedEvent;
import com.evlalio.leamos.events.events.SubscriptionRegisteredEvent;
import com.evlalio.leamos.events.events.SubscriptionsMetadataLoadedEvent;
import com.evlalio.leamos.events.events.UserReadingDataLoadedEvent;
import com.evlalio.leamos.models.Book;
import com.evlalio.leamos.models.Contributor;
import com.evlalio.leamos.models.Genre;
import com.evlalio.leamos.models.Product;
import com.evlalio.leamos.models.Recommendation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class EventDispatcher {

    // **********************************************************************************************
	// FUNCIONES DE ENVIO DE EVENTOS
	// **********************************************************************************************


    public static void bookPageLoaded(Context context, Book book, int pageNumber, int totalPages) {
        EventBus.getDefault().post(new BookPageLoadedEvent(context, book, pageNumber, totalPages));
    }

    public static void markBookAsFinished(Book book) {
        EventBus.getDefault().post(new MarkBookAsFinishedEvent(book));
    }

    // **********************************************************************************************
    // FUNCION ENCARGADA DE LLAMAR A LA EVENTO DE CARGA DE LIBROS DE LA LIBRERIA
   	// **********************************************************************************************
    public static void booksLoaded(String filter){
   		EventBus.getDefault().post(new BooksLoadedEvent(filter));
   	}

   	// **********************************************************************************************
   	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO DE CARGA DE LOS LIBROS DE LA LIBRERIA PRINCIPAL
   	// **********************************************************************************************
       public static void allBooksLoaded(String filter){
   		EventBus.getDefault().post(new AllBooksLoadedEvent(filter));
   	}

    // **********************************************************************************************
    // FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO DE ACTIVACIÓN DE LA SOLICITUD DE UN LIBRO
    // * PARÁMETROS *
    // isbn: ISBN del libro
    // file: Archivo del libro
    // **********************************************************************************************
    public static void bookActivated(String isbn, String file) {
        EventBus.getDefault().post(new BookActivatedEvent(isbn, file));
    }

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO DE ERROR AL INICIAR LECTURA
	// **********************************************************************************************
	public static void fulfillFailed(){
    	EventBus.getDefault().post(new BookFulfillFailedEvent());
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO QUE INDICA QUE UN LIBRO ESTÁ LISTO PARA DESCARGARSE
	// * PARÁMETROS *
	// book: Libro que se va a descargar
	// **********************************************************************************************
	public static void bookReadyForDownload(Book book) {
		EventBus.getDefault().post(new BookReadyForDownloadEvent(book));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO PARA VER EL PROGRESO DE LA DESCARGA DE UN LIBRO
	// * PARÁMETROS *
	// book: Libro que se está descargando
	// progress: Progreso de la descarga del libro
	// **********************************************************************************************
	public static void bookDownloadProgress(Book book, double progress) {
		EventBus.getDefault().post(new BookDownloadProgressEvent(book, progress));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE INDICAR QUE LA DESCARGA DE UN LIBRO HA TERMINADO
	// * PARÁMETROS *
	// book: Libro descargado
	// **********************************************************************************************
	public static void bookDownloaded(Book book) {
		EventBus.getDefault().post(new BookDownloadedEvent(book));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO DE CARGA DE
	// CATEGORIAS DE LA LIBRERIA
	// **********************************************************************************************
	public static void genresLoaded(String filter, ArrayList<Genre> genres){
		EventBus.getDefault().post(new GenresLoadedEvent(filter, genres));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO DE CARGA
	// DE LOS LIBROS FILTRADOS POR UNA CATEGORIAS DE LA LIBRERIA
	// **********************************************************************************************
	public static void genresBooksLoaded(String filter, ArrayList<Book> genreBooks){
		EventBus.getDefault().post(new GenresBooksLoadedEvent(filter, genreBooks));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO QUE AVISA QUE SE REALIZÓ UNA BÚSQUEDA
	// **********************************************************************************************
	public static void searchPerformed(String filter) {
		EventBus.getDefault().post(new SearchPerformedEvent(filter));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO QUE AVISA QUE HAY UNA SOLICITUD DE LIBRO
	// SIN RESPUESTA
	// **********************************************************************************************
	public static void bookRequested(Book book) {
		EventBus.getDefault().post(new BookRequestedEvent(book));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO QUE AVISA UNA RESPUESTA A LA SOLICITUD DE UN LIBRO
	// **********************************************************************************************
	public static void bookRequestReceived(Book book) {
		EventBus.getDefault().post(new BookRequestReceivedEvent(book));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO DEL SERVICIO DE RECOMENDACIONES QUE HAYAN SIDO CARGADAS
	// **********************************************************************************************
	public static void recommendationsLoaded(Recommendation recommendations){
		EventBus.getDefault().post(new RecommendationsLoadedEvent(recommendations));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE LLAMAR AL EVENTO DEL SERVICIO DE AUTORES DE LA APLICACIÓN
	// **********************************************************************************************
	public static void contributorsLoaded(ArrayList<Contributor> contributors) {
		EventBus.getDefault().post(new ContributorsLoadedEvent(contributors));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR A LA EVENTO DE CARGA DE LA BIBLIOTECA DEL USUARIO
	// **********************************************************************************************
	public static void libraryLoaded(ArrayList<Book> books){
		EventBus.getDefault().post(new LibraryLoadedEvent(books));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR AL EVENTO QUE LLAMA A LA CARGA DE LA COLECCIÓN DE FAVORITOS
	// **********************************************************************************************
	public static void favouritesLoaded(ArrayList<Book> favourites) {
		EventBus.getDefault().post(new FavouritesLoadedEvent(favourites));
	}

	// **********************************************************************************************
	// FUNCION ENCARGADA DE LLAMAR AL EVENTO QUE LLAMA A LA CARGA DE LOS DATOS DE LA COLECCIÓN DE FAVORITOS
	// **********************************************************************************************
	public static void favouritesDataLoaded(ArrayList<Book> favourites){
		EventBus.getDefault().post(new FavouritesDataLoadedEvent(favourites));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE ENVIAR EL EVENTO CUANDO LOS METADATOS DE UN LIBRO SE HAN CARGADO
	// **********************************************************************************************
	public static void bookMetadataLoaded(Book book){
		EventBus.getDefault().post(new BookMetadataEvent(book));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE ENVIAR EL EVENTO CUANDO UN LIBRO YA NO EXISTE
	// **********************************************************************************************
	public static void bookDoesNotExist(Book book) {
		EventBus.getDefault().post(new BookDoesNotExistEvent(book));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE ENVIAR EL EVENTO CUANDO LOS DATOS RELACIONADOS CON LECTURA DE UN LIBRO
	// HAN SIDO DESCARGADOS
	// **********************************************************************************************
	public static void bookReadingDataLoaded(Book book) {
		EventBus.getDefault().post(new BookReadingDataLoadedEvent(book));
	}

	// **********************************************************************************************
	// FUNCIÓN ENCARGADA DE ENVIAR EL EVENTO CUANDO LA COLECCIÓN DE LIBROS SE
	// HA SINCRONIZADO
	// **********************************************************************************************
	public static void booksSync() {
		EventBus.getDefault().post(new BooksSyncEvent());
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO QUE INDICA QUE LA INFORMACIÓN DE LA COLECCIÓN DE LIBROS SE DESCARGÓ
	// **********************************************************************************************
	public static void userReadingDataLoaded() {
		EventBus.getDefault().post(new UserReadingDataLoadedEvent());
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO QUE INDICA QUE SE TERMINÓ DE CARGAR LA INFORMACIÓN DEL NEWSLETTER
	// **********************************************************************************************
	public static void newsletterLoaded() {
		EventBus.getDefault().post(new NewsletterLoadedEvent());
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO QUE INDICA QUE SE TERMINÓ DE CARGAR LA INFORMACIÓN DE LA SUSCRIPCIÓN
	// **********************************************************************************************
	public static void subscriptionsLoaded() {
		EventBus.getDefault().post(new SubscriptionLoadedEvent());
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO QUE INDICA QUE SE TERMINÓ DE CARGAR LOS METADATOS DE LAS SUSCRIPCIONES
	// **********************************************************************************************
	public static void subscriptionsMetadataLoaded() {
		EventBus.getDefault().post(new SubscriptionsMetadataLoadedEvent());
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO PARA INDICAR QUE LA SUSCRIPCIÓN SE REGISTRÓ
	// **********************************************************************************************
	public static void subscriptionRegistered(boolean sync) {
		EventBus.getDefault().post(new SubscriptionRegisteredEvent(sync));
	}

	// Enviar datos de los productos de las suscripciones
	public static void productsLoaded(ArrayList<Product> products, int selectedIndex) {
		EventBus.getDefault().post(new ProductsLoadedEvent(products, selectedIndex));
	}

	// **********************************************************************************************
	// ENVÍA EL EVENTO PARA AVISAR QUE SE HA REALIZADO EL PROCESO DE CARGA EN EL PERFIL DEL USUARIO
	// **********************************************************************************************
	public static void profileLoaded() {
		EventBus.getDefault().post(new ProfileLoadedEvent());
	}

	// **********************************************************************************************
	// CUANDO SE TERMINÓ DE RECUPERAR LA INFORMACIÓN PARA LA DESCARGA DE UN LIBRO
	 // **********************************************************************************************
	public static void bookDownloadDataLoaded(Book book) {
		EventBus.getDefault().post(new BookDownloadDataLoadedEvent(book));
	}

	// **********************************************************************************************
	// PERMITE REFRESCAR LA PANTALLA DEL ADMINISTRADOR DE DESCARGAS
	// **********************************************************************************************
	public static void refreshBookDownloadManager() {
		EventBus.getDefault().post(new RefreshBookDownloadManagerEvent());
	}

	// **********************************************************************************************
	// CUANDO SE TERMINA LA MUESTRA DE UN LIBRO
	// **********************************************************************************************
	public static void bookSampleFinished(Context context, Book book) {
		EventBus.getDefault().post(new BookSampleFinishedEvent(context, book));
	}

	// **********************************************************************************************
	// PERMITE AVISAR QUE SE HA REGRESADO UN LIBRO CON EXITO
	// **********************************************************************************************
	public static void bookReturned(Book book) {
		EventBus.getDefault().post(new BookReturnedEvent(book));
	}

	public static void bookAlreadyReturned(Book book) {
		EventBus.getDefault().post(new BookAlreadyReturnedEvent(book));
	}

	// **********************************************************************************************
	// CANCELA LA LECTURA DE UN LIBRO
	// **********************************************************************************************
	public static void bookCanceled(Book book) {
		EventBus.getDefault().post(new BookCanceledEvent(book));
	}

	public static void readingActivityFinished() {
		EventBus.getDefault().post(new ReadingFinishedEvent());
	}

	public static void libraryRefreshed(Book successBook) {
		EventBus.getDefault().post(new LibraryRefreshedEvent(successBook));
	}

	public static void passwordRecovered() {
		EventBus.getDefault().post(new PasswordRecoveredEvent());
	}

	public static void kidsMode(boolean enabled) {
        EventBus.getDefault().post(new KidsModeEvent(enabled));
    }

}
