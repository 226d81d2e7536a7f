/*
 * Shows the portal's schools, optionally narrowed by a typed phrase, as a list with an A–Z jump
 * strip, and opens a school's teams on tap. Text changes and onResume start a GetSchoolTask: its
 * pre-step hides the list and shows a searching message, the background step fetches and filters
 * schools, and the post-step builds the adapter, the letter strip and the listeners.
 * _getSchoolTask marks the current search, so results from any older task are dropped. _timer
 * debounces typing, and the static _imageHandlers list collects logo downloads so cancelImageFetch
 * can stop them. The static toggleFollowTeam helper follows or unfollows a team and flips its
 * follow views.
 */
package com.quavazo.mynews360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.School;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamSearchItem;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FindTeamsActivity extends MyNewsActivity {
	private SchoolAdapter 	_adapter 				= null;
	private LinearLayout 	_abc;
	private ListView 		_teamSearchList 		= null;
	private ScrollView 		_abcScroll 				= null;
	private TextView		_message 				= null;
	private EditText		_phraseText;

	private GetSchoolTask	_getSchoolTask 			= null;
	/**
	 * Static, so it is shared by every instance of this activity; getView adds to it and
	 * cancelImageFetch empties it.
	 */
	private static ArrayList<ImageHandler>	_imageHandlers 			= new ArrayList<ImageHandler>();

	private Timer 			_timer 					= null;

	/**
	 * Runs from GetSchoolTask.onPreExecute, so pending logo downloads for the old list are
	 * cancelled before the new results replace it.
	 */
	private void onPreExecute() {
		cancelImageFetch();

		_teamSearchList.setVisibility(View.GONE);
		_message.setText(R.string.Searching);
		_message.setVisibility(View.VISIBLE);
	}

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.FIND_TEAMS);
	}

	/**
	 * Builds one button per letter that has a matching school, in A to Z order. The scan for each
	 * letter starts at loc, the index of the previous letter's match. If "B" first matched at
	 * index 5, "C" is searched from index 5 on, so a letter whose entries all sit before that
	 * index gets no button.
	 */
	private void createABCs() {
		_abc.removeAllViews();
		String[] az = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
				"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

		// Each letter cell is 40dp wide and 20dp tall, converted to pixels for the screen density.
		LinearLayout.LayoutParams llpImg = new LinearLayout.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));

		int loc = 0;
		boolean found = false;

		for (int n = 0; n < az.length; ++n) {
			for (int i = loc; i < _adapter.getCount(); ++i) {
				if (_adapter.getItem(i).getDisplayAs().toUpperCase()
						.startsWith(az[n].toUpperCase())) {
					loc = i;
					found = true;
					break;
				}
			}

			if (found) {
				LinearLayout llChar = new LinearLayout(this);
				llChar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				TextView tvChar = new TextView(this);
				tvChar.setLayoutParams(llpImg);
				tvChar.setText(az[n]);
				// The tag carries the letter to the click handler, which rescans from index 0 and
				// scrolls the list to the first school whose name starts with it.
				llChar.setTag(az[n]);
				tvChar.setTextColor(Color.BLUE);
				tvChar.setTypeface(null, Typeface.BOLD);
				tvChar.setGravity(Gravity.CENTER);
				llChar.setPadding(4, 4, 4, 4);

				llChar.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("DefaultLocale")
					public void onClick(View v) {
						if (_adapter == null)
							return;

						String character = v.getTag().toString().toUpperCase();
						for (int i = 0; i < _adapter.getCount(); ++i) {
							if (_adapter.getItem(i).getDisplayAs().toUpperCase()
									.startsWith(character)) {
								_teamSearchList.setSelection(i);
								break;
							}
						}
					}
				});

				llChar.addView(tvChar);
				_abc.addView(llChar);
				// Reset so the next letter gets a button only if it has its own match.
				found = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_teams_activity);

		_teamSearchList = findViewById(R.id.ralmvTeamSearchList);
		_abcScroll = findViewById(R.id.abcscroll);
		_message = findViewById(R.id.tvMessage);
		_message.setVisibility(View.GONE);
		_phraseText = findViewById(R.id.etSearchPhrase);
		_abc = findViewById(R.id.abc);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Debounces the search. Every edit cancels the pending timer and hides the list. An empty
		// box reloads all schools at once, and one or two characters start no search. Three or
		// more schedule a search 875 ms later, so typing "lake" quickly runs one search instead of
		// two.
		_phraseText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable s) {
				if (_timer != null)
					_timer.cancel();

				_teamSearchList.setVisibility(View.GONE);

				if (s.length() < 3) {
					if (s.length() == 0) {
						_getSchoolTask = new GetSchoolTask("");
						_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					_timer = new Timer();
					_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer fires on its own thread, so the task is created and
							// started on the UI thread. s is read at that moment, so the search
							// uses the text as it is then.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_getSchoolTask = new GetSchoolTask(s.toString());
									_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						}
					}, 875);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { } 		//NOSONAR
			public void onTextChanged(CharSequence s, int start, int before, int count) { } 	//NOSONAR
		});
	}

	/**
	 * Stops the search, the pending debounce and the logo downloads while the activity is paused.
	 */
	@Override 		public void onPause() 	{ if (_getSchoolTask != null) _getSchoolTask.cancel(true); 	if (_timer != null) _timer.cancel(); cancelImageFetch(); super.onPause(); 	}
	@Override 		public void onResume() 	{ 
		cancelImageFetch(); 	
		// On resume the current phrase is searched at once, whatever its length. A one- or
		// two-character phrase, which typing would not search, is searched here without the
		// debounce.
		if (_phraseText == null || _phraseText.getText().length() <= 0) {
			_getSchoolTask = new GetSchoolTask("");
			_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		}
		else {
			if (_timer != null) _timer.cancel();
			
			_getSchoolTask = new GetSchoolTask(_phraseText.getText().toString());
			_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		}

		super.onResume(); 		
	}

	@Override 		public void onStop() 	{ if (_getSchoolTask != null) _getSchoolTask.cancel(true); 	if (_timer != null) _timer.cancel(); cancelImageFetch(); super.onStop(); 	}

	private static void cancelImageFetch() {
		ImageHandler.cancel();
		_imageHandlers.clear();
	}
	
	/**
	 * Passes null for follow, so the new state is simply the opposite of the current one.
	 */
	public static void toggleFollowTeam(final Activity context, final BaseAdapter baseAdapter, final long teamId, final TextView tvFollowText, final ImageView ivFanImage) {
		toggleFollowTeam(context, baseAdapter, teamId, tvFollowText, ivFanImage, null);
	}
		
	/**
	 * Follows or unfollows teamId; only follow == true forces a follow. A signed-out user is asked
	 * to sign in first, and on success this calls itself with true and refreshes the adapter.
	 */
	private static void toggleFollowTeam(final Activity context, final BaseAdapter baseAdapter, final long teamId, final TextView tvFollowText, final ImageView ivFanImage, final Boolean follow) {
		if (!User.isSignedIn()) {
			Utils.promptToSignIn(context, (isSignedIn) -> {
				if (isSignedIn) {
					// After the user signs in, toggle follow to true.
					toggleFollowTeam(context, baseAdapter, teamId, tvFollowText, ivFanImage, true);
					if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
				}
			});
			
			return;
		}
		
		// Parsed as (follow is true) || !isFollowing. With follow null and the team already
		// followed, followNow is false, so the team is unfollowed.
		final boolean followNow = follow != null && follow == true || !User.isFollowing(teamId);
		// The network call runs off the UI thread, and the adapter is refreshed only once it has
		// finished.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) { 			//NOSONAR
				Team.followTeam(teamId, followNow); 
				return null;
			}

			protected void onPostExecute(Void unused) { 
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged(); 
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Asks to enable notifications when the user has not okayed them and has no team links.
		if (!Fcm.userOkayed() && !User.hasTeamLinks()) Fcm.promptToEnable(context, null); 	
		
		// The views change at once, without waiting for the background call: unfollowing shows the
		// follow text and hides the fan image, and following does the reverse.
		if (!followNow) {
			if (ivFanImage != null) ivFanImage.setVisibility(View.GONE);
			if (tvFollowText != null) tvFollowText.setVisibility(View.VISIBLE);
		}
		else {
			if (tvFollowText != null) tvFollowText.setVisibility(View.GONE);
			if (ivFanImage != null) ivFanImage.setVisibility(View.VISIBLE);
		}
	}

	private class GetSchoolTask extends AsyncTask<Void, Void, ArrayList<School> > {
		private String 	_phrase = "";
		public GetSchoolTask(String phrase) {	_phrase = phrase;	 }

		@Override protected void onPreExecute() 			{ if (_getSchoolTask.isCancelled()) return; 	FindTeamsActivity.this.onPreExecute();  											}
		@Override protected ArrayList<School> doInBackground(Void... params) 			{ 
			if (isCancelled()) return null; 	

			// An empty phrase returns the full portal list. Otherwise the search results for the
			// current sport filter are matched to portal schools by school id. The kept schools
			// follow the order of the results, each appears once, and results whose school is not
			// in the portal list are dropped. Search school ids 7, 7, 3 give [school 7, school 3].
			ArrayList<School> schools = School.getPortalSchools();
			if (_phrase.isEmpty()) return schools;
			ArrayList<School> foundItems = new ArrayList<School>();

			ArrayList<TeamSearchItem> items = TeamSearchItem.performSearch(_phrase, MyNewsApp.getSportFilter().getSportId(), MyNewsApp.getSportFilter().getGender());
			for (int n = 0; n < items.size(); ++n) {
				for (int s = 0; s < schools.size(); ++s) {
					if (items.get(n).getSchoolId() == schools.get(s).getId()) {
						boolean exists = false;
						for (int q = 0; q < foundItems.size(); ++q) {
							if (foundItems.get(q).getId() == items.get(n).getSchoolId()) {
								exists = true;
								break;
							}
						}

						if (exists == false) foundItems.add(schools.get(s));

						break;
					}
				}
			}

			return foundItems;				
		}
		/**
		 * Results apply only if this task is still the one in _getSchoolTask, so a slow earlier
		 * search cannot overwrite a newer one.
		 */
		@Override protected void onPostExecute(ArrayList<School> result) 	{ if (isCancelled() || _getSchoolTask != this) return; 	FindTeamsActivity.this.onPostExecute(result); 		}
	}

	/**
	 * A null result (a task cancelled before its background step) or an empty one shows the
	 * no-teams message; the list stays hidden from the pre-step.
	 */
	private void onPostExecute(final ArrayList<School> result) {
		if (result == null || result.isEmpty() || _teamSearchList == null) {
			_message.setText(R.string.NoTeamsWereFound);
			_message.setVisibility(View.VISIBLE);
		}
		else {		
			_message.setVisibility(View.GONE);
			_teamSearchList.setVisibility(View.VISIBLE);

			_adapter = new SchoolAdapter(this, result);
			_teamSearchList.setAdapter(_adapter);

			createABCs();

			// Any change in scroll state drops focus from the search box and hides the keyboard.
			_teamSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					_phraseText.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_phraseText.getWindowToken(),0);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			
			// Returns false so the scroll view still handles the touch after the keyboard is
			// hidden.
			_abcScroll.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch	(View v, MotionEvent event) {
	    			_phraseText.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_phraseText.getWindowToken(),0);
	    			return false;
	            }
	        });
			
			_teamSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// result is the same list the adapter shows, so position maps straight to the
					// tapped school.
					final long schoolId = result.get(position).getId();

					_phraseText.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_phraseText.getWindowToken(),0);

					adSchoolName = result.get(position).getDisplayAs();

					Bundle b = new Bundle();
					b.putLong("schoolId", schoolId);	

					// The school id travels to MyTeamsActivity in the bundle under the key
					// "schoolId".
					ActivityLauncher.launchWithBackstack(FindTeamsActivity.this, MyTeamsActivity.class, b);
				}
			});			
		}
	}

	private class SchoolAdapter extends ArrayAdapter<School> {
		private Context 				_context;
		private ArrayList<School> 	_searchItems = null;
        private HashMap<Integer, View> _viewResults = new HashMap<Integer, View>();

		public SchoolAdapter(Context context, ArrayList<School> searchItems) {
			super(context, 0, searchItems);
			_context = context;
			_searchItems = searchItems;
		}

		/**
		 * A new row is inflated on every call and convertView is ignored. Each call starts a 64×64
		 * logo download for the school's id and registers it in the static list so
		 * cancelImageFetch can stop it.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.find_teams_schools_fragment_adapter, parent, false);

			final ImageView ivTeamLogo 	= rowView.findViewById(R.id.ivTeamLogo);
			TextView tvTeamName 		= rowView.findViewById(R.id.tvTeamName);
            LinearLayout llDescArea = findViewById(R.id.llDescArea);

			ImageHandler logoImage = ImageHandler.newTeamLogoHandler(new Dimensions(64, 64), _searchItems.get(position).getId(), FindTeamsActivity.this, true);
			_imageHandlers.add(logoImage);

			logoImage.download(new ITeamLogoDownloader() {
				@Override
				public void onSuccess(Bitmap image) {
					// Sets the bitmap on this row's own ImageView, captured when the row was
					// built.
					ivTeamLogo.setImageBitmap(image);
				}

				@Override
				public void onError() {
				}
			});

			tvTeamName.setText(_searchItems.get(position).getDisplayAs());

			return rowView;
		}
	}
}
