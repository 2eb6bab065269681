/*
 * Adds the reader's on-screen controls on top of the base reader fragment. These are a top bar and
 * a bottom bar that hide themselves five seconds after the last touch-up, a page seek bar, popups
 * for font size, table of contents, bookmarks, search results, highlights and brightness, and a
 * night-mode toggle. initGUI builds each popup in turn, and most follow one pattern: a list or
 * seek bar inside a focusable PopupWindow shown under its top-bar button, with the button disabled
 * while the popup is open. Picking a list entry starts a worker thread that reports the jump to
 * the analyzer and moves bitmapProvider to the chosen location, and the progress overlay is shown
 * meanwhile. While that overlay is visible, taps, flings, scrolls and long presses are ignored.
 * Long presses and drag selections on the HighlightView produce a HighlightHelper kept in
 * highlight, which places the floating buttons supplied by the HighlightButtonsInitializer.
 */
package com.rennevio.gvreader.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.rennevio.gvreader.BitmapProvider;
import com.rennevio.gvreader.GVReaderFragment;
import com.rennevio.gvreader.HighlightHelper;
import com.rennevio.gvreader.R;
import com.rennevio.gvreader.ReaderView;
import com.rennevio.gvreader.Utils;
import com.rennevio.gvreader.analytics.Analyzer;
import com.rennevio.gvreader.analytics.BroadcastAnalyzer;
import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.SearchMatch;
import com.rennevio.gvreader.entities.SearchState;
import com.rennevio.gvreader.entities.TOCItem;
import com.rennevio.gvreader.gui.adapter.HighlightAdapter;
import com.rennevio.gvreader.gui.adapter.SearchAdapter;
import com.rennevio.gvreader.gui.adapter.TOCAdapter;
import com.rennevio.gvreader.gui.view.HighlightView;
import com.rennevio.gvreader.rmsdk.SearchListener;

import java.util.List;

/**
 * Implements HighlightListener so the highlight overlay reports the start, move, end and cancel of
 * a selection back to this fragment.
 */
public class GVReaderGUIFragment extends GVReaderFragment implements HighlightView.HighlightListener {
	/**
	 * Bound to the looper of the thread that constructs the fragment; it is used only to schedule
	 * and cancel hideMenuRunnable.
	 */
	protected Handler handler = new Handler();

	/**
	 * progress is the overlay whose visibility blocks gestures in NormalGestureDetector;
	 * progressButton is the search cancel button inside it.
	 */
	protected View progress, progressButton;
	protected TextView progressText;
	protected ViewGroup topControls, mainControls;
	protected TextView seekBarText;
	protected SeekBar seekBar;

	/**
	 * Inflated by the initializer in onCreateView and added to the root view; it stays GONE until
	 * a selection exists.
	 */
	protected ViewGroup highlightButtons;
	/**
	 * The current selection, or null when there is none; set by a long press or at the end of a
	 * drag selection.
	 */
	protected HighlightHelper highlight;
	protected HighlightView highlightView;

	/**
	 * Posted by onTouchEvent 5000 ms after a touch-up, and cancelled on every new event and in
	 * onPause.
	 */
	protected Runnable hideMenuRunnable = new Runnable() {
		public void run() {
			hideControls();
		}
	};

	/**
	 * True only between ACTION_DOWN and ACTION_UP on the page seek bar, so the label follows the
	 * thumb while the user drags it.
	 */
	protected boolean fromSeekTouch = false;

	/**
	 * executeSearch decides whether a term needs a new search (true) or whether the previous
	 * results popup is simply reopened (false).
	 */
	protected SearchState searchState = new SearchState();
	/**
	 * Can be replaced through setHighlightButtonsInitializer, but only before onCreateView,
	 * because getView is called there.
	 */
	protected HighlightButtonsInitializer highlightButtonsInitializer = new DefaultHighlightButtonsInitializer(this);
	/**
	 * Cached so that repeated calls to initTOC ask render for the table of contents only once per
	 * fragment instance.
	 */
	private TOCItem toc;

