/*
 * Hosts an electronic-book reader screen: the book arrives as JSON in the arguments, an
 * RMSDKRenderer is built once the activity exists, and a BitmapProvider that renders pages is
 * created when the ReaderView reports its size. Calls depend on that order: onCreate restores the
 * book, onActivityCreated creates render, onMeasured creates bitmapProvider, and most public
 * methods assume both already exist. Touches go through a pinch detector and a
 * NormalGestureDetector that follow links, turn pages, pan and reset zoom. Font size, margins,
 * brightness and night mode are applied to the renderer, view or window and written back into the
 * book's reading info, and most of these changes are reported to the analyzer.
 */
package com.rennevio.gvreader;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.rennevio.gvreader.analytics.Analyzer;
import com.rennevio.gvreader.analytics.DummyAnalyzer;
import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.SearchMatch;
import com.rennevio.gvreader.entities.Settings;
import com.rennevio.gvreader.entities.TOCItem;
import com.rennevio.gvreader.rmsdk.ErrorHandler;
import com.rennevio.gvreader.rmsdk.RMSDKException;
import com.rennevio.gvreader.rmsdk.RMSDKRenderer;
import com.rennevio.gvreader.rmsdk.SearchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives size and gesture-navigation callbacks from the ReaderView and rendering state changes
 * from the BitmapProvider.
 */
public class GVReaderFragment extends Fragment implements ReaderView.ReaderEventsListener, BitmapProvider.OnStateChangedListener {

    protected static final String PARAM_BOOK = "PARAM_BOOK";
    /**
     * newInstance does not put this key, so the default 0xFFFF00 is used unless a caller adds the
     * colour to the arguments.
     */
    protected static final String PARAM_HIGILIGHT_COLOR = "PARAM_COLOR";

    public ReaderView readerView;
    public BitmapProvider bitmapProvider;
    protected ScaleGestureDetector scaleGestureDetector;

    // Simple Gesture
    protected GestureDetector gestureDetector;

    /**
     * Passed to the renderer when it is created and applied again to every highlight added
     * afterwards.
     */
    public int highlightColor = 0xFFFF00;

    public RMSDKRenderer render;

    public Book book;

    public Analyzer analyzer = new DummyAnalyzer();

    /**
     * Holds 1 until the first value is read from the renderer in onResume or on an IDLE state.
     */
    protected int pagesCount = 1;

