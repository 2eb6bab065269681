/*
 * Plays one video in a secure, always-awake window, but only for subscribed users. onCreate reads
 * a media ID from the launching intent and checks the shared session's subscription flag. Only
 * when both are present does it call init, which requests the video's URL over Retrofit. A
 * response with a body turns the URL into a one-item playlist for the player view. An empty body
 * closes the activity after a short delay. The mSubscripted flag is set just before init, and it
 * gates every lifecycle call forwarded to the player view, so an activity that quit early never
 * touches the player.
 */
package com.evlalio.leamos.videoplayer;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalio.leamos.R;
import com.evlalio.leamos.retrofit.RetrofitClient;
import com.evlalio.leamos.utils.NavigationUtils;
import com.evlalio.leamos.utils.SessionManager;
import com.evlalio.leamos.videoplayer.models.VideoResult;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class VideoPlayerActivity extends AppCompatActivity {

    private JWPlayerView mPlayerView;
    /**
     * Becomes true only after the subscription check in onCreate passes; each lifecycle method
     * below reads it before calling into the player view.
     */
    private Boolean mSubscripted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jwplayer);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays, and
        // keep-screen-on stops the display from sleeping during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayerView = findViewById(R.id.jwplayer);

        // An intent without the media ID string ends the activity here, before any session or
        // network work.
        String mediaID = getIntent().getExtras().getString("mediaID");
        if (mediaID == null) {
            finish();
            return;
        }

        SessionManager session = SessionManager.Companion.getShared();
        // Unsubscribed users are sent to the subscription screen and this activity closes, leaving
        // mSubscripted false so the lifecycle methods skip the player view.
        if (!session.getSubscripted()) {
            NavigationUtils.showSubscription(this, false, R.string.subscription_text_from_profile);
            finish();
            return;
        }
        mSubscripted = true;
        init(mediaID);
    }

    /**
     * Builds a service authorised with the session's access token and enqueues the request; the
     * result arrives later through the callback, after onCreate has returned.
     */
    private void init(String mediaID) {
        RetrofitClient retrofitClient = new RetrofitClient();
        SessionManager sessionManager = SessionManager.Companion.getShared();
        Retrofit retrofit = retrofitClient.getRetrofitInstanceCustomer(sessionManager.getAccessToken());
        VideoPlayerService service = retrofit.create(VideoPlayerService.class);

        Call<VideoResult> call = service.getVideo(mediaID, "leamos");

        call.enqueue(new Callback<VideoResult>() {

            @Override
            public void onResponse(Call<VideoResult> call, Response<VideoResult> response) {
                // A null body covers non-success responses; the message appears only when an error
                // body exists, and the activity finishes one second later either way.
                if (response.body() == null) {
                    if (response.errorBody() != null) {
                        Toast.makeText(VideoPlayerActivity.this, "Ud. no posee suscripci\u00f3n activa", Toast.LENGTH_SHORT).show();
                    }
                    new Handler().postDelayed(VideoPlayerActivity.this::finish, 1000);
                } else {
                    String url = response.body().getUrl();
                    PlaylistItem playlistItem = new PlaylistItem.Builder()
                            .file(url)
                            .build();

                    List<PlaylistItem> playlist = new ArrayList<>();
                    playlist.add(playlistItem);

                    // Create the player configuration and provide the playlist to it
                    PlayerConfig config = new PlayerConfig.Builder()
                            .playlist(playlist)
                            .build();
                    // Setting up the view with this config is what hands it the single URL; until
                    // then the player has no media.
                    mPlayerView.setup(config);
                }
            }

            @Override
            public void onFailure(Call<VideoResult> call, Throwable throwable) {
                // A network or conversion failure only shows a message; the activity stays open
                // with a player that was never set up.
                Toast.makeText(VideoPlayerActivity.this, VideoPlayerActivity.this.getString(R.string.videoplayer_unknown_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mSubscripted) {
            mPlayerView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mSubscripted) {
            mPlayerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the player before the superclass call, the reverse order
        // of start and resume, so the player winds down first.
        if (mSubscripted) {
            mPlayerView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mSubscripted) {
            mPlayerView.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mSubscripted) {
            mPlayerView.onDestroy();
        }
        super.onDestroy();
    }
}