	/**
	 * The book travels as a Gson JSON string in the arguments bundle under PARAM_BOOK, so every
	 * field that must survive has to be Gson-serializable.
	 */
	public static GVReaderGUIFragment newInstance(Book book) {
		GVReaderGUIFragment fragment = new GVReaderGUIFragment();
		Bundle args = new Bundle();

		Gson gson = new Gson();
		String json = gson.toJson(book);
		args.putString("PARAM_BOOK", json);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Supplies the layout for this fragment; it must contain every id looked up in onCreateView
	 * and the init methods.
	 */
	@Override
	protected int getViewId() {
		return R.layout.fragment_reader_gui;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is cast to ViewGroup so the highlight buttons can be added to it below.
		ViewGroup mainView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		progress = (View) mainView.findViewById(R.id.progress);
		progressText = (TextView) mainView.findViewById(R.id.progress_text);
		progressButton = (View) mainView.findViewById(R.id.btn_search_cancel);
		topControls = (ViewGroup) mainView.findViewById(R.id.top_controls);
		mainControls = (ViewGroup) mainView.findViewById(R.id.main_menu);
		seekBarText = (TextView) mainView.findViewById(R.id.seekbar_text);
		seekBar = (SeekBar) mainView.findViewById(R.id.seekbar);

		highlightView = (HighlightView) mainView.findViewById(R.id.highlight_overlay);

		highlightView.setHighlightListener(this);
		highlightView.setHighlightColor(highlightColor);

		// The buttons are added as the last child, aligned to the top and centred.
		// showHighlightButtons later moves them down by changing topMargin, which works because
		// RelativeLayout.LayoutParams is a MarginLayoutParams.
		highlightButtons = highlightButtonsInitializer.getView(inflater);
		highlightButtons.setVisibility(View.GONE);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mainView.addView(highlightButtons, layoutParams);

		readerView = (ReaderView) mainView.findViewById(R.id.reader);
		readerView.setOnMeasuredListener(this);

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acts like a touch-up, so the controls hide themselves five seconds after the fragment
		// returns to the foreground.
		onTouchEvent(MotionEvent.ACTION_UP);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending auto-hide so it cannot fire while the fragment is paused.
		handler.removeCallbacks(hideMenuRunnable);
	}

	@Override
	public void onRefresh() {
		updatePageSeekBar();
	}

	/**
	 * Returns the inner subclass so that the progress-overlay checks and the control toggling wrap
	 * the base gesture handling.
	 */
	protected GestureDetector buildGestureDetector(Context context) {
		return new GestureDetector(context, new NormalGestureDetector());
	}

	/**
	 * The visibility of topControls is the only flag for both bars; mainControls is always
	 * switched together with it.
	 */
	private void switchControls() {
		if (topControls.getVisibility() == View.VISIBLE) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * Does nothing if the bars are already hidden. After starting the out-animations it also
	 * closes the soft keyboard, for example one left open by the search field. The keyboard step
	 * is skipped when the fragment has no activity.
	 */
	private void hideControls() {
		if (topControls.getVisibility() == View.VISIBLE) {
			Animation top_out = AnimationUtils.loadAnimation(getActivity(), R.anim.top_out);
			Animation bottom_out = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_out);

			Utils.visibilityAnimation(topControls, top_out, View.GONE);
			Utils.visibilityAnimation(mainControls, bottom_out, View.GONE);

			if (getActivity() != null) {
				View focus = getActivity().getCurrentFocus();
				if (focus != null) {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			}
		}
	}

	private void showControls() {
		if (topControls.getVisibility() != View.VISIBLE) {
			// The views are made visible before the in-animations start, so the animations play on
			// views that are already shown.
			topControls.setVisibility(View.VISIBLE);
			mainControls.setVisibility(View.VISIBLE);

			Animation top_in = AnimationUtils.loadAnimation(getActivity(), R.anim.top_in);
			Animation bottom_in = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in);

			topControls.startAnimation(top_in);
			mainControls.startAnimation(bottom_in);
		}
	}

	/**
	 * Posts to the progress view, so worker threads such as the search thread can call it. It also
	 * clears the text and hides the cancel button, so the search thread shows that button in a
	 * runnable queued after this one.
	 */
	protected void showProgress(final boolean show) {
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(show ? View.VISIBLE : View.GONE);
				progressText.setText("");
				progressButton.setVisibility(View.GONE);
			}
		});
	}

	protected void showProgressText(final String text) {
		progress.post(new Runnable() {
			@Override
			public void run() {
				progressText.setText(text);
			}
		});
	}

	/**
	 * Analytics events from this fragment go to a BroadcastAnalyzer keyed by the book id.
	 */
	@Override
	protected void initAnalyzer() {
		analyzer = new BroadcastAnalyzer(getContext(), book.getId());
	}

	/**
	 * Each init method wraps its adapter and visibility updates in runOnUiThread or post, so those
	 * view changes run on the main thread.
	 */
	@Override
	protected void initGUI() {
		initSeekBar();
		initFontSize();
		initTOC();
		initBookmarks();
		initSearch();
		initHighlight();
		initBrightness();
		initNightMode();
	}

	private void initSeekBar() {
		// Progress is a 0-based page index, so the maximum is pagesCount - 1 and labels add 1. For
		// 120 pages the maximum is 119, and progress 0 reads "1 / 120".
		seekBar.setMax(pagesCount - 1);

		updatePageSeekBar();

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic progress changes skip this branch; updatePageSeekBar writes its own
				// label, which may show a range.
				if (fromSeekTouch) {
					seekBarText.setText(String.format("%s / %d", progress + 1, seekBar.getMax() + 1));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// On release, the page under the thumb is opened on a worker thread. The listener returns
		// false so the SeekBar still handles the touch itself.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fromSeekTouch = true;
						break;
					case MotionEvent.ACTION_UP:
						fromSeekTouch = false;
						showProgress(true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The page index is turned into a location string, and a Bookmark
								// pairs that location with its CFI form for the analyzer.
								String pageBookmark = render.getLocationFromPage(seekBar.getProgress());
								Bookmark bookmark = new Bookmark(pageBookmark, render.cfiBookmark(pageBookmark));
								analyzer.onGoto(bookmark, Analyzer.NavigationMethod.SLIDER);
								bitmapProvider.setCurrentBookmark(pageBookmark);
							}
						}).start();
						break;
				}
				return false;
			}
		});
	}

	/**
	 * render is queried off the UI thread for the first and last page indices on screen, then the
	 * result is posted back. For example, {4, 5} reads "5-6 / 120" and {4, 4} reads "5 / 120".
	 */
	private void updatePageSeekBar() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int[] pages = render.getPageNumbersForScreen();
				seekBar.post(new Runnable() {
					@Override
					public void run() {
						int firstPage = pages[0];
						int lastPage = pages[1];

						seekBar.setProgress(firstPage);

						String currentPageText = firstPage == lastPage
								? firstPage + 1 + ""
								: firstPage + 1 + "-" + (lastPage + 1);

						seekBarText.setText(
								String.format("%s / %d", currentPageText, seekBar.getMax() + 1));
					}
				});
			}
		}).start();
	}

	@Override
	public void onStateChanged(BitmapProvider.BitmapProviderState state) {
		super.onStateChanged(state);
		// Every state change of the bitmap provider refreshes the page position and label.
		updatePageSeekBar();
	}

	/**
	 * The button's visibility follows the book format. The popup and its listeners are built only
	 * for formats with scalable fonts, so for other formats the button gets no click listener.
	 */
	protected void initFontSize() {
		final View btnFontSize = topControls.findViewById(R.id.btn_font_size);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnFontSize.setVisibility(book.getFormat().isFontScalable() ? View.VISIBLE : View.GONE);
			}
		});
		if (book.getFormat().isFontScalable()) {
			final LinearLayout layout = new LinearLayout(getActivity());
			layout.setBackgroundColor(getResources().getColor(R.color.popup_background));
			layout.setOrientation(LinearLayout.VERTICAL);

			final int minFontSize = getResources().getInteger(R.integer.gvr_min_font_size);
			int maxFontSize = getResources().getInteger(R.integer.gvr_max_font_size);

			final TextView text = new TextView(getActivity());

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// maxFontSize + 20 is converted from sp to pixels for this display and used as the
			// preview's height.
			int validFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxFontSize + 20, metrics);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(validFontSize, View.MeasureSpec.EXACTLY);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					heightMeasureSpec);
			textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

			text.setLayoutParams(textLayoutParams);
			text.setText("Aa");
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, book.getReadingInfo().getFontSize());

			SeekBar bar = new SeekBar(getActivity());
			bar.setLayoutParams(
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The bar works in offsets from the minimum. With a minimum of 12 and a maximum of 32
			// the bar runs 0..20, and a stored size of 18 starts at progress 6.
			bar.setMax(maxFontSize - minFontSize);
			bar.setProgress((int) book.getReadingInfo().getFontSize() - minFontSize);

			layout.addView(text);
			layout.addView(bar);

			final PopupWindow fontSizePopup =
					new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			fontSizePopup.setTouchable(true);
			fontSizePopup.setOutsideTouchable(true);
			fontSizePopup.setFocusable(true);
			fontSizePopup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// While the user drags, only the "Aa" preview changes; the reader's font
					// changes when the finger is lifted.
					float fontSize = progress + minFontSize;
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					// On release, the size is stored in the reading info, the popup is dismissed,
					// and then setFontSize applies the size to the reader.
					int progress = seekBar.getProgress() + minFontSize;
					book.getReadingInfo().setFontSize(progress);
					fontSizePopup.dismiss();
					setFontSize(progress);
				}
			});

			// The button is re-enabled 500 ms after dismissal, and taps on it do nothing until
			// then. The same pattern repeats for every popup below.
			fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					btnFontSize.setSelected(false);
					btnFontSize.postDelayed(new Runnable() {
						@Override
						public void run() {
							btnFontSize.setEnabled(true);
						}
					}, 500);
				}
			});

			btnFontSize.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int[] location = new int[2];
					btnFontSize.getLocationOnScreen(location);
					// The popup's top-left corner is placed at the button's screen x and 5 px
					// below its bottom edge.
					fontSizePopup
							.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
									location[1] + btnFontSize.getHeight() + 5);
					btnFontSize.setEnabled(false);
				}
			});
		}
	}

	protected void initTOC() {
		if (toc == null) {
			toc = render.getTOC();
		}

		// A fresh ListView is inflated from R.layout.list with no parent; the popup becomes its
		// only container.
		final ListView list =
				(ListView) ((LayoutInflater) getActivity()
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list, null);

		final TOCAdapter adapter = new TOCAdapter(getActivity(), toc);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.setAdapter(adapter);
			}
		});

		final PopupWindow popup = new PopupWindow(getActivity());
		popup.setContentView(list);
		popup.setWidth(getResources().getDimensionPixelSize(R.dimen.toc_width));
		popup.setHeight(getResources().getDimensionPixelSize(R.dimen.toc_height));
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		// An empty BitmapDrawable background is set, the common way to make PopupWindow dismiss on
		// outside touches on older platform versions.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The popup is dismissed straight away on the UI thread while the jump runs on the
				// worker thread.
				showProgress(true);

				new Thread(new Runnable() {
					@Override
					public void run() {
						// The item is read from the adapter on the worker thread and goes to the
						// analyzer as a BOOKMARK navigation.
						TOCItem item = (TOCItem) adapter.getItem(position);
						analyzer.onGoto(item.getBookmark(), Analyzer.NavigationMethod.BOOKMARK);
						bitmapProvider.setCurrentBookmark(item.getBookmark().getDefault());
					}
				}).start();
				popup.dismiss();
			}
		});

		final View btnTOC = topControls.findViewById(R.id.btn_toc);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnTOC.setSelected(false);
				btnTOC.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnTOC.setEnabled(true);
					}
				}, 500);
			}
		});

		btnTOC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] location = new int[2];
				btnTOC.getLocationOnScreen(location);
				popup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
						location[1] + btnTOC.getHeight() + 5);
				btnTOC.setEnabled(false);
			}
		});
	}

	protected void initBookmarks() {
		final ListView list =
				(ListView) ((LayoutInflater) getActivity()
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list, null);

		// The adapter is built over the reading info's bookmark list, and removals through it are
		// reported to the analyzer.
		final TOCAdapter adapter =
				new TOCAdapter(getActivity(), book.getReadingInfo().getBookmarkList(), true);
		adapter.setListener(new TOCAdapter.ItemRemovedListener() {
			@Override
			public void onItemRemoved(TOCItem item) {
				analyzer.onBookmarkRemoved(item);
			}
		});
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.setAdapter(adapter);
			}
		});

		final PopupWindow popup = new PopupWindow(getActivity());

		ImageView add = new ImageView(getActivity());
		add.setImageResource(R.drawable.btn_add_bookmark);

		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.RIGHT;
		add.setLayoutParams(layoutParams);

		// The add icon opens a name dialog. OK creates a bookmark at the current reading location,
		// and an empty name is accepted as typed.
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final Context context = v.getContext();
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(context.getString(R.string.ttl_bookmark_name));
				alert.setMessage(R.string.lbl_bookmark_insert);
				final EditText input = new EditText(context);

				alert.setView(input);
				alert.setPositiveButton(context.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Editable value = input.getText();
								// The location is read when OK is pressed, not when the dialog
								// opened.
								String currentBookmark = render.getCurrentBookmark();
								TOCItem item =
										new TOCItem(value.toString(), currentBookmark,
												render.cfiBookmark(currentBookmark));

								// The new item is appended to the reading info's list, then the
								// adapter is told the data changed and the popup closes.
								book.getReadingInfo().getBookmarkList().add(item);
								adapter.notifyDataSetChanged();
								popup.dismiss();
								analyzer.onBookmarkAdded(item);
							}
						});

				alert.setNegativeButton(context.getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

				alert.show();
			}
		});

		// The add icon sits right-aligned above the bookmark list in one vertical layout.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(getResources().getColor(R.color.popup_background));
		layout.addView(add);
		layout.addView(list);

		popup.setContentView(layout);
		popup.setWidth(getResources().getDimensionPixelSize(R.dimen.toc_width));
		popup.setHeight(getResources().getDimensionPixelSize(R.dimen.toc_height));
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

		// Same flow as the TOC list: show progress, jump on a worker thread, then dismiss at once.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				showProgress(true);
				new Thread(new Runnable() {
						@Override
						public void run() {
						TOCItem item = (TOCItem) adapter.getItem(position);
						analyzer.onGoto(item.getBookmark(), Analyzer.NavigationMethod.BOOKMARK);
						bitmapProvider.setCurrentBookmark(item.getBookmark().getDefault());
					}
				}).start();
				popup.dismiss();
			}
		});

		final View btnBookmarks = topControls.findViewById(R.id.btn_bookmarks);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnBookmarks.setSelected(false);
				btnBookmarks.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnBookmarks.setEnabled(true);
					}
				}, 500);
			}
		});

		btnBookmarks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] location = new int[2];
				btnBookmarks.getLocationOnScreen(location);
				popup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
						location[1] + btnBookmarks.getHeight() + 5);
				btnBookmarks.setEnabled(false);
			}
		});
	}

	protected void initSearch() {
		final EditText text = (EditText) getView().findViewById(R.id.search_text);
		ImageButton btnSearch = (ImageButton) getView().findViewById(R.id.btn_search);

		final ListView list =
				(ListView) ((LayoutInflater) getActivity()
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list, null);
		// The adapter is created over the matches held by searchState when initSearch runs.
		final SearchAdapter searchAdapter = new SearchAdapter(getActivity(), searchState.getSearchMatches());

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.setAdapter(searchAdapter);
			}
		});

		final PopupWindow searchPopup = new PopupWindow(getActivity());
		searchPopup.setContentView(list);
		searchPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.toc_width));
		searchPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.toc_height));
		searchPopup.setTouchable(true);
		searchPopup.setOutsideTouchable(true);
		searchPopup.setFocusable(true);
		searchPopup.setBackgroundDrawable(new BitmapDrawable());
		searchPopup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				showProgress(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
					SearchMatch item = (SearchMatch) searchAdapter.getItem(position);
					// Search results open at the start of the match, and the jump is reported like
					// a bookmark navigation.
					Bookmark bookmark = new Bookmark(item.getBookmarkStart(), render.cfiBookmark(item.getBookmarkStart()));
					analyzer.onGoto(bookmark, Analyzer.NavigationMethod.BOOKMARK);
					bitmapProvider.setCurrentBookmark(item.getBookmarkStart());
					}
				}).start();
				searchPopup.dismiss();
			}
		});

		// Holds the state of one search run. found counts onSearchProgress calls, and cancel is
		// set from the cancel button. setCancel(false) at the start of each search resets both.
		final SearchListener searchListener = new SearchListener() {

			int found = 0;
			boolean cancel = false;

			@Override
			public void onSearchProgress(int page) {
				found++;
				// The percentage is page * 100 / pagesCount truncated to an int; for example, page
				// 30 of 120 gives 25.
				showProgressText(getString(R.string.search_progress, page,
						(int) (page * 100f / pagesCount), found));
			}

			@Override
			public void setCancel(boolean cancel) {
				if (!cancel) {
					found = 0;
				}
				this.cancel = cancel;
			}

			@Override
			public boolean cancel() {
				return cancel;
			}
		};

		progressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchListener.setCancel(true);
			}
		});

		// Shared by the search button and the Enter key. Blank or whitespace-only terms do
		// nothing. Otherwise searchState picks between running a new search and reopening the
		// existing results popup.
		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View vv) {
				getActivity().getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				final String term = text.getText().toString();
				if (term != null && term.trim().length() > 0) {
					if (searchState.executeSearch(term)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// showProgress runs first so its reset of the text and cancel
								// button happens before the initial text (page 1, 0 %, 0 found)
								// and before the cancel button is shown.
								showProgress(true);
								showProgressText(getString(R.string.search_progress, 1, 0, 0));
								progressButton.post(new Runnable() {
									@Override
									public void run() {
										progressButton.setVisibility(View.VISIBLE);
									}
								});
								searchListener.setCancel(false);
								// search blocks this worker thread until it finishes or the
								// listener reports cancel, and its result replaces the stored
								// matches.
								searchState.setSearchMatches(search(term, searchListener));
								showProgress(false);

								// The adapter refresh and the popup under the search field run on
								// the UI thread once the search has returned.
								text.post(new Runnable() {
									@Override
									public void run() {
										searchAdapter.notifyDataSetChanged();

										int[] location = new int[2];
										text.getLocationOnScreen(location);
										searchPopup
												.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT,
														location[0],
														location[1] + text.getHeight() + 5);
									}
								});
							}
						}).start();

					} else {
						int[] location = new int[2];
						text.getLocationOnScreen(location);
						searchPopup
								.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
										location[1] + text.getHeight() + 5);
					}
				}
			}
		};

		btnSearch.setOnClickListener(listener);

		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Only ACTION_DOWN of Enter starts a search, so one key press triggers one
					// search. Returning false lets the EditText handle the key as well.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						listener.onClick(v);
					}
				}
				return false;
			}
		});

		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit counts as a touch-up and restarts the five-second timer, so the bars
				// stay visible while the user types.
				GVReaderGUIFragment.this.onTouchEvent(MotionEvent.ACTION_UP);
			}
		});
	}

	protected void initHighlight() {
		final ListView list = (ListView) ((LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list, null);

		final PopupWindow popup = new PopupWindow(getActivity());

		// Deleting from the list removes the highlight by its position, reports it to the
		// analyzer, and closes the popup.
		final HighlightAdapter adapter = new HighlightAdapter(getActivity(),
				book.getReadingInfo().getHighlightList(),
				new HighlightAdapter.OnDeleteListener() {
					@Override
					public void onHighlightDeleted(int position, HighlightItem item) {
						removeHighlight(position);
						analyzer.onHighlightRemoved(item);
						popup.dismiss();
					}
				});

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.setAdapter(adapter);
			}
		});

		popup.setContentView(list);
		popup.setWidth(getResources().getDimensionPixelSize(R.dimen.toc_width));
		popup.setHeight(getResources().getDimensionPixelSize(R.dimen.toc_height));
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				showProgress(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						HighlightItem item = (HighlightItem) adapter.getItem(position);
						// Highlights open at their starting bookmark.
						analyzer.onGoto(item.getBookmarkFrom(), Analyzer.NavigationMethod.BOOKMARK);
						bitmapProvider.setCurrentBookmark(item.getBookmarkFrom().getDefault());
					}
				}).start();
				popup.dismiss();
			}
		});

		final View btnHighlights = topControls.findViewById(R.id.btn_highlight);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The highlight button is shown only for formats that support highlighting, and
				// long presses are blocked for other formats too.
				btnHighlights.setVisibility(book.getFormat().supportHighlight() ? View.VISIBLE : View.GONE);
			}
		});

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnHighlights.setSelected(false);
				btnHighlights.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnHighlights.setEnabled(true);
					}
				}, 500);
			}
		});

		btnHighlights.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] location = new int[2];
				btnHighlights.getLocationOnScreen(location);
				popup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
						location[1] + btnHighlights.getHeight() + 5);
				btnHighlights.setEnabled(false);
			}
		});

		// The overlay is given render before the initializer wires the buttons. The initializer
		// gets the buttons, the overlay, the adapter and this popup so its actions can update the
		// list.
		highlightView.setRender(render);

		highlightButtonsInitializer.init(highlightButtons, highlightView, adapter, popup);
	}

	protected void initBrightness() {
		final FrameLayout layout = new FrameLayout(getActivity());
		layout.setBackgroundColor(getResources().getColor(R.color.popup_background));

		SeekBar bar = new SeekBar(getActivity());
		bar.setLayoutParams(
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Brightness is stored as 11 steps, 0..10, which map to 0.0..1.0.
		bar.setMax(10);

		layout.addView(bar);

		final PopupWindow popup =
				new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.Animations_PopUp_LeftUp);

		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float brightness = progress / 10f;
				setBrightness(brightness);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				popup.dismiss();
			}
		});
		// The listener is attached first, so restoring the level can call setBrightness once with
		// the value cut to a tenth; for example, 0.75 becomes progress 7, which becomes 0.7.
		bar.setProgress((int) (getBrightness() * 10));

		final View btnBrightness = topControls.findViewById(R.id.btn_brightness);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnBrightness.setSelected(false);
				btnBrightness.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnBrightness.setEnabled(true);
					}
				}, 500);
			}
		});

		btnBrightness.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] location = new int[2];
				btnBrightness.getLocationOnScreen(location);
				popup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, location[0],
						location[1] + btnBrightness.getHeight() + 5);
				btnBrightness.setEnabled(false);
			}
		});
	}

	protected void initNightMode() {
		final ToggleButton nightButton = (ToggleButton) topControls.findViewById(R.id.btn_night);

		// The initial state is set in a posted runnable after the listener below is attached, so
		// if the state changes, setNightMode is called with the value isNightModeEnabled returned.
		nightButton.post(new Runnable() {
			@Override
			public void run() {
				nightButton.setChecked(isNightModeEnabled());
			}
		});

		nightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNightMode(isChecked);
			}
		});
	}

	@Override
	public void onSelectionStart() {
		// Any previous buttons are hidden as soon as a new drag begins.
		highlightButtons.setVisibility(View.GONE);
	}

	@Override
	public int onSelectionMove(RectF start, RectF end, List<RectF> rects) {
		// The selected area runs from the start rectangle's left/bottom to the end rectangle's
		// right/bottom. rects is handed to render, and its return value is passed back to the
		// view.
		return render
				.getHighlightRects(start.left, start.bottom, end.right, end.bottom, rects);
	}

	@Override
	public void onSelectionEnd(PointF startPoint, PointF endPoint, HighlightHelper hWrapper) {
		// The highlight wrapper given by the view is removed before a new highlight is built from
		// the two points. On null the method returns, and the buttons stay hidden from
		// onSelectionStart.
		removeHighlight(hWrapper);
		highlight = highlight(startPoint, endPoint);
		if (highlight == null) {
			return;
		}

		highlightView.setPosition(highlight);
		showHighlightButtons();
	}

	@Override
	public void onSelectionCanceled() {
		// Removes the stored highlight and hides both the buttons and the overlay.
		removeHighlight(highlight);
		highlightButtons.setVisibility(View.GONE);
		highlightView.setVisibility(View.GONE);
	}

	/**
	 * Any event cancels a pending auto-hide, and only ACTION_UP schedules a new one 5000 ms later,
	 * so the bars never hide while a finger is down.
	 */
	public void onTouchEvent(int event) {
		handler.removeCallbacks(hideMenuRunnable);

		if (event == MotionEvent.ACTION_UP) {
			handler.postDelayed(hideMenuRunnable, 5000);
		}
	}

	/**
	 * A 0-based page index taken from the seek bar, which updatePageSeekBar keeps on the first
	 * page on screen.
	 */
	public int getCurrentPage() {
		return seekBar.getProgress();
	}

	public int getPageCount() {
		// Equals pagesCount, because initSeekBar sets the maximum to pagesCount - 1.
		return seekBar.getMax() + 1;
	}

	/**
	 * Requires a non-null highlight. The candidate top sits one start-line height above the
	 * selection. If that leaves room for the buttons they go above it; for example, a start top of
	 * 300, a line height of 40 and a button height of 100 give a margin of 160.
	 */
	protected void showHighlightButtons() {
		int top = (int) (highlight.startRect.top - highlight.startRect.height());

		int bottom = (int) (highlight.endRect.bottom + highlight.endRect.height());

		if (top > highlightButtons.getMeasuredHeight()) {
			bottom = top - highlightButtons.getMeasuredHeight();
		} else if (highlightView.getMeasuredHeight() - bottom <= highlightButtons
				.getMeasuredHeight()) {
			bottom = (int) highlight.startRect.bottom;
		}

		ViewGroup.MarginLayoutParams params =
				(ViewGroup.MarginLayoutParams) highlightButtons.getLayoutParams();
		params.topMargin = bottom;
		highlightButtons.setLayoutParams(params);
		highlightButtons.setVisibility(View.VISIBLE);

		Bookmark start = new Bookmark(highlight.from, render.cfiBookmark(highlight.from));
		Bookmark end = new Bookmark(highlight.to, render.cfiBookmark(highlight.to));
		// Each shown selection is reported to the analyzer as a highlight item with an empty note,
		// then the bars are hidden.
		analyzer.onHighlight(new HighlightItem("", highlight.text, start, end));

		hideControls();
	}

	public HighlightHelper getHighlight() {
		return highlight;
	}

	/**
	 * Builds the same item as the one sent to the analyzer; requires a non-null highlight.
	 */
	public HighlightItem getHighlightItem() {
		Bookmark start = new Bookmark(highlight.from, render.cfiBookmark(highlight.from));
		Bookmark end = new Bookmark(highlight.to, render.cfiBookmark(highlight.to));
		return new HighlightItem("", highlight.text, start, end);
	}

	public void setHighlightButtonsInitializer(HighlightButtonsInitializer highlightButtonsInitializer) {
		// A null argument leaves the current initializer in place.
		if (highlightButtonsInitializer != null) {
			this.highlightButtonsInitializer = highlightButtonsInitializer;
		}
	}

	//LISTENERS
	public class NormalGestureDetector extends GVReaderFragment.NormalGestureDetector {

		/**
		 * Ignored while the progress overlay is visible. The base detector gets the tap first, and
		 * the controls are toggled only when it does not consume the tap. The tap is always
		 * reported as handled.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (progress.getVisibility() == View.VISIBLE) {
				return false;
			}

			if (!super.onSingleTapUp(event)) {
				switchControls();
			}
			return true;
		}

		/**
		 * Does nothing while progress is shown or when the format cannot highlight. Otherwise the
		 * word under the press becomes the selection, and the overlay and buttons are shown.
		 */
		public void onLongPress(MotionEvent event) {
			if (progress.getVisibility() == View.VISIBLE) {
				return;
			}
			if (!book.getFormat().supportHighlight()) {
				return;
			}
			highlight = highlight(event.getX(), event.getY());
			if (highlight == null) {
				return;
			}

			highlightView.setVisibility(View.VISIBLE);
			highlightView.setPosition(highlight);
			showHighlightButtons();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Page flings and scrolls are blocked while the progress overlay is visible and are
			// passed to the base detector otherwise.
			if (GVReaderGUIFragment.this.progress.getVisibility() == View.VISIBLE) {
				return false;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (GVReaderGUIFragment.this.progress.getVisibility() == View.VISIBLE) {
				return false;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Lets callers supply the floating highlight buttons. getView is called once in onCreateView,
	 * and init is called from initHighlight with the views, the adapter and the popup ready.
	 */
	public interface HighlightButtonsInitializer {
		ViewGroup getView(LayoutInflater inflater);
		void init(ViewGroup highlightButtons, HighlightView highlightView, HighlightAdapter adapter, PopupWindow popup);
	}

}
