/*
 * Hooks a WebView that hosts the player page. When a page finishes loading, it injects a script
 * that reads license details from the page's player, registers an internal plugin that runs the
 * configured setup code, and then notifies every page-finished listener. Requests under the
 * intercept prefix are served from assets, content providers or URL streams only when the text
 * after the prefix was added through addWhitelistedUrl; any other such request gets an empty body.
 * Every navigation is passed to a window-open handler, created from the context on first use, and
 * is never loaded in the WebView itself.
 */
package com.longtailvideo.jwplayer.core.d;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.longtailvideo.jwplayer.core.a.b_2;
import com.longtailvideo.jwplayer.events.listeners.WindowOpenHandler;
import com.longtailvideo.jwplayer.g.t;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@code WebViewClient} which adds the {@code licensing} and {@code player} objects to the
 * JW Player Web page, as well as supporting {@code window.open} script commands. Also acts as
 * a resource interception point for whitelisted {@code https://intercept.jw/} requests
 */
public final class PlayerWebViewClient extends WebViewClient {

	public interface PageFinishedListener {
		void onPageFinished(WebView view);
	}

	public WindowOpenHandler windowOpenHandler;

	private final Context context;
	private String setupScript;
	/**
	 * Entries are compared by exact string match against the text after the 21-character prefix,
	 * so they must be filled before the page asks for those resources.
	 */
	private HashSet<String> whitelist = new HashSet<>();
	/**
	 * Copy-on-write, so listeners can be added or removed while onPageFinished is iterating
	 * without disturbing the loop; the constructor seeds it with its listener argument.
	 */
	public final CopyOnWriteArraySet<PageFinishedListener> listeners;

	/**
	 * Constructs a new {@code PlayerWebViewClient}
	 *
	 * @param context  The Android Context which originated this {@code PlayerWebViewClient}
	 * @param listener A listener for after this {@link WebViewClient}'s {@link #onPageFinished(WebView, String)}
	 *                 method is called
	 * @param setup    The setup code to be injected whenever the player page is loaded
	 */
	public PlayerWebViewClient(
			Context context,
			com.longtailvideo.jwplayer.c.c listener,
			String setup) {
		super();
		this.context = context;
		this.listeners = new CopyOnWriteArraySet<>();
		this.listeners.add(listener);
		setupScript = setup;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// The first format call has no placeholders, so the only %s left is inside the plugin
		// callback; the second format puts setupScript there, so the setup code runs with
		// playerInstance already replaced by the internal player API.
		final String // Inject the embedding setup code
			script = String
				.format("var licenseInfo = {};", "")
				.concat("licenseInfo.key = new jwplayer.utils.key(jwplayer.key);")
				.concat("licenseInfo.edition = licenseInfo.key.edition();")
				.concat("licenseInfo.token = licenseInfo.key.token();")
				.concat("licenseInfo.expiration = licenseInfo.key.expiration();")
				.concat("licenseInfo.expiration = licenseInfo.expiration == null ? -1 : licenseInfo.expiration.getTime();")
				.concat("InitializationHandler.storeKeyInformation(licenseInfo.edition, licenseInfo.token, licenseInfo.expiration);")
				.concat("InitializationHandler.storeWebplayerVersion(jwplayer.version);")
				.concat("var playerInstance = jwplayer(\"container\");")
				.concat("playerInstance.registerPlugin('internal', '8.0', function(internalPlayerApi) {")
				.concat("    playerInstance = internalPlayerApi; ")
				.concat(" %s });")
				.concat("var sharingPlugin = null;")
				.concat("var relatedPlugin = null;"),
			json = String.format(script, setupScript);

		t.a(view, json);

		// Listeners run after the script is handed off, and null entries are skipped.
		for (PageFinishedListener listener : listeners) {
			if (listener != null) {
				listener.onPageFinished(view);
			}
		}
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(
		WebView view,
		final String url) {
		// On API 21 and above the WebResourceRequest overload does the interception, so this path
		// only intercepts on older devices and avoids handling a request twice.
		if (Build.VERSION.SDK_INT < 21) {
			final WebResourceResponse intercepted = buildInterceptedResponse(url);
			if (intercepted != null) return intercepted;
		}
		return super.shouldInterceptRequest(view, url);
	}

	@TargetApi(21)
	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		final WebResourceResponse intercepted = buildInterceptedResponse(request.getUrl().toString());
		if (intercepted != null) return intercepted;
		return super.shouldInterceptRequest(view, request);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Created on first use only if no handler was assigned to the public field.
		if (windowOpenHandler == null)
			windowOpenHandler = new b_2(context);
		windowOpenHandler.openWindow(url);
		// Returning true stops the WebView from loading the URL itself.
		return true;
	}

	private WebResourceResponse buildInterceptedResponse(final String url) {
		if (url.startsWith("https://intercept.jw/")) {
			final String resource = url.substring(21);

			if (whitelist.contains(resource))
				try {
					Context ctx = context;
					URI uri =
						new URI("file:///android_asset/").resolve(resource);
					// An asset URI that has an authority is rebuilt so that its scheme-specific
					// part becomes the path.
					if (uri.getScheme().equals("asset") && uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
						String path = "/" + uri.getSchemeSpecificPart();
						uri = new URI("asset", path, uri.getFragment());
					}
					// Strips the 14-character "/android_asset" prefix, so "/android_asset/js/a.js"
					// becomes the asset URI with the path "/js/a.js".
					if (uri.getScheme().equals("file") && uri.getPath().startsWith("/android_asset")) {
						String path = uri.getPath().substring(14);
						uri =
							new URI("asset", null, path, uri.getQuery(), uri.getFragment());
					}
					InputStream inputStream;
					final String scheme = uri.getScheme();
					if ("asset".equals(scheme)) {
						String path = uri.getPath();
						// AssetManager paths are relative, so the leading slash is dropped before
						// the file is opened.
						if (path.startsWith("/"))
							inputStream = ctx.getAssets().open(path.substring(1));
						else
							inputStream = ctx.getAssets().open(path);
					} else if ("content".equals(scheme)) {
						inputStream = ctx.getContentResolver().openInputStream(
							Uri.parse(uri.toString()));
					} else {
						// Any other scheme in a whitelisted resource, such as http, is read
						// through java.net.URL.
						inputStream = uri.toURL().openStream();
					}

					if (inputStream != null) {
						// The MIME type comes from the extension of the original intercept URL and
						// falls back to a generic binary type when the extension is unknown.
						String mimetype =
							MimeTypeMap.getSingleton()
							           .getMimeTypeFromExtension(
								           MimeTypeMap
									           .getFileExtensionFromUrl(url)
							           );
						if (mimetype == null) mimetype = "application/octet-stream";
						return new WebResourceResponse(mimetype, "UTF-8", inputStream);
					}
				} catch (IOException | URISyntaxException e) {
					// A failed open falls through to the same empty response that non-whitelisted
					// resources get.
					e.printStackTrace();
				}
			final ByteArrayInputStream blob = new ByteArrayInputStream(new byte[0]);
			// Only the API 21 constructor takes a status code and a reason, so older devices get
			// an empty body with no 403.
			if (Build.VERSION.SDK_INT >= 21) {
				return new WebResourceResponse(
					"text/plain", "UTF-8", 403, "Resource not whitelisted",
					new HashMap<String, String>(), blob
				);
			} else {
				return new WebResourceResponse("text/plain", "UTF-8", blob);
			}
		} else {
			// Null tells the WebView to load URLs outside the prefix normally.
			return null;
		}
	}

	public final void addWhitelistedUrl(String string) {
		whitelist.add(string);
	}
}
