/*
 * Runs one download request: it fetches the content record and then the playlist from the service,
 * orders and filters the playlist's chapters by request type, and downloads each remaining chapter
 * over HTTP into a file chosen by the storage manager. Progress reaches update() through a
 * ProgressResponseBody that a per-chapter network interceptor attaches. update() turns byte counts
 * into chapter and content percentages, sends them as events and marks the chapter downloaded when
 * done. Failures and HTTP errors become error events and reset stored status. The volatile paused,
 * cancelled and error flags are shared between caller threads and the io thread, and they stop
 * further chapters once set.
 */
package io.audioengine.mobile;

import android.content.ContentValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Class to handle download requests.
 */
public class Download implements ProgressListener {

    private final PersistenceEngine persistenceEngine;
    private final AudioEngineService audioEngineService;

    /**
     * Both are recomputed by update() on every progress callback and sent in the progress event.
     */
    private int chapterPercentage = 0;
    private int contentPercentage = 0;

    private final StorageManager storageManager;
    private final DownloadRequestManager downloadRequestManager;
    private final DownloadRequest downloadRequest;
    /**
     * Holds only the request's content id. The Content fetched from the service is stored through
     * the persistence engine, while this instance is the one used in events and status lookups.
     */
    private final Content content;
    /**
     * The chapter being handled now. It is set before each download and by alreadyDownloaded, and
     * it is attached to pause and error events.
     */
    private Chapter currentChapter;
    /**
     * One builder is reused for every chapter; getClient replaces its network interceptor each
     * time.
     */
    private OkHttpClient.Builder okClientBuilder;
    private BufferedSink sink;
    private Response response;
    private OkHttpClient client;
    private Call downloadCall;
    private File downloadLocation;

    /**
     * The ordered chapter list built in start(). It stays empty until the playlist arrives, so
     * contains and inRequest see nothing before then.
     */
    private List<Chapter> chapters;

    /**
     * Written by pause and cancel from other threads and read on the io thread that runs the
     * download, hence volatile.
     */
    private volatile boolean running, paused, cancelled, error, finished;

    /**
     * Identifies the requested start by part and chapter only; it is used as the chapter in
     * content and playlist error events.
     */
    private Chapter startingChapter;

    Download(AudioEngineService audioEngineService,
             PersistenceEngine persistenceEngine,
             DownloadRequestManager downloadRequestManager,
             StorageManager storageManager, DownloadRequest downloadRequest) {
        this.audioEngineService = audioEngineService;
        this.persistenceEngine = persistenceEngine;
        this.storageManager = storageManager;
        this.downloadRequestManager = downloadRequestManager;
        this.downloadRequest = downloadRequest;
        this.startingChapter = new Chapter.Builder()
                .part(downloadRequest.part())
                .chapter(downloadRequest.chapter())
                .build();
        this.content = new Content.Builder().id(downloadRequest.contentId()).build();
        this.chapters = new ArrayList<>();
        this.okClientBuilder = new OkHttpClient.Builder();
        this.paused = false;
        this.cancelled = false;
        this.running = false;
        this.error = false;
        this.finished = false;
    }

    /**
     * Returns the {@link DownloadRequest} for this {@link Download}.
     */
    public DownloadRequest request() {
        return this.downloadRequest;
    }

    /**
     * Pauses this download.
     */
    void pause() {
        // The flag is set before the call is cancelled, so the IOException from the cancelled call
        // sees paused and sends no error event, and the stop filter skips any later chapter.
        paused = true;
        if (downloadCall != null) downloadCall.cancel();
        downloadRequestManager.downloadPaused(downloadRequest, currentChapter);
    }

    /**
     * Cancels this download.
     */
    void cancel() {
        // As in pause, the flag comes first so the failure from the aborted call is not reported
        // as an error.
        cancelled = true;
        if (downloadCall != null) downloadCall.cancel();
        downloadRequestManager.downloadCancelled(downloadRequest, content);
    }

    /**
     * True if this download is running. False if it is not executing a download.
     */
    boolean isRunning() {
        return this.running;
    }

    /**
     * True if this download is paused.
     */
    boolean isPaused() {
        return this.paused;
    }

    /**
     * True if this download is cancelled.
     */
    boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * True if this {@link Download} object is tracking this chapter.
     */
    boolean contains(Chapter chapter) {
        // Relies on Chapter equality. The list is empty until start() has received the playlist.
        return chapters.contains(chapter);
    }


