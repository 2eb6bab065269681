/*
 * Full-screen activity that hosts the reader fragment for one book. launch serializes the book to
 * JSON with Gson and passes it, a title and a highlight color as intent extras. onCreate reads
 * these back, or builds a book from the intent's data URI when no JSON extra is present. It then
 * replaces the book's font size, brightness, night mode and margins with values from the shared
 * SessionManager before adding the fragment. While alive, the activity listens on the default
 * EventBus and through a registered analytics broadcast receiver, and it releases both in
 * onDestroy. Back presses, touch down and up events and volume keys are forwarded to the fragment
 * once it exists.
 */
package com.evlalio.leamos.reader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.evlalio.leamos.R;
import com.evlalio.leamos.events.AnalyticsReceiver;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.events.events.BookPageLoadedEvent;
import com.evlalio.leamos.events.events.BookSampleFinishedEvent;
import com.evlalio.leamos.events.events.ReadingFinishedEvent;
import com.evlalio.leamos.events.interfaces.BookPagesListener;
import com.evlalio.leamos.events.interfaces.BookSampleListener;
import com.evlalio.leamos.events.interfaces.ReadingActivityListener;
import com.evlalio.leamos.utils.FragmentUtilsKt;
import com.evlalio.leamos.utils.NavigationUtils;
import com.evlalio.leamos.utils.SessionManager;
import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.ReadingInfo;

import de.greenrobot.event.EventBus;

public class ReaderActivity extends AppCompatActivity implements ReadingActivityListener, BookPagesListener, BookSampleListener {

    /**
     * Intent extra keys shared by launch, which writes them, and onCreate, which reads them.
     */
    private static final String PARAM_BOOK_JSON = "PARAM_BOOK_JSON";
    private static final String PARAM_HIGHLIGHT_COLOR = "PARAM_HIGHLIGHT_COLOR";
    private static final String PARAM_BOOK_TITLE = "PARAM_BOOK_TITLE";
    private CustomGVReaderGUIFragment fragment;
    private AnalyticsReceiver analyticsReceiver;

    /**
     * Holds the last intent built by launch; onCreate reads its own getIntent() instead.
     */
    static Intent intent;

    /**
     * Does nothing for a null book or when Gson yields null JSON; the new-task flag lets a context
     * that is not an activity start this screen.
     */
    public static void launch(Context context, String bookTitle, Book book, int highlightColor) {
        if(book == null) return;

        String bookJson = new Gson().toJson(book);

        if(bookJson == null) return;

        intent = new Intent(context, ReaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAM_BOOK_JSON, bookJson);
        intent.putExtra(PARAM_HIGHLIGHT_COLOR, highlightColor);
        intent.putExtra(PARAM_BOOK_TITLE, bookTitle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        String bookTitle = getIntent().getStringExtra(PARAM_BOOK_TITLE);
        String bookJson = getIntent().getStringExtra(PARAM_BOOK_JSON);

        try {
            // The receiver only matches broadcasts carrying both this action and this MIME data
            // type.
            IntentFilter filter = new IntentFilter("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
            filter.addDataType("gvreader/analytics");

            analyticsReceiver = new AnalyticsReceiver();
            registerReceiver(analyticsReceiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            ex.getMessage();
        }

        // Without a JSON extra, the data URI string becomes a new Book, which is serialized so
        // both paths reach the same parsing step below. With neither a JSON extra nor a data URI,
        // the activity closes.
        if(bookJson == null) {
            if(getIntent().getData() == null){
                finish();
                return;
            }else{
                Book intentBook = new Book(getIntent().getData().toString());
                bookJson = new Gson().toJson(intentBook);
            }
        }

        // On a fresh start the book is parsed and configured here; after recreation the fragment
        // manager restores the fragment, so it is only looked up again in the container.
        if (savedInstanceState == null) {
            final Book book = new Gson().fromJson(bookJson, Book.class);
            // The reading settings last chosen in the tools menu, kept by AnalyticsReceiver
            SessionManager sM = SessionManager.Companion.getShared();
            ReadingInfo readingInfo = book.getReadingInfo();
            readingInfo.setFontSize(sM.getReadingFontSize());
            readingInfo.setBrightness(sM.getReadingBrightness());
            readingInfo.setNightMode(sM.getReadingNightMode());
            // The single saved margin value is applied to all four sides.
            readingInfo.getMargins().set(sM.getReadingMargins(), sM.getReadingMargins(), sM.getReadingMargins(), sM.getReadingMargins());

            // Fragment is added with a short delay after the layout is set
            new Handler().postDelayed(() -> {
                fragment = CustomGVReaderGUIFragment.newInstance(bookTitle, book, getIntent().getIntExtra(PARAM_HIGHLIGHT_COLOR, 16776960));
                FragmentUtilsKt.addFragment(this, fragment, R.id.container,false, false, false);
            }, 50);

        } else {
            fragment = (CustomGVReaderGUIFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // The check keeps the activity from subscribing twice, since this EventBus rejects a
        // second registration of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(analyticsReceiver);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // A true result from customBackPressed lets the default back handling run, while false
        // means the fragment consumed the press; with no fragment yet, back behaves normally.
        if(fragment == null || fragment.customBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the bare action code of down and up events is forwarded, and the event is still
        // dispatched normally afterwards so views receive it as well.
        if (fragment != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) {
            fragment.onTouchEvent(event.getAction());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the fragment, and its result decides whether the key counts as
        // handled; all other keys keep default behavior.
        if (fragment != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return fragment.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEvent(ReadingFinishedEvent event) {
        // Routing through onBackPressed gives the fragment the same chance to intercept as a real
        // back press.
        onBackPressed();
    }

    /**
     * Posted once a full book reaches 95 %: the book is marked as finished.
     */
    @Override
    public void onEvent(BookPageLoadedEvent event) {
        EventDispatcher.markBookAsFinished(event.getBook());
    }

    /**
     * Posted when a sample reaches its last page: the subscription is offered.
     */
    @Override
    public void onEvent(BookSampleFinishedEvent event) {
        NavigationUtils.showSubscription(this, false, R.string.subscription_text_from_reader);
    }
}
