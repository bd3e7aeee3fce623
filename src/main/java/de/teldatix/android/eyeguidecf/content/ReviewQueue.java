/*
 * Holds reviews in memory and in the versioned "review_queue_data" string, and posts them as one
 * JSON array to the configured "review_url". The constructor registers a connectivity receiver and
 * restores saved reviews. addReview appends a review, saves the queue and calls sendPending, which
 * runs at most one SendTask at a time or retries in five minutes when offline. A successful send
 * removes just the reviews that task copied, so reviews added meanwhile stay queued and trigger
 * another send.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent queue of reviews that are sent to the configured review URL.
 * Sending is retried when connectivity changes or after a delay.
 */
public class ReviewQueue {
	
	private final class ConnectivityReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// sendPending returns early when nothing is pending or a task is running, so a
			// broadcast at such a time does nothing.
			sendPending();
		}
	
	}
	
	private class Review {
		
		private long[] answers;
		private String feedback;
		private String time;
		private String eventId;
		
		public Review(String eventId, long[] answers, String feedback, String time) {
			this.eventId = eventId;
			this.answers = answers;
			this.feedback = feedback;
			this.time = time;
		}

		/**
		 * New reviews take the current UTC time; restored reviews keep their stored time.
		 */
		public Review(String eventId, long[] answers, String feedback) {
			this(eventId, answers, feedback, AppUtils.currentUtcDateTime());
		}

		private String questionKey(int nr) {
			// Index 0 maps to "Q1_Stars", 1 to "Q2_Stars", and so on.
			return "Q" + (nr+1) + "_Stars";
		}
		
		/**
		 * For example, answers {5, 3} give "Questions": {"Q1_Stars": 5, "Q2_Stars": 3}.
		 */
		public JSONObject toJson() throws JSONException {
			
			JSONObject json = new JSONObject();
			JSONObject questions = new JSONObject();
			
			for (int nr=0; nr<answers.length; nr++) {
				questions.put(questionKey(nr), answers[nr]);
			}
			json.put("Questions", questions);
			if (feedback!=null) {
				json.put("Feedback", feedback);
			}
			json.put("EventId", eventId);
			json.put("Time", time);
			return json;
		}
		
		public Review(JSONObject json) throws JSONException {
			
			JSONObject questions = json.getJSONObject("Questions");
			
			// The answer count comes from the number of question keys, so the keys must run from
			// Q1_Stars with no gaps, or getLong throws.
			answers = new long[questions.length()];
			
			for (int nr=0; nr<questions.length(); nr++) {
				answers[nr] = questions.getLong(questionKey(nr));
			}
			
			// feedback is optional and not stored when absent
			feedback = json.has("Feedback") ? json.getString("Feedback") : null;
			eventId = json.getString("EventId");
			time = json.getString("Time");
		
		}
	}

	private static ReviewQueue instance;
	
	List<Review> pendingReviews = new ArrayList<>();
	
	ConnectivityReceiver receiver;
	
	Handler handler;
	/**
	 * Non-null while a send is running; sendPending starts no new task until onPostExecute clears
	 * it.
	 */
	SendTask sendTask;
	
	public static ReviewQueue getInstance() {
		
		if (instance==null) { 
			instance = new ReviewQueue(); 
		}
		
		return instance;
	}
	
	/**
	 * new Handler() binds to the looper of the thread that first calls getInstance. A failure here
	 * is only logged, and reviews restored before a JSON error stay queued.
	 */
	private ReviewQueue() {
		
		try {
			
			receiver = new ConnectivityReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			EyeGuideCFApp.getInstance().getApplicationContext().registerReceiver(receiver , filter);
			handler = new Handler();
			restorePending();
			
		} catch (Exception e) {
			AppLog.error(e);
		}
		
	}
	
	/**
	 * Without a review URL the review is dropped. Otherwise it is saved before sending, so it is
	 * kept across a restart.
	 */
	public void addReview(String eventId, long[] answers, String feedback) {
		
		if (EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url") != null) {
			
			Review review = new Review(eventId, answers, feedback);
			
			pendingReviews.add(review);
			
			savePending();
			
			sendPending();
			
		}		
	}
	
	public void sendPending() {
		
		if (EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url") != null && sendTask==null && !pendingReviews.isEmpty()) {

            if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {

                sendTask = new SendTask();
				sendTask.execute();				

            } else {

                // Offline sends are retried through the handler, and the connectivity receiver
                // also triggers a send.
                scheduleRetry();
            }
		}		
	}
	
	private void scheduleRetry() {
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sendPending();
			}
		}, TimeUnit.MINUTES.toMillis(5));
		
	}

	public class SendTask extends AsyncTask<Object, Object, Object> {

		List<Review> reviews = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Copies the queue on the main thread, so reviews added later are not part of this
			// send.
			reviews.addAll(pendingReviews);
		}

		@Override
		protected Object doInBackground(Object... params) {

			JSONArray json = new JSONArray();

			try {
				for (Review review : reviews) {
					json.put(review.toJson());
				}
			} catch (JSONException e) {
				AppLog.error(e);
				// A non-null result tells onPostExecute that the send failed.
				return e;
			}

			String reviewUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url");
			
			// The credentials placeholder is removed from the URL before posting.
			reviewUrl = reviewUrl.replace("$(NFM_CREDENTIALS)", "");
			
			StringBuffer text = new StringBuffer();
			
			try {
				
				AppLog.info("sending reviews");
				
				HttpHelper.postBytes(reviewUrl, json.toString().getBytes(),
						"application/json", text);
				
				return null;
				
			} catch (Exception e) {
				
				AppLog.error(SendTask.class, e);
				
				return e;
			}

		}

		@Override
		protected void onPostExecute(Object result) {

			// Cleared first, so that the sendPending call below, or a later retry, can start a new
			// task.
			sendTask = null;

			if (result != null) {
				scheduleRetry();
			} 
			else {
				// Review does not override equals, so removeAll matches exactly the objects copied
				// in onPreExecute.
				pendingReviews.removeAll(reviews);
				savePending();
				if (!pendingReviews.isEmpty()) {
					sendPending();
				}
			}

		}

	}	
	
	
	/**
	 * On a JSON error nothing is written, and the previously saved queue stays in place.
	 */
	private void savePending() {
		
		JSONArray json = new JSONArray();
		
		try {
			for (Review review: pendingReviews) {
				json.put(review.toJson());
			}
			
		} catch (JSONException e) {
			
			AppLog.error(e);
			
			return;
		}
		
		EyeGuideCFApp.getInstance().putVersionedString("review_queue_data", json.toString());
		
	}
	
	/**
	 * Throws JSONException on invalid data; the constructor catches it and logs it.
	 */
	private void restorePending() throws JSONException {		
		
		String versionedJson = EyeGuideCFApp.getInstance().getVersionedString("review_queue_data");
		
		if (versionedJson!=null) {
			
			JSONArray json = new JSONArray(versionedJson);
			
			for (int i=0; i<json.length(); i++) {
				
				JSONObject jsonObject = json.getJSONObject(i);
				
				pendingReviews.add(new Review(jsonObject));
				
			}
		}
	}	
	
}