    /**
     * The Book is serialised to JSON so that onCreate can rebuild it from the arguments.
     */
    public static GVReaderFragment newInstance(Book book) {
        GVReaderFragment fragment = new GVReaderFragment();

        Bundle args = new Bundle();
        // The book is passed as JSON
        args.putString(PARAM_BOOK, new Gson().toJson(book));
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        Gson gson = new Gson();

        // Missing arguments leave this empty, which takes the branch that finishes the activity.
        String bookString = "";

        if (this.getArguments() != null) {
            bookString = this.getArguments().getString(PARAM_BOOK);
        }

        // With no book, book stays null, and onActivityCreated and onResume then return early
        // because book or render is null.
        if (bookString == null || bookString.equals("")) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            book = gson.fromJson(bookString, Book.class);

            // Falls back to the same yellow as the field when the colour key is absent.
            highlightColor = getArguments().getInt(PARAM_HIGILIGHT_COLOR, 0xFFFF00);

            initAnalyzer();
        }

    }

    protected int getViewId() {
        return R.layout.fragment_reader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getViewId(), container, false);

        // Get the widget reference from xml layout
        readerView = root.findViewById(R.id.reader);
        // The measured callback leads to onMeasured, which creates or resizes the BitmapProvider,
        // so pages are drawn only after layout.
        readerView.setOnMeasuredListener(this);

        // Adding pinch gesture for readerView
        scaleGestureDetector = new ScaleGestureDetector(root.getContext(), readerView.getScaleGestureListener());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // book is null when onCreate found no usable arguments.
        if (book == null)
            return;

        try {
            ErrorHandler errorHandler = new ErrorHandler() {
                @Override
                public void onError(String errorMessage, boolean isFatalError) {
                    GVReaderFragment.this.analyzer.onError(errorMessage, isFatalError);
                }
            };

            Settings rmsettings = new Settings("ReaderApp", "com.example.readerapp", book, new ArrayList<>());
            // Because the instance is retained, render survives configuration changes and is
            // created only once; a recreated view takes the else branch.
            if (render == null) {
                render = new RMSDKRenderer(rmsettings, getContext(), errorHandler, highlightColor);

                // The renderer exists now, so the values that depend on it can be loaded
                loadLoanId();
                loadBrightness();
                setNightMode(book.getReadingInfo().isNightMode());
            } else {
                // The new ReaderView needs the saved night mode reapplied, without setNightMode's
                // write-back and analyzer report.
                readerView.setNightMode(book.getReadingInfo().isNightMode());
            }
        } catch (RMSDKException e) {
            // A renderer exception shows a message and closes the activity; an OutOfMemoryError is
            // only reported, leaving render null so later steps skip.
            Toast.makeText(getContext(), "Development cert has expired ...", Toast.LENGTH_LONG).show();
            e.printStackTrace();

            if (getActivity() != null) {
                getActivity().finish();
            }

        } catch (java.lang.OutOfMemoryError e) {
            if (analyzer != null) {
                analyzer.onMemoryError();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // render is null when there was no book or its creation failed.
        if (render == null)
            return;

        analyzer.onBookVisible();

        pagesCount = render.getPagesCount();
        // Screen page numbers are zero-based, so the first screen, index 0, is reported as page 1.
        analyzer.onPageUpdate(render.getPageNumbersForScreen()[0] + 1, pagesCount);

        // Init Simple Gesture
        if (getActivity() != null) {
            // gestureDetector stays null until this runnable runs, which is why the touch listener
            // checks it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gestureDetector = buildGestureDetector(getActivity());
                    initGUI();
                }
            });
        }

        readerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // For zoomable formats the pinch detector sees each event first, and while a pinch
                // is active the event goes no further.
                if (book.getFormat().isZoomable()) {
                    scaleGestureDetector.onTouchEvent(event);
                    if (readerView.isScaling()) {
                        return true;
                    }
                }

                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }

                // Panning drops the high-quality layer, so lifting the finger adds it back.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    readerView.addHQ();
                }

                // Returning true for every event keeps the rest of each gesture coming to this
                // listener.
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        analyzer.onBookInvisible();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The provider, built on top of render, is released before render itself.
        if (bitmapProvider != null) {
            bitmapProvider.release();
        }

        Log.w(GVReaderFragment.class.getName(), "BitmapProvider has been released!!");
        bitmapProvider = null;

        if (render != null)
            render.release();
        Log.w(RMSDKRenderer.class.getName(), "Render has been released!!");
        render = null;

        super.onDestroy();
    }

    @Override
    public void onMeasured(int width, int height) {
        try {
            // Every measurement with a renderer either creates the provider or resizes it, and
            // then re-renders the current location.
            if (render != null)
                createBitmapProvider(width, height);
        } catch (java.lang.OutOfMemoryError e) {
            if (analyzer != null) {
                analyzer.onMemoryError();
            }
        }
    }

    @Override
    public void onStateChanged(BitmapProvider.BitmapProviderState state) {

        // CREATING_BITMAP and RENDERING_CURRENT show progress; states other than these and IDLE
        // change nothing here.
        switch (state) {
            case CREATING_BITMAP:
            case RENDERING_CURRENT: {
                showProgress(true);
                break;
            }
            case IDLE: {
                // When idle, the page on screen is reported (1-based) with the count of the layout
                // shown, which the kept font size and margins change, and progress is hidden.
                int[] pages = render.getPageNumbersForScreen();
                pagesCount = render.getPagesCount();
                analyzer.onPageUpdate(pages[0] + 1, pagesCount);
                showProgress(false);
                break;
            }
        }
    }

    /**
     * Backward and forward page turns are both logged as gesture navigation to the given bookmark.
     */
    @Override
    public void onPrev(Bookmark bookmark) {
        analyzer.onGoto(bookmark, Analyzer.NavigationMethod.GESTURE);
    }

    @Override
    public void onNext(Bookmark bookmark) {
        analyzer.onGoto(bookmark, Analyzer.NavigationMethod.GESTURE);
    }

    public Book getBook() {
        return book;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Turns taps, flings, scrolls and double taps into reader actions; returning false tells the
     * GestureDetector the gesture was not handled.
     */
    public class NormalGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Kept so the comparison below can tell whether the tap moved the renderer to a link
            // target.
            String oldLocation = render.getScreenBeginBookmark();

            float tapX = event.getX();
            float tapY = event.getY();

            // On zoomable formats the tap is mapped from screen to page coordinates; a null result
            // rejects the tap.
            if (book.getFormat().isZoomable()) {
                PointF scaledPoint = readerView.calculateScaledPoint(tapX, tapY);
                if (scaledPoint == null) {
                    return false;
                }
                tapX = scaledPoint.x;
                tapY = scaledPoint.y;
            }

            final String newLocation = render.getLink(tapX, tapY);
            // A followed link changes the beginning of the screen
            if (!oldLocation.equals(render.getScreenBeginBookmark())) {
                if (readerView.isScaled()) {
                    readerView.resetScale();
                }

                // The new location is rendered on a separate thread so the touch handler returns
                // at once; the scale was reset first so the target shows unzoomed.
                new Thread() {
                    @Override
                    public void run() {
                        bitmapProvider.setCurrentBookmark(newLocation);
                    }
                }.start();

                // The bookmark carries the location string together with its CFI form from the
                // renderer.
                Bookmark bookmark = new Bookmark(newLocation, render.cfiBookmark(newLocation));
                analyzer.onGoto(bookmark, Analyzer.NavigationMethod.LINK);

                return true;
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {

            // While zoomed, flings do not turn pages.
            if (readerView.isScaled()) {
                return false;
            }

            readerView.onFling(e1, e2, velocityX, velocityY);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling pans only a zoomed page, and drops the high-quality layer until ACTION_UP
            // restores it.
            if (readerView.isScaled()) {
                readerView.removeHQ();
                readerView.pan(distanceX, distanceY);
                return true;
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap only undoes zoom; at normal scale it is left unhandled.
            if (readerView.isScaled()) {
                readerView.resetScale();
                return true;
            }

            return false;
        }
    }

    /**
     * The provider is built once and later re-initialised only when the size differs; in both
     * cases it is attached to the view, its listener is set and the document is drawn again.
     */
    private void createBitmapProvider(int width, int height) throws java.lang.OutOfMemoryError {
        if (bitmapProvider == null) {
            bitmapProvider = new BitmapProvider(render, width, height);
        } else {
            if (!bitmapProvider.isValidSize(width, height)) {
                bitmapProvider.init(width, height);
            }
        }
        readerView.setBitmapProvider(bitmapProvider);

        bitmapProvider.setOnStateChangedListener(this);
        renderDocument();
    }

    /**
     * Draws the page at the current location and its neighbours again, off the UI thread.
     */
    public void renderDocument() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmapProvider.setCurrentBookmark(render.getCurrentBookmark());
            }
        }).start();
    }

    /**
     * Subclasses can override this to supply a different gesture listener.
     */
    protected GestureDetector buildGestureDetector(Context context) {
        // NORMAL GESTURES
        return new GestureDetector(context, new NormalGestureDetector());
    }

    /**
     * Empty hook called by onStateChanged, setFontSize and setMargins, meant for subclasses to
     * show or hide a progress indicator.
     */
    protected void showProgress(boolean show) {

    }

    /**
     * Empty hook run with the gesture detector setup in onResume.
     */
    protected void initGUI() {

    }

    @Override
    public void onRefresh() {
    }

    /**
     * The bookmark is read before the font changes so that the re-laid-out book reopens at the
     * same text; the reading info and analyzer are updated immediately, before the background
     * render ends.
     */
    public void setFontSize(final float size) {
        showProgress(true);

        // Creating thread to avoid blocking the caller
        new Thread(new Runnable() {
            @Override
            public void run() {
                String currentBookmark = render.getCurrentBookmark();
                render.setFontSize(size);
                bitmapProvider.setCurrentBookmark(currentBookmark);
            }
        }).start();

        book.getReadingInfo().setFontSize(size);

        analyzer.onFontSizeChanged(size);
    }

    /**
     * Unlike setFontSize, this re-lays out and re-renders on the calling thread, passes the sides
     * as top, right, bottom, left, and makes no analyzer call.
     */
    public void setMargins(Rect margins) {
        showProgress(true);

        String currentBookmark = render.getCurrentBookmark();
        render.setMargins(margins.top, margins.right, margins.bottom, margins.left);

        bitmapProvider.setCurrentBookmark(currentBookmark);

        book.getReadingInfo().getMargins().set(margins);
    }

    /**
     * A saved level of -1 means no brightness has been stored, so the system or window value is
     * used.
     */
    protected void loadBrightness() {
        float level = book.getReadingInfo().getBrightness();

        if (level == -1) {
            // First try to get system brightness
            try {
                // System brightness runs from 0 to 255 and is scaled to 0..1; for example, 128
                // becomes about 0.502.
                level = android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } catch (android.provider.Settings.SettingNotFoundException e) {
                // if not possible to get the system brightness we use the window brightness
                level = getBrightness();
            }
        }

        // Whichever source supplied the level, it is saved, reported and applied through
        // setBrightness.
        setBrightness(level);
    }

    /**
     * The window's screenBrightness is negative when it does not override the system setting.
     */
    protected float getBrightness() {
        return getActivity().getWindow().getAttributes().screenBrightness;
    }

    /**
     * Nothing is saved or reported when there is no activity or window; the changed attributes are
     * applied on the UI thread, which checks again because the activity may have gone.
     */
    public void setBrightness(float level) {

        if (getActivity() != null && getActivity().getWindow() != null) {
            final WindowManager.LayoutParams wlp = getActivity().getWindow().getAttributes();
            wlp.screenBrightness = level;

            book.getReadingInfo().setBrightness(level);

            analyzer.onBrightnessChanged(level);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getActivity().getWindow() != null) {
                        getActivity().getWindow().setAttributes(wlp);
                    }
                }
            });
        }
    }

    /**
     * Changes the view, stores the choice in the reading info and reports it.
     */
    public void setNightMode(boolean enabled) {
        readerView.setNightMode(enabled);
        book.getReadingInfo().setNightMode(enabled);
        analyzer.onNightModeChanged(enabled);
    }

    protected boolean isNightModeEnabled() {
        return readerView.isNightModeEnabled();
    }

    public TOCItem getToc() {
        return render.getTOC();
    }

    public ArrayList<SearchMatch> search(String pattern, SearchListener listener) {
        return render.search(pattern, listener);
    }

    /**
     * getRectByPoint returns two rectangles; the highlight starts at the left edge of the first
     * and ends at the right edge of the second, both at vertical mid-height. With rects[0] left
     * 10, top 20, bottom 40 and rects[1] right 90, top 50, bottom 70, it runs from (10, 30) to
     * (90, 60).
     */
    public HighlightHelper highlight(float pageX, float pageY) {
        RectF[] rects = render.getRectByPoint(pageX, pageY);
        List<String> text = new ArrayList<>();

        //Calculating points for highlight
        //Start point = top_left + ((bottom_left - top_left) / 2)
        //End point = bottom_right - ((bottom_right - top_right) / 2)
        float startX = rects[0].left;
        float startY = rects[0].top + ((rects[0].bottom - rects[0].top) / 2);
        float endX = rects[1].right;
        float endY = rects[1].bottom - ((rects[1].bottom - rects[1].top) / 2);

        // addHighlight fills text, and an id of -1 means no highlight was made, so null is
        // returned.
        int highlightId = render.addHighlight(startX, startY, endX, endY, text);

        if (highlightId == -1)
            return null;

        render.setHighlightColor(highlightId, highlightColor);

        // Creating a new render with the highlight
        bitmapProvider.silentRender();

        // The text entries are passed in the order 2, 0, 1 together with both rectangles.
        return new HighlightHelper(highlightId, text.get(2), text.get(0), text.get(1), rects[0], rects[1]);
    }

    /**
     * The corners are given directly, and the rectangles are looked up only afterwards: the first
     * at the top-left point, the second at the bottom-right point.
     */
    public HighlightHelper highlight(PointF topLeft, PointF bottomRight) {
        List<String> text = new ArrayList<>();
        int highlightId = render.addHighlight(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, text);

        if (highlightId == -1)
            return null;

        render.setHighlightColor(highlightId, highlightColor);

        // Creating a new render with the highlight
        bitmapProvider.silentRender();

        RectF rects = render.getRectByPoint(topLeft.x, topLeft.y)[0];
        RectF rects2 = render.getRectByPoint(bottomRight.x, bottomRight.y)[1];

        return new HighlightHelper(highlightId, text.get(2), text.get(0), text.get(1), rects, rects2);
    }

    /**
     * A null helper is ignored; otherwise its index is the renderer's highlight id.
     */
    public void removeHighlight(HighlightHelper helper) {
        if (helper == null)
            return;

        render.removeHighlight(helper.index);
        bitmapProvider.silentRender();
    }

    /**
     * Each removal redraws the current pages silently so the highlight disappears.
     */
    public void removeHighlight(int id) {
        render.removeHighlight(id);
        bitmapProvider.silentRender();
    }

    /**
     * Only highlights added after this call take the new colour.
     */
    public void setHighlightColor(int color) {
        highlightColor = color;
    }


    /**
     * Empty hook run from onCreate once the book is read, for subclasses to set up their own
     * analyzer.
     */
    protected void initAnalyzer() {

    }

    protected void loadLoanId() {

        String loanId = render.getLoanId();
        // A null or empty loan id is not reported.
        if (loanId != null && !loanId.isEmpty()) {
            analyzer.onLoanIdObtained(loanId);
        }

    }

    /**
     * Null before onActivityCreated, after onDestroy, and whenever renderer creation failed.
     */
    public RMSDKRenderer getRenderer() {
        return render;
    }
}
