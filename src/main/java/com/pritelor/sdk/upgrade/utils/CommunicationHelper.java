/*
 * Talks to a content provider under a fixed authority. makeRequest sends an AppInfo through
 * ContentResolver.call, and init watches the provider URI for this app's package. It turns the
 * status query parameter of each change URI into calls on an OnUpgradeStateChangedListener. Only
 * one observer is held, and both init and a done status unregister it through finish.
 */
package com.pritelor.sdk.upgrade.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pritelor.sdk.upgrade.data.entity.AppInfo;
import com.pritelor.sdk.upgrade.listener.OnUpgradeStateChangedListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;

public class CommunicationHelper {

	public static final String AUTHORITY = "com.pritelor.sdk.upgrade.provider";
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY);
	private static final String TAG = "AppUpgradeAgent";
	private ContentObserver mContentObserver;
	public void init(final Context context,
			final OnUpgradeStateChangedListener listener) {
		// Unregisters any earlier observer so repeated init calls don't stack observers.
		finish(context);
		Uri uri = Uri.parse(CONTENT_URI + "/" + context.getPackageName());
		// new Handler() binds to the calling thread's Looper, so init must run on a thread that
		// has one, and onChange is delivered there.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
				// Parameters come from the URI of the change, which shadows the registered one;
				// for example ?status=download_loading&progress=42 leads to onProgressUpdate(100,
				// 42).
				String progress = uri.getQueryParameter("progress");
				String status = uri.getQueryParameter("status");
				// A status that matches none of the branches below, null included, produces no
				// callback.
				if ("download_done".equals(status)) {
					listener.onFinish();
                    // Stops observing after completion, so later changes are ignored until init
                    // runs again.
                    finish(context);
				} else if ("download_loading".equals(status)) {
					int pg = Integer.parseInt(progress);
					listener.onProgressUpdate(100, pg);
				} else if ("download_start".equals(status)) {
					listener.onDownloadStart();
				} else if ("download_failed_param_error"
						.equals(status)) {
					Log.w(TAG, "参数错误");
					listener.onDownloadFailure(UpgradeListener.ERROR_CODE_UNEXPECTED_ERROR, "error param");
				} else if ("download_fialed_is_loading"
						.equals(status)) {
					Log.w(TAG, "重复下载");
					listener.onDownloadFailure(
							UpgradeListener.ERROR_CODE_TASK_RUNNING,
							"download repeated");
				} else if ("download_fialed_request_error"
						.equals(status)) {
					listener.onDownloadFailure(
							UpgradeListener.ERROR_CODE_DOWNLOAD_ERROR,
							"download error");
				}
			}
		};
		
		context.getContentResolver().registerContentObserver(uri,
				false, mContentObserver);
	}
	
	public void finish(Context context){
		if(mContentObserver != null) context.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	public void makeRequest(Context context, AppInfo info) {
		Bundle data = new Bundle();
		data.putParcelable("request", info);
		// Sets the class loader so the parcelable AppInfo can be unmarshalled from the bundle.
		data.setClassLoader(AppInfo.class.getClassLoader());
		context.getContentResolver().call(CONTENT_URI, "", "", data);
	}

}
