package com.rennevio.gvreader.rmsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.adobe.rmsdk.android.RMSDKJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for the native wrappers. The constructor must finish before any native call, because it
 * initializes the Java bridge, the storage paths and the certificate copy.
 */
public abstract class RMSDKProxy {
	
	private static final String TAG =
		"com.rennevio.gvreader.rmsdk.RMSDKProxy";	
	
	private static final String STYLES_CSS = "rmsdk/userStyle.css";

	protected Context ctx;
	private ErrorHandler errorHandler;
	private boolean reportErrors = true;

	private String deviceSerialAndroid;
	private String applicationPrivateStorage;
	private String crtFile;

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}	

	public void setReportErrors(boolean reportErrors) {
		this.reportErrors = reportErrors;
	}
	
	/**
	 * 
	 * @param errorHandler Gets notified when an error occurs
	 */
	public RMSDKProxy(Context ctx, ErrorHandler errorHandler) {
		
		// init the java bridge
		RMSDKJavaBridge.initialize( ctx.getApplicationContext() );
		
		setContext(ctx);
		this.errorHandler = errorHandler;
		// initIdVars must come before copyResources, because copyFile builds its path from
		// applicationPrivateStorage.
		initIdVars();
		copyResources();
	}	

	/**
	 * Always logs. Forwards only when reporting is on and a handler is set.
	 */
	public synchronized void onError(String err, boolean fatal) {
		Log.e("JNIMethod.onError", err + " fatal: " + fatal);
		if (reportErrors && errorHandler != null) {
			errorHandler.onError(err, fatal);
		}
	}

	/**
	 * RMSDK calls this function when it needs to load resources : images, stylesheets, etc.
	 * The returned string must always end with slash ("/").
	 */
	public byte[] getResDir() {
		return "rmsdk/".getBytes();
	}

	/**
	 * RMSDK calls this function when it needs to load resources : images, stylesheets, etc.
	 * The returned byte[] contains the file contents of the file specified by the filePath parameter within the app's assets folder
	 */
	public byte[] getAssetBytes(String filePath) {

		// special treatment for the user's stylesheet
		if(STYLES_CSS.equals(filePath)) {
			// The user stylesheet is served as an empty rule, so no file is read for it.
			return "body{}".getBytes();
		}
		
		InputStream is = null;
		try {

			// first check if it's an absolute path
			if( filePath.indexOf("/") == 0 ) {
				// A leading slash marks a filesystem path, such as /data/x.png. Anything else,
				// such as rmsdk/a.png, is opened from assets.
				File f = new File(filePath);
				is = new FileInputStream(f);
			} else {
				// the filePath is an asset name
		        is = ctx.getResources().getAssets().open(filePath);
			}
	        
	        byte[] bytes = streamToBytes(is);
	        
	        Log.d("JNIMethod.streamToBytes", "getAssetBytes( " + filePath + " ) returned " + Integer.toString(bytes.length) + " bytes");
	        
	        return bytes;

		} catch (IOException e) {
			Log.e("JNIMethod.streamToBytes", "getAssetBytes IOException: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					//Nothing to do here
				}
			}
		}

		// Reached only after an IOException, so the caller gets null instead of bytes.
		return null;
	}
	
	/**
	 * Gets the contents of the stream as a byte array
	 * @param is
	 * @return
	 */
	private byte[] streamToBytes(InputStream is) {
		
		ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

		byte[] buff = new byte[1024];
		int n = 0;
        try {
			// On a read error, the bytes read so far are returned rather than null.
			while((n=is.read(buff))!=-1) {
			    byteArrayBuffer.write(buff, 0, n);
			}
			is.close();
			byteArrayBuffer.close();
		} catch (IOException e) {
			Log.e("JNIMethod.streamToBytes", "streamToBytes IOException: " + e);
		}

		return byteArrayBuffer.toByteArray();        
	}

	public String getDeviceNameAndroid() {
		return Build.MODEL;
	}

	public String getDeviceSerialAndroid() {
		return deviceSerialAndroid;
	}

	public String getApplicationPrivateStorage() {
		return applicationPrivateStorage;
	}
	
	/**
	 * Where the xml files are located
	 * @return the app's private storage
	 */
	public String getXMLFileStorage() {
		return applicationPrivateStorage;
	}

	public String getFulfilledBookPath() {
		// the app's private storage is used as the folder for fulfilled books
		return applicationPrivateStorage;
	}

	/**
	 * Null until the background copy thread has run copyFile.
	 */
	public String getCrtFilePath() {
		return crtFile;
	}

	private void initIdVars() {
		// Gets the android_id value as a serial
		deviceSerialAndroid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		applicationPrivateStorage = ctx.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * The copy runs on its own thread, so the constructor does not wait for it.
	 */
	private void copyResources() {
		
		Thread thrd = new Thread(new Runnable() {
			public void run() {
				String[] toCopy = {"rmsdk/ca-bundle.crt"};
				for (String s : toCopy) {
					copyFile(s);
				}
			}
		});		
		thrd.start();		
	}

	private void copyFile(String filename) {
		File test = new File(applicationPrivateStorage, filename);
		crtFile = test.toString();
		
		// An existing file is kept as it is; the asset is not copied again.
		if (test.exists()) {
			Log.d(TAG,  "'" + test.toString() + "' exists.");
		} else {
			AssetManager assetManager = ctx.getResources().getAssets();
			InputStream in = null;
			FileOutputStream out = null;
			try {
				// Creates the rmsdk folder inside private storage before writing the file.
				test.getParentFile().mkdirs();				
				in = assetManager.open(filename);
				out = new FileOutputStream(test);
			    byte[] buffer = new byte[1024];
			    int read;
			    while((read = in.read(buffer)) != -1){
			      out.write(buffer, 0, read);
			    }
			    in.close();
			    out.close();
			} catch (IOException e) {
				Log.d(TAG,  "can't copy '" + filename + "'", e);
				try { if (in != null) in.close(); } catch (IOException ignored) { }
				try { if (out != null) out.close(); } catch (IOException ignored) { }
				test.delete();
			}
		}
	}
}
