/*
 * Tests the code-entry screen: what opens it, how a typed or linked code becomes a joined party,
 * the dialogs for empty, unknown and unreachable codes, and the update prompt driven by
 * config/lastsupportedandroid. The tests read dialog titles, waiting for them where they depend on
 * the database's answer. They check started intents without following them, except where they
 * build the next screen from an intent.
 */
package com.welvivio.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivio.main.userinterface.mainusage.ClientActivity;
import com.welvivio.main.userinterface.partylogin.PartyLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PartyLoginActivityTest extends PartyTestBase {

    private static String launcherOf(Intent intent) {
        // Takes the first activity the package manager resolves for the intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        return info.activityInfo.name;
    }

    @Test
    public void launcherOpensWithLastJoinedCodeAndBothButtons() {
        // Stores the last joined code where the login screen reads it, so the field opens already
        // filled.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinterface.partylogin.PartyLoginActivity", Context.MODE_PRIVATE).edit()
                .putString("com.welvivio.userinterface.barinfo.lastjoined", "abc12").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.welvivio.main");
        assertEquals(PartyLoginActivity.class.getName(), launcherOf(launch));

        PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class, launch).setup().visible().get();

        assertEquals("abc12", text(login, R.id.barinfoactivity_barnameinput));
        assertTrue(login.findViewById(R.id.barinfoactivity_button_enterbar).isShown());
        assertTrue(login.findViewById(R.id.barinfoactivity_start_party).isShown());
    }

    @Test
    public void typedCodeInAnyCaseJoinsSavesItAndOpensThePartyScreen() {
        deezerParty("abc12");

        // The code is typed in mixed case; both the party screen and the saved code show it in
        // lowercase.
        ClientActivity client = joinParty("AbC12");

        assertEquals("abc12", text(client, R.id.content_client_party_code));
        // A newly built login screen shows the saved code, so a successful join stores it.
        assertEquals("abc12", text(Robolectric.buildActivity(PartyLoginActivity.class).setup().get(),
                R.id.barinfoactivity_barnameinput));
    }

    @Test
    public void emptyOrUnknownCodesShowTheirDialogs() {
        deezerParty("abc12");

        PartyLoginActivity login = typeCodeAndJoin("");
        // An empty code gets its dialog at once, with no wait for a lookup.
        assertEquals("Enter party code", latestDialogTitle());

        login = typeCodeAndJoin("nope");
        // An unknown code needs the database's answer, so the test waits for the dialog and then
        // checks that no screen was started.
        idleUntil(() -> "Party does not exist".equals(latestDialogTitle()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void lookupWithoutAnAnswerShowsNoConnection() {
        deezerParty("abc12");
        // Offline, the lookup gets no answer, and the screen reports this as no connection.
        FirebaseDatabase.getInstance().goOffline();

        PartyLoginActivity login = typeCodeAndJoin("abc12");

        idleUntil(() -> "No connection".equals(latestDialogTitle()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void partyLinkJoinsThatParty() {
        deezerParty("abc12");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://queue.example/party/abc12"));
        assertEquals(PartyLoginActivity.class.getName(), launcherOf(link));

        PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class, link).setup().get();
        // The link alone, with nothing typed, starts the party screen for abc12.
        Intent started = nextStartedActivity(login);

        assertEquals(ClientActivity.class.getName(), started.getComponent().getClassName());
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, started).setup().get();
        assertEquals("abc12", text(client, R.id.content_client_party_code));
    }

    @Test
    public void versionBelowTheLastSupportedOneOffersTheStorePage() {
        // If the check compares as VersionHandler.updateRequired does (versionCode <
        // lastSupported), then 2 asking for an update here and 1 not asking in the next test mean
        // the test app's version code is 1.
        put("config/lastsupportedandroid", 2);
        PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class).setup().get();

        idleUntil(() -> "Update needed".equals(latestDialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals("market://details?id=com.welvivio.main", store.getDataString());

        // Without a store app, the browser opens the store page.
        String webPage = "https://play.google.com/store/apps/details?id=com.welvivio.main";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        // With activity checking on, no app resolves the market intent, so the screen falls back
        // to the web store page, which the fake browser resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(webPage, shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportedVersionAsksForNoUpdate() throws Exception {
        put("config/lastsupportedandroid", 1);
        Robolectric.buildActivity(PartyLoginActivity.class).setup().get();

        // Gives the version lookup time to answer before checking that no dialog appeared.
        Thread.sleep(200);
        idle();
        assertNull(latestDialogTitle());
    }
}
