/*
 * Receives the playback requests sent over the bus and turns each one into a call on
 * FindawayMediaPlayer. A play request goes through loadAndPlay. It announces preparation, builds
 * the chapter list and hands it to the player on the player's looper. If the content is fully
 * downloaded, the list comes from downloads alone. Otherwise the downloaded chapters are zipped
 * with the API playlist, and downloaded copies replace matching API entries. playlistFromApi maps
 * HTTP failures to error events and falls back to an empty list. The remaining methods pass
 * queries and speed changes through to the player.
 */
package io.audioengine.mobile;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Singleton
class PlaybackRequestManager implements Observer<Object> {

    private final AudioEngineService audioEngineService;
    private final PersistenceEngine  persistenceEngine;
    private final DownloadEngine     downloadEngine;
    private final FindawayMediaPlayer findawayMediaPlayer;

    @Inject PlaybackRequestManager(AudioEngineService audioEngineService, PersistenceEngine persistenceEngine,
        DownloadEngine downloadEngine, FindawayMediaPlayer findawayMediaPlayer) {
        this.audioEngineService = audioEngineService;
        this.persistenceEngine = persistenceEngine;
        this.downloadEngine = downloadEngine;
        this.findawayMediaPlayer = findawayMediaPlayer;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e, "Error handling request: %s", e.getMessage());
    }

    @Override
    public void onNext(Object object) {
        // Dispatch is by request type; an object of any other type is ignored without logging.
        if (object instanceof PlayRequest) {
            loadAndPlay((PlayRequest) object);
        } else if (object instanceof PausePlaybackRequest) {
            Timber.d("Got pause request. Calling pause...");
            findawayMediaPlayer.pause();
        } else if (object instanceof StopRequest) {
            Timber.d("Got stop request. Calling stop...");
            findawayMediaPlayer.stop();
        } else if (object instanceof ResumeRequest) {
            findawayMediaPlayer.resume();
        } else if (object instanceof SeekRequest) {
            findawayMediaPlayer.seekTo(((SeekRequest) object).position);
        } else if (object instanceof PlayNextRequest) {
            findawayMediaPlayer.next();
        } else if (object instanceof PlayPreviousRequest) {
            findawayMediaPlayer.previous();
        }
    }

    private void loadAndPlay(final PlayRequest playRequest) {
        Timber.d("Got play request %s", playRequest);

        // These bare objects only carry ids. onNextToPlay finds the requested chapter with indexOf
        // on this chapter, so matching depends on Chapter equality, and the objects also label the
        // events below.
        final Content content = Content.builder().id(playRequest.getContentId()).build();
        final Chapter chapter = Chapter.builder()
            .contentId(playRequest.getContentId())
            .part(playRequest.getPart())
            .chapter(playRequest.getChapter())
            .build();

        // Code 50005 goes out with the content and chapter before any loading starts, so listeners
        // learn of the request at once.
        PlaybackEvent event = PlaybackEvent.builder().code(50005).content(content).chapter(
            chapter).build();

        findawayMediaPlayer.getEventBus().send(event);
        findawayMediaPlayer.getStateBus().send(PlayerState.PREPARING);

        final Observer<List<Chapter>> onNextToPlay = new Observer<List<Chapter>>() {
            @Override public void onCompleted() {

            }

            // Any failure while loading the chapter list is reported as a 31011 error event for
            // the requested content and chapter.
            @Override public void onError(Throwable throwable) {
                Timber.e(throwable, "Error loading audio: %s", throwable.getMessage());
                PlaybackEvent event = PlaybackEvent.builder().code(31011)
                    .isError(true)
                    .message("Requested chapter not found.")
                    .content(content)
                    .chapter(chapter)
                    .build();
                sendEvent(event);
            }

            @Override public void onNext(List<Chapter> chapters) {
                int index = chapters.indexOf(chapter);
                Timber.d("Loading and playing %s", chapters.get(index));
                // The whole list is passed along with the chosen entry, so the player can move to
                // next and previous chapters; license, position and speed come straight from the
                // request.
                findawayMediaPlayer.loadAndPlay(content, chapters, chapters.get(index), playRequest.getLicense(), playRequest.getPosition(), playRequest.getSpeed());
            }
        };

        // Blocks the bus's worker thread until the download engine reports a status for this
        // content.
        if (downloadEngine.getStatus(playRequest.getContentId())
            .toBlocking()
            .first() == DownloadStatus.DOWNLOADED) {
            // take(1) uses one snapshot of the downloaded chapters, so later changes to that list
            // don't restart playback.
            downloadEngine.getChapters(playRequest.getContentId())
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.from(findawayMediaPlayer.getLooper()))
                .take(1)
                .subscribe(onNextToPlay);
        } else {
            // Otherwise the local chapters are zipped with the API playlist. The merged list
            // reaches onNextToPlay on the player's looper.
            downloadEngine.getChapters(playRequest.getContentId())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .take(1)
                .zipWith(playlistFromApi(playRequest), (downloadedChapters, apiChapters) -> {
                    // An empty API list, which playlistFromApi also returns on any failure, makes
                    // playback fall back to the downloaded chapters alone.
                    if (apiChapters.isEmpty()) {
                        return downloadedChapters;
                    }
                    //iterate through chapters and swap out api chapters for already downloaded ones
                    //update api chapters if there is a matching chapter
                    for (int i = 0; i < apiChapters.size(); i++) {
                        int downloadChapterIndex = downloadedChapters.indexOf(apiChapters.get(i));
                        // indexOf returns -1 when the chapter is absent, so the contains check
                        // must pass before get is evaluated.
                        if (downloadedChapters.contains(apiChapters.get(i)) && downloadedChapters.get(
                            downloadChapterIndex).getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                            apiChapters.set(i, downloadedChapters.get(downloadChapterIndex));
                        }
                    }
                    return apiChapters;
                }).observeOn(AndroidSchedulers.from(findawayMediaPlayer.getLooper()))
                .subscribe(onNextToPlay);

        }
    }

    private boolean downloadedAndPlayable(String contentId) {
        // Blocks until the persistence engine emits its chapter list. The result is true only when
        // that list is non-empty and every chapter in it is DOWNLOADED.
        List<Chapter> downloadedChaptersList = persistenceEngine.getChapters(contentId).toBlocking().first();

        if (downloadedChaptersList != null && downloadedChaptersList.size() > 0) {
            for (Chapter chapter : downloadedChaptersList) {
                if (!chapter.getDownloadStatus().equals(DownloadStatus.DOWNLOADED)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }


    private Observable<List<Chapter>> playlistFromApi(final PlayRequest request) {
        // The request's license is sent with a null second field.
        PlaylistRequest playlistRequest = new PlaylistRequest(request.getLicense(), null);

        return audioEngineService.playlist(request.getContentId(), playlistRequest).map(response -> {
            if (response.code() == 200) {
                return response.body();
            }
            //There was a problem getting the playlist from the API. Fire appropriate event
            Timber.e("Error getting playlist. %s", response.message());

            PlaybackEvent.Builder eventBuilder = PlaybackEvent.builder().isError(true).message(response.message()).content(
                new Content.Builder().id(request.getContentId()).build()).chapter(
                new Chapter.Builder().part(request.getPart()).chapter(request.getChapter()).build());

            // Each HTTP status gets its own error code: 403 gives 31053, 404 gives 31012, 401
            // gives 31052, and any other non-200 status gives 31051.
            if (response.code() == 403) {
                eventBuilder.code(31053);
            } else if (response.code() == 404) {
                eventBuilder.code(31012);
            } else if (response.code() == 401) {
                eventBuilder.code(31052);
            } else {
                //A generic error with playlist
                eventBuilder.code(31051);
            }

            sendEvent(eventBuilder.build());

            // An empty playlist is returned instead of an error so that the zip in loadAndPlay
            // still emits and playback can use the downloaded chapters.
            return new Playlist.Builder().chapters(new ArrayList<>()).build();
        }).map(list -> {
            // Each API chapter is rebuilt with the request's content id and the playlist's token,
            // so it carries the fields needed to fetch it and to match downloaded chapters.
            List<Chapter> injectedChapters = new ArrayList<>();

            for (Chapter chapter : list.getChapters()) {
                injectedChapters.add(
                    chapter.toBuilder().contentId(request.getContentId()).playlistToken(list.getToken()).build());
            }

            return injectedChapters;
        }).onErrorResumeNext(Observable.just(new ArrayList<>()));
    }

    Observable<PlaybackEvent> events() {
        return findawayMediaPlayer.events();
    }

    void sendEvent(PlaybackEvent event) {
        // The event goes on the player's own bus, so it reaches subscribers of events() alongside
        // the player's events.
        findawayMediaPlayer.getEventBus().send(event);
    }

    Float getSpeed() {
        return findawayMediaPlayer.getSpeed();
    }

    void setSpeed(float speed) {
        findawayMediaPlayer.setSpeed(speed);
    }

    Observable<PlayerState> getState() {
        return findawayMediaPlayer.getPlayerState();
    }

    long getPosition() {
        return findawayMediaPlayer.getPosition();
    }

    PlayerEventBus getEventBus() {
        return findawayMediaPlayer.getEventBus();
    }

    Content getContent() {
        return findawayMediaPlayer.getContent();
    }

    Chapter getChapter() {
        return findawayMediaPlayer.getChapter();
    }

}
