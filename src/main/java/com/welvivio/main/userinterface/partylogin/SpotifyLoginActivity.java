/*
 * Starts hosting a party through Spotify. The login button opens Spotify authentication for a
 * token. onActivityResult receives it under the same request code, stores it in
 * Host.SPOTIFY_ACCESS_TOKEN and asks the SDK for a Player. Once the player is initialized,
 * CheckSpotifyPremiumTask reads the account's product from the Web API. A paid account gets the
 * player handed to the Host singleton, the party started and ClientActivity opened; a free one
 * gets a dialog and is logged out. The token must be in Host before the task runs, because the
 * premium check reads it from there.
 */
package com.welvivio.main.userinterface.partylogin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.PhonoBaseActivity;
import com.welvivio.main.userinterface.mainusage.ClientActivity;
import com.welvivio.main.util.Host;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.Spotify;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyLoginActivity extends PhonoBaseActivity implements View.OnClickListener {

	private static final String TAG = "SpotifyLoginActivity";

	private ImageButton logInSpotifyButton;
	private Button dontHaveSpotifyButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify_login);

        dontHaveSpotifyButton = findViewById(R.id.activity_spotifylogin_dont_have_spotify);
        dontHaveSpotifyButton.setOnClickListener(this);
        // The underline flag is OR-ed in so the view's existing paint flags are kept.
        dontHaveSpotifyButton.setPaintFlags(dontHaveSpotifyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        logInSpotifyButton = findViewById(R.id.activity_spotifylogin_login_spotify);
        logInSpotifyButton.setOnClickListener(this);

    }

	@Override
	public void onClick(View view) {
		// Shows an informational dialog built from string resources; its button only closes it.
		if (view.getId() == dontHaveSpotifyButton.getId()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.noproblem).setMessage(R.string.dialog_dont_have_spotify_txt).setPositiveButton(R.string.gotit,
                    new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
                   });
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (view.getId() == logInSpotifyButton.getId()) {
			spotifyLogin();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Check if result comes from the correct activity
		if (requestCode == 40600) {
			AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
			if (response.getType() == AuthenticationResponse.Type.TOKEN) {
				// The same token is also kept in the static Host field, which isUserPremium reads
				// when it builds its Web API client.
				Config playerConfig = new Config(this, response.getAccessToken(), "YOUR_SPOTIFY_CLIENT_ID");

				Host.SPOTIFY_ACCESS_TOKEN = response.getAccessToken();

				PhonoApplication phonoApplication = PhonoApplicationFactory.getInstance(this);

				try {
					// The player arrives asynchronously: onInitialized starts the premium check,
					// and onError only logs and shows a toast.
					Spotify.getPlayer(playerConfig, phonoApplication, new Player.InitializationObserver() {
						@Override
						public void onInitialized(Player player) {

							new CheckSpotifyPremiumTask(player).execute();
						}

						@Override
						public void onError(Throwable throwable) {
							Log.e(TAG, "Exception", throwable);
							Toast.makeText(SpotifyLoginActivity.this, "Could not connect to Spotify", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (UnsatisfiedLinkError unsatisfiedLinkError) {
					// An UnsatisfiedLinkError means native code the player needs could not be
					// linked on this device, so hosting is refused with a dialog instead of
					// crashing.
					new AlertDialog.Builder(this)
							.setTitle("Unsupported device")
							.setMessage("We're currently working to get host functionality for all devices. But you can still join parties or use the web host on your computer!")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { }
							})
							.show();
					Log.e(TAG, "Exception", unsatisfiedLinkError);
				}
			} else if (response.getType() == AuthenticationResponse.Type.ERROR){
				// An error response is only logged; any other response type does nothing.
				Log.e(TAG, response.getError());
			}
		}
	}

	private void spotifyLogin() {
		AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder("YOUR_SPOTIFY_CLIENT_ID",
				AuthenticationResponse.Type.TOKEN,
				"phonoprotocol://callback");
		// "user-read-private" lets the Web API's current-user call return the product field the
		// premium check needs; "streaming" is for playback.
		builder.setScopes(new String[]{"user-read-private", "streaming"});
		AuthenticationRequest request = builder.build();

		AuthenticationClient.openLoginActivity(this, 40600, request);
	}

	private class CheckSpotifyPremiumTask extends AsyncTask<Player, Void, Void> {

		/**
		 * The player comes through the constructor, so execute() is called with no arguments and
		 * doInBackground ignores its params.
		 */
		Player player;

		public CheckSpotifyPremiumTask(Player... player) {
			this.player = player[0];
		}

		@Override
		protected Void doInBackground(Player ... params) {
			// Runs on a worker thread because isUserPremium can block for up to 5 seconds. Toasts
			// and dialogs are therefore posted with runOnUiThread.
			if (isUserPremium()) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SpotifyLoginActivity.this, "Logged in to Spotify", Toast.LENGTH_LONG).show();
					}
				});

				// The host singleton gets the player and active flag before startParty, and only
				// then is the client screen opened.
				Host host = Host.getInstance();
				host.setPlayer(player);
				host.setActive(true);
				host.startParty();

				Intent intent = new Intent(SpotifyLoginActivity.this, ClientActivity.class);
				SpotifyLoginActivity.this.startActivity(intent);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(SpotifyLoginActivity.this)
								.setTitle("Free account detected")
								.setMessage("You need a Spotify Premium account to use the host functionality of phono music.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { }
								})
								.show();
						// Logs out of the Spotify auth client, so the next tap on login goes
						// through authentication again.
						AuthenticationClient.logout(SpotifyLoginActivity.this);
					}
				});
			}
			return null;
		}

		/**
		 * Checks if the authenticated user has premium access through the web API.
		 *
		 * @return true if authenticated API user is premium
		 * false if user is no premium or the request failed
		 */
		private boolean isUserPremium() {
			// Stays false on request failure, on timeout and on interruption, so any of these
			// counts as not premium.
			boolean isPremium = false;
			SpotifyApi api = new SpotifyApi();
			api.setAccessToken(Host.SPOTIFY_ACCESS_TOKEN);
			SpotifyService spotify = api.getService();

			// A one-element array lets the anonymous callback hand back a result, since captured
			// locals must be effectively final.
			final boolean[] returnValue = new boolean[1];

			// Starts at 1: whichever callback fires counts down once and releases the await below.
			final CountDownLatch cdl = new CountDownLatch(1);

			spotify.getMe(new Callback<UserPrivate>() {
				@Override
				public void success(UserPrivate userPrivate, Response response) {
					String product = userPrivate.product;

					// A product of "premium" gives true; "free" or "open", in any letter case,
					// gives false.
					if (product.equalsIgnoreCase("free") || product.equalsIgnoreCase("open")) {
						returnValue[0] = false;
					} else {
						returnValue[0] = true;
					}
					cdl.countDown();
				}

				@Override
				public void failure(RetrofitError error) {
					Log.e(TAG, error.getLocalizedMessage());
					cdl.countDown();
				}
			});

			try {
				// await returns false if no callback fires within 5 seconds, leaving isPremium
				// false; a later callback still writes returnValue, but nothing reads it.
				if (cdl.await(5, TimeUnit.SECONDS)) {
					isPremium = returnValue[0];
				}
			} catch (InterruptedException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}

			return isPremium;
		}
	}
}
