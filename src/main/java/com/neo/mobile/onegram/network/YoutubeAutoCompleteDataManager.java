/*
 * Fetches YouTube search suggestions for a keyword after a 300 ms typing pause and hands the text
 * to a DataListener on the main thread. getSearchList cancels any pending lookup and posts a
 * delayed runnable; when it fires, getData builds the URL and starts a DataWorker thread. The
 * worker's message goes to a main-Looper Handler, which calls the listener only if that worker is
 * still the one in mWorker. stopHandler clears mWorker, so any answer still in flight is ignored.
 */
package com.neo.mobile.onegram.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.neo.mobile.onegram.Protocol1Gram;

import java.net.URLEncoder;

public class YoutubeAutoCompleteDataManager implements Protocol1Gram {

	public YoutubeAutoCompleteDataManager(){
		
	}

	private Handler mTimeHandler ;
	private Runnable mTimeRunnable ;
	// The latest request; an answer of an older one is dropped.
	private DataWorker mWorker;

	public String YOUTUBE_AUTOCOMPLETE_URL = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&client=firefox&q=%s";
	/**
	 * Cancels the pending delayed lookup and, by clearing mWorker, makes handleMessage drop the
	 * answer of a worker that is already running.
	 */
	public void stopHandler(){
		mWorker = null;
		if(mTimeHandler != null && mTimeRunnable != null ){
			mTimeHandler.removeCallbacks(mTimeRunnable);
		}
	}

	/**
	 * Each call restarts the 300 ms wait with the new keyword, so only the last keyword of a quick
	 * burst is fetched; both branches end up posting a fresh runnable.
	 */
	public void getSearchList(String keyWord, DataListener listener) {
		stopHandler();
		if(mTimeHandler == null){
			// Created without a Looper argument, so it binds to the calling thread; getSearchList
			// must run on a thread with a Looper.
			mTimeHandler = new Handler();
		}
		if(mTimeRunnable == null){
			runnableData(keyWord, listener);
		}else{
			mTimeHandler.removeCallbacks(mTimeRunnable);
			runnableData(keyWord, listener);
		}
	}

	// Debounces the request: the lookup runs only after 300 ms without a new keyword
	private void runnableData(final String keyWord,final DataListener listener){
		mTimeRunnable = new Runnable() {
			public void run() {
				getData(keyWord,  listener);
				// Clearing the runnable after it fires lets the next getSearchList call take the
				// mTimeRunnable == null branch.
				mTimeHandler.removeCallbacks(mTimeRunnable);
				mTimeRunnable = null;
			}
		};
		mTimeHandler.postDelayed(mTimeRunnable, 300);
	}

	private void getData(String keyWord, DataListener listener ){
		if (keyWord != null) {
			try
			{
				// Spaces become '+', so "cat videos" is sent as "cat+videos"; if encoding throws,
				// the raw keyword is used, and a null keyword is formatted as the text "null".
				keyWord = URLEncoder.encode(keyWord, "utf-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		String url = String.format(YOUTUBE_AUTOCOMPLETE_URL, keyWord);

		// mWorker is assigned before start, so this worker's message passes the identity check in
		// handleMessage.
		mWorker = new DataWorker(url, listener, createHandler());
		mWorker.start();
	}




	public interface DataListener
	{
		public void didWork(Boolean success,String str);
	}


	public Handler createHandler()
	{
		Handler handler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				DataWorker worker = (DataWorker) msg.obj;
				// The identity check drops answers from requests that were replaced or stopped.
				if (worker.mListener != null && worker == mWorker)
				{
					boolean success = false;
					// arg1 is 0 on success and -1 when the fetch threw or the body was null or
					// shorter than 2 characters.
					if (msg.arg1 == 0)
					{
						success = true;
					}

					worker.mListener.didWork(success,worker.mDataString);

				}
			}
		};
		return handler;
	}



	public class DataWorker extends Thread
	{
		DataListener mListener;
		Handler mHandler;
		public int mResult = -1;
		public String mURLString;
		public String mDataString;

		public DataWorker(String url ,DataListener listener, Handler handler)
		{
			mListener = listener;
			mHandler = handler;
			mURLString = url;
		}

		public void run()
		{
			int result = 0;
			String jsonDataString = null;
			try
			{
				jsonDataString = StringFromURL.getStringFromHTTPUrl(mURLString);
			}
			catch (Exception e)
			{
				result = -1;
				e.printStackTrace();
			}
			mDataString = jsonDataString;

			// A body shorter than 2 characters, such as an empty string, counts as a failure, but
			// mDataString still carries it to the listener.
			if (mDataString == null || mDataString.length() < 2)
			{
				result = -1;
			}
			mResult = result;

			if (mHandler != null)
			{
				// The worker itself travels in msg.obj, so the handler can compare it with mWorker
				// and read mDataString.
				Message msg = mHandler.obtainMessage(0);
				msg.obj = this;
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
			super.run();
		}
	}

}