    /**
     * Parses a {@link DownloadRequest}, starting a download if needed.
     *
     * @return Observable streams
     */
    public Observable<DownloadEvent> start() {
        Timber.i("Download is starting...");
        this.running = true;

        // The chain runs on an io thread: content is fetched and stored first, and only then is
        // the playlist requested. The method returns at once with the manager's event stream for
        // this request id, so callers learn of progress and failures only through those events.
        contentFromApi(downloadRequest)
                .flatMap(content -> {
                    persistenceEngine.put(content);
                    return playlistFromApi(downloadRequest);
                })
                .subscribeOn(Schedulers.io())
                .flatMap(playlist -> {
                    List<Chapter> dedupedChapters = new ArrayList<>();
                    int i = 0;
                    // For TO_END_WRAP, i resets to 0 at the starting chapter, so that chapter and
                    // the ones after it are inserted at the front in order and the earlier ones
                    // follow. Example: playlist A,B,C,D with start C gives [A], then [A,B], then C
                    // at 0 gives [C,A,B], then D at 1 gives [C,D,A,B].
                    if (downloadRequest.type == DownloadRequest.Type.TO_END_WRAP) {
                        for (Chapter chapter : playlist.getChapters()) {
                            if (chapter.getPart() == downloadRequest.part() && chapter.getChapter() == downloadRequest.chapter()) {
                                i = 0;
                            }
                            // Each chapter is copied with the playlist's token, which update
                            // stores with the finished chapter.
                            dedupedChapters.add(i, chapter.toBuilder().playlistToken(playlist.getToken()).build());
                            i++;
                        }
                    } else {
                        for (Chapter chapter : playlist.getChapters()) {
                            dedupedChapters.add(chapter.toBuilder().playlistToken(playlist.getToken()).build());
                        }
                    }
                    // The list is replaced before anything is emitted, so inRequest, which walks
                    // this list and compares by reference, sees the exact instances being emitted.
                    this.chapters = dedupedChapters;
                    return Observable.from(dedupedChapters);
                })
                .filter(chapter -> inRequest(chapter)
                        && !alreadyDownloaded(chapter))
                .filter(chapter -> !paused && !cancelled && !error)
                .doOnNext(chapter -> queueChapter(chapter))
                .subscribe(new Observer<Chapter>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Receives failures raised anywhere in the chain, such as a failed service
                    // call. When the stop came from pause or cancel it only logs. Otherwise it
                    // sends code 41021, drops the request from the manager and resets the stored
                    // status.
                    @Override
                    public void onError(Throwable e) {
                        if (!paused && !cancelled) {
                            Timber.e(e, "Error Downloading: %s", e.getMessage());
                            error = true;
                            DownloadEvent event = DownloadEvent.builder()
                                    .id(downloadRequest.id())
                                    .code(41021)
                                    .isError(true)
                                    .message(e.getMessage())
                                    .content(content)
                                    .chapter(currentChapter)
                                    .build();
                            downloadRequestManager.send(event);
                            downloadRequestManager.remove(downloadRequest);
                            persistenceEngine.resetDownloadStatus(new Content.Builder().id(downloadRequest.contentId()).build());
                        } else {
                            Timber.d("Paused? %s, Cancelled? %s", paused, cancelled);
                        }
                    }

                    // Downloads one chapter synchronously with execute(), which blocks the io
                    // thread until the body is written. Progress arrives through the interceptor
                    // from getClient while writeResponseToFile reads the body.
                    @Override
                    public void onNext(final Chapter chapter) {
                        currentChapter = chapter;
                        Request request = new Request.Builder()
                                .url(chapter.url())
                                .build();
                        client = getClient(chapter);
                        downloadRequestManager.downloadStarted(downloadRequest, chapter);
                        try {
                            downloadLocation = storageManager.getChapterFile(downloadRequest.contentId, chapter);
                            // The call is kept in downloadCall so that pause and cancel can abort
                            // it from another thread.
                            downloadCall = client.newCall(request);
                            response = downloadCall.execute();
                            if (response.isSuccessful()) {
                                writeResponseToFile(response, downloadLocation);
                            } else {
                                // A non-2xx reply sends 41021 and sets error, which the stop
                                // filter then uses to skip every remaining chapter.
                                Timber.e("Download unsuccessful: %s", response.body().string());
                                DownloadEvent event = DownloadEvent.builder()
                                        .id(downloadRequest.id())
                                        .code(41021)
                                        .isError(true)
                                        .message(response.message())
                                        .content(content)
                                        .chapter(chapter)
                                        .build();
                                downloadRequestManager.send(event);
                                persistenceEngine.resetDownloadStatus(new Content.Builder().id(downloadRequest.contentId()).build());
                                Download.this.error = true;
                            }
                        } catch (IOException e) {
                            Timber.e(e, "Error Downloading: %s", e.getMessage());
                            if (!paused && !cancelled) {
                                DownloadEvent.Builder eventBuilder = DownloadEvent.builder()
                                        .id(downloadRequest.id())
                                        .isError(true)
                                        .message(e.getMessage())
                                        .content(content)
                                        .chapter(chapter);
                                // The code is picked from the exception text: "No space left on
                                // device" gives 41005, a timeout or an unresolved host gives
                                // 31050, and anything else, including a null message, gives 41021.
                                if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                                    eventBuilder.code(41005);
                                } else if (e.getMessage() != null && (e.getMessage().contains("Connection timed out") || e.getMessage().contains("Unable to resolve host"))) {
                                    eventBuilder.code(31050);
                                } else {
                                    eventBuilder.code(41021);
                                }
                                downloadRequestManager.send(eventBuilder.build());
                                persistenceEngine.resetDownloadStatus(new Content.Builder().id(downloadRequest.contentId()).build());
                                Download.this.error = true;
                            }
                            dequeueChapters();
                        }

                    }
                });
        return downloadRequestManager.events(downloadRequest.id());

    }

    /**
     * For a chapter already stored as DOWNLOADED, sends a progress event with complete equal to
     * total (100 percent, or 0 when the stored size is 0). It passes done as false so the stored
     * record is not rewritten. The blocking reads run on the io thread.
     */
    private boolean alreadyDownloaded(Chapter chapter) {
        if (persistenceEngine.status(content, chapter).toBlocking().first() == DownloadStatus.DOWNLOADED) {
            currentChapter = chapter;
            update(this,
                    chapter,
                    persistenceEngine.size(content.getId(), chapter.getPart(), chapter.getChapter()).toBlocking().first(),
                    persistenceEngine.size(content.getId(), chapter.getPart(), chapter.getChapter()).toBlocking().first(),
                    false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * SINGLE accepts only the starting chapter. For the other types, the walk over the list
     * accepts the starting chapter itself. TO_END also accepts each chapter after it in list
     * order, matched by reference. TO_END_WRAP returns true as soon as the walk meets any chapter
     * other than the starting one. An empty list gives false.
     */
    private Boolean inRequest(Chapter chapter) {
        if (downloadRequest.type == DownloadRequest.Type.SINGLE && isStartingChapter(chapter)) {
            return true;
        }
        boolean inDownload = false;
        for (Chapter currentChapter : chapters) {
            if (isStartingChapter(currentChapter)) {
                inDownload = true;
                if (currentChapter == chapter) {
                    return true;
                }
            } else if (downloadRequest.type == DownloadRequest.Type.TO_END && inDownload && currentChapter == chapter) {
                return true;
            } else if(downloadRequest.type == DownloadRequest.Type.TO_END_WRAP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by ProgressResponseBody and alreadyDownloaded. Content percentage adds the
     * already-downloaded share to the chapter percentage scaled by this chapter's share of the
     * total size. Example: 512 of 2048 bytes gives 25; if 40 is downloaded and the share is 0.1,
     * the result is 40 + (int) 2.5 = 42.
     */
    @Override
    public void update(Download download, Chapter chapter, long complete, long total, boolean done) {
        if (total == 0)
            chapterPercentage = 0;
        else
            chapterPercentage = (int) ((100 * complete) / total);

        int downloadedPercent = persistenceEngine.getDownloadedPercentage(content.id()).toBlocking().first().intValue();
        Float contentPercentPerChapter = persistenceEngine.getPercentageOfTotalSize(content.id(), chapter.part(), chapter.chapter()).toBlocking().first();
        contentPercentage = downloadedPercent + (int) (chapterPercentage * contentPercentPerChapter);

        downloadRequestManager.send(DownloadEvent.builder()
                .id(download.request().id())
                .code(42000)
                .content(content)
                .chapter(chapter)
                .chapterPercentage(chapterPercentage)
                .contentPercentage(contentPercentage)
                .build());
        // On completion the file URI, key, playlist token and DOWNLOADED status are stored, and
        // then the manager is told. downloadLocation must be the file just written, which onNext
        // sets before the call.
        if (done) {
            ContentValues values = new ContentValues();
            values.put("path", downloadLocation.toURI().toString());
            values.put("key", chapter.key());
            values.put("playlistToken", chapter.playlistToken());
            values.put("downloadStatus", DownloadStatus.DOWNLOADED.toString());
            persistenceEngine.update(downloadRequest.contentId, chapter, values);
            downloadRequestManager.downloadComplete(download, content, chapter);
        }
    }


    /**
     * Records the chapter as pending before its download starts.
     */
    private void queueChapter(Chapter chapter) {
        ContentValues values = new ContentValues();
        values.put("downloadStatus", DownloadStatus.QUEUED.name());
        persistenceEngine.update(content.getId(), chapter, values);
    }

    /**
     * Resets every stored chapter of this content that is still QUEUED or DOWNLOADING to
     * NOT_DOWNLOADED. take(1) uses only the first list emitted, so one update is made and the
     * subscription ends.
     */
    private void dequeueChapters() {
        persistenceEngine.getChapters(content.id())
                .take(1)
                .flatMap(chapters -> Observable.from(chapters))
                .filter(chapter -> chapter.downloadStatus().equals(DownloadStatus.DOWNLOADING) || chapter.downloadStatus().equals(DownloadStatus.QUEUED))
                .toList()
                .subscribe(new Observer<List<Chapter>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Error dequeuing chapters.");
                    }

                    @Override
                    public void onNext(List<Chapter> chapterList) {
                        ContentValues values = new ContentValues();
                        values.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
                        persistenceEngine.update(content, chapterList, values);
                    }
                });
    }

    /**
     * Matches by part and chapter number only, so it works for any Chapter instance.
     */
    private boolean isStartingChapter(Chapter chapter) {
        return chapter.getPart() == downloadRequest.part()
                && chapter.getChapter() == downloadRequest.chapter();
    }

    boolean contains(String id) {
        for (Chapter chapter : chapters) {
            if (downloadRequest.contentId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return downloadRequest id.
     */
    public String getId() {
        return downloadRequest.id();
    }

    /**
     * Requests the playlist at a fixed bit rate, and a 200 reply passes its body on. Any other
     * code sends an error event (403 gives 31053, 404 gives 31012, 401 gives 31052, else 31051),
     * removes the request from the manager and maps to null. The filter drops that null, so the
     * chain completes with no chapters.
     */
    Observable<Playlist> playlistFromApi(final DownloadRequest request) {
        int bitRate = 20480;
        PlaylistRequest playlistRequest = new PlaylistRequest(request.licenseId(), bitRate);

        return audioEngineService.playlist(request.contentId(), playlistRequest)
                .map(new Func1<retrofit2.Response<Playlist>, Playlist>() {
                    @Override
                    public Playlist call(retrofit2.Response<Playlist> response) {
                        Playlist playlist = null;
                        if (response.code() == 200) {
                            playlist = response.body();
                        } else {
                            Timber.e("Playlist call failed: %s", response.message());
                            DownloadEvent.Builder event = DownloadEvent.builder()
                                    .id(request.id())
                                    .isError(true)
                                    .message(response.message())
                                    .content(content)
                                    .chapter(startingChapter);
                            if (response.code() == 403) {
                                event.code(31053);
                            } else if (response.code() == 404) {
                                event.code(31012);
                            } else if (response.code() == 401) {
                                event.code(31052);
                            } else {
                                event.code(31051);
                            }
                            downloadRequestManager.send(event.build());
                            downloadRequestManager.remove(downloadRequest);
                        }

                        return playlist;
                    }
                })
                .filter(playlist -> playlist != null);
    }

    /**
     * Uses the same status handling as playlistFromApi. A filtered-out null here means the
     * playlist is never requested and nothing is stored.
     */
    Observable<Content> contentFromApi(final DownloadRequest request) {
        return audioEngineService.content(request.contentId())
                .map(response -> {
                    Content content = null;
                    if (response.code() == 200) {
                        content = response.body().content();
                    } else {
                        Timber.e("Error getting content: %s", response.message());
                        DownloadEvent.Builder event = DownloadEvent.builder()
                                .id(request.id())
                                .isError(true)
                                .message(response.message())
                                .content(this.content)
                                .chapter(startingChapter);
                        if (response.code() == 403) {
                            event.code(31053);
                        } else if (response.code() == 404) {
                            event.code(31012);
                        } else if (response.code() == 401) {
                            event.code(31052);
                        } else {
                            event.code(31051);
                        }
                        downloadRequestManager.send(event.build());
                        downloadRequestManager.remove(downloadRequest);
                    }
                    return content;
                })
                .filter(content -> content != null);
    }

    /**
     * Streams the whole body into the file. The finally block closes both the sink and the
     * response even when writing fails, and the IOException still reaches the handler in onNext.
     */
    private void writeResponseToFile(Response response, File chapterFileLocation) throws IOException {
        sink = Okio.buffer(Okio.sink(chapterFileLocation));
        try {
            sink.writeAll(response.body().source());
        } finally {
            sink.close();
            response.close();
        }
    }

    /**
     * Clearing first leaves exactly one progress interceptor on the shared builder, bound to this
     * chapter. Without it, interceptors from earlier chapters would pile up and report progress
     * for those chapters too.
     */
    private OkHttpClient getClient(final Chapter chapter) {
        okClientBuilder.networkInterceptors().clear();
        okClientBuilder.addNetworkInterceptor(chain -> {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), Download.this, Download.this, chapter))
                    .build();
        });
        return okClientBuilder.build();
    }
}
