/*
 * Lets a user join an existing party by code, or move on to the Spotify host screen. The code
 * comes from the text field, the Done key or an incoming VIEW link. JoinPartyTask asks
 * phonoApplication in the background whether the party exists. If it does, the task saves the code
 * as the last joined one, joins the party and opens ClientActivity. On return to the UI thread it
 * shows a dialog for a timeout or an unknown party. The saved code is read back from this
 * activity's private preferences to prefill the field on the next launch.
 */
package com.welvivio.main.userinterface.partylogin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.PhonoBaseActivity;
import com.welvivio.main.userinterface.mainusage.ClientActivity;
import com.welvivio.main.util.PartyExistsTuple;

import java.util.List;

public class PartyLoginActivity extends PhonoBaseActivity implements View.OnClickListener {
	
	private static final String TAG = "PartyLoginActivit";
	/**
	 * Preference key for a flag that defaults to true when absent and is set to false the first
	 * time readLastJoinedFromSharedPrefs runs.
	 */
	private static final String IS_FIRST_OPEN = "isfirstopen";
	
	/**
	 * Per-activity preferences from getPreferences, holding the first-open flag and the last
	 * joined party code; JoinPartyTask also writes to them.
	 */
	private SharedPreferences sharedPreferences;
	
	private PhonoApplication phonoApplication;
	
	private EditText editTextPartyId; 
	private Button barCheckinButton;
	private Button startPartyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partylogin_activity);
		
		//Application initialisation.
		phonoApplication = PhonoApplicationFactory.getInstance(this);
		phonoApplication.setActivity(this);


		Intent intent = getIntent();
		String action = intent.getAction();
		// Deep link: a data path "/party/abc" gives segments ["party","abc"], so the task joins
		// "abc". Paths such as "/party" or "/party/abc/x" are ignored. Unlike a typed code, this
		// one is not lower-cased.
		if (Intent.ACTION_VIEW.equals(action)) {
			List<String> segments = intent.getData().getPathSegments();
			if (segments.size() == 2 && "party".equals(segments.get(0))) {
				new JoinPartyTask().execute(segments.get(1));
			}
		}

		sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		// Gives "" when no code was ever saved, so the field starts empty.
		String codeKey = readLastJoinedFromSharedPrefs();
		
		editTextPartyId = findViewById(R.id.barinfoactivity_barnameinput);

		editTextPartyId.setText(codeKey);
		editTextPartyId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The keyboard's Done action joins just like the button; returning false lets the
                // default editor handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	doBarCheckinPressed();
                }
                return false;
            }
	    });
		
		barCheckinButton =  findViewById(R.id.barinfoactivity_button_enterbar);
		barCheckinButton.setOnClickListener(this);
		
		startPartyButton =  findViewById(R.id.barinfoactivity_start_party);
		startPartyButton.setOnClickListener(this);
	}
	
	/**
	 * Runs the application's local music upload off the UI thread; it has no result and no UI
	 * step.
	 */
	private class CheckLocalMusic extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... voids) {
			phonoApplication.doLocalMusicUpload(PartyLoginActivity.this);
			return null;
		}
	}

	private class CheckFacebookMusic extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			phonoApplication.doFacebookMusicUpload();
			return null;
		}
	}

	private void doFacebookLogin() {
	}

	/**
	 * Besides reading the last code, this clears the first-open flag on the first call, using
	 * apply() so the write is asynchronous.
	 */
	private String readLastJoinedFromSharedPrefs() {
		
		//Checking if this is the first time the application gets opened.
		if (sharedPreferences.getBoolean(IS_FIRST_OPEN, true)) {
			Editor editor = sharedPreferences.edit();
			editor.putBoolean(IS_FIRST_OPEN, false); //save the information that this is not the first time.
			editor.apply();
		}

		return sharedPreferences.getString("com.welvivio.userinterface.barinfo.lastjoined", "");

	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; a click from any other view does nothing.
		if (v.getId() == barCheckinButton.getId()) {
			doBarCheckinPressed();
		} else if (v.getId() == startPartyButton.getId()) {
			Intent intent = new Intent(PartyLoginActivity.this, SpotifyLoginActivity.class);
			startActivity(intent);
		}
		
	}
	
	private void doBarCheckinPressed() {
		// matches("") is true only for an exactly empty field; a code of spaces such as "  " still
		// goes to the join task.
		if(editTextPartyId.getText().toString().matches("") ) {
			new AlertDialog.Builder(this)
		    .setTitle("Enter party code")
		    .setMessage("Enter your party code to join the phono party.")
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	//do nothing	
		        }
		     })
		    .show();
		} else {
			// Lower-cased so that "ABC" and "abc" ask for the same party.
			String partyIdFromEditText = editTextPartyId.getText().toString().toLowerCase();

			new JoinPartyTask().execute(partyIdFromEditText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Facebook app-event activation is paired with deactivation in onPause.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	/**
	 * Checks whether the party exists.
	 * 
	 * If !timeout and foundParty the party id is saved as the last joined one, the party is joined
	 * and the client screen is opened. Otherwise an error dialog is shown.
	 */
	private class JoinPartyTask extends AsyncTask<String, Void, PartyExistsTuple>{

		/**
		 * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(PartyLoginActivity.this);
			dialog.setIndeterminateDrawable(ContextCompat.getDrawable(PartyLoginActivity.this, R.drawable.progress));
			dialog.setMessage("Joining party");
			dialog.show();
		}

		@Override
		protected PartyExistsTuple doInBackground(String ... params) {
			// Only the first argument is used; each execute call passes exactly one code.
			String partyId = params[0];
			PartyExistsTuple pet = phonoApplication.partyExists(partyId);
			// The success path runs here on the worker thread. The code is stored so it prefills
			// next time, then the party is joined and the client screen started; onPostExecute
			// then matches neither branch and shows nothing.
			if (!pet.isTimeout() && pet.isFoundParty()) {
				Log.d(TAG, "Party found");
				Editor editor = sharedPreferences.edit();
				editor.putString("com.welvivio.userinterface.barinfo.lastjoined", partyId); 
				editor.apply(); 

				phonoApplication.joinParty(partyId);

				Intent intent = new Intent(PartyLoginActivity.this, ClientActivity.class);
				startActivity(intent);
			}
			return pet;
		}

		@Override
		protected void onPostExecute(PartyExistsTuple pet) {
			super.onPostExecute(pet);

			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Timeout is checked first, so a timed-out result shows the connection dialog whatever
			// its found flag says.
			if(pet.isTimeout()) {
				new AlertDialog.Builder(PartyLoginActivity.this)
				.setTitle("No connection")
				.setMessage("Internet connection is slow or not existing. Please check your connection or try again later.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				})
				.show();
			} else if (!pet.isFoundParty()){
				new AlertDialog.Builder(PartyLoginActivity.this)
				.setTitle("Party does not exist")
				.setMessage("Enter an existing party code or create your own party.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				})
				.show();
			}
		}
	}
}
