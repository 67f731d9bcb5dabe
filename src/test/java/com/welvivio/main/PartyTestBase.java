/*
 * Gives every test a clean start by nulling the static singletons, the premium flag and the
 * Facebook token, then lets tests write party data into the Firebase database, drive the main
 * looper until asynchronous listeners have fired, and read back what the screens and the database
 * hold. Writes made through put are only checked after an idle, so read, nextStartedActivity and
 * joinParty idle before they look. joinParty chains typeCodeAndJoin, the Intent the login screen
 * starts and a ClientActivity built from it, which row and rowCount then inspect.
 */
package com.welvivio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.mainusage.ClientActivity;
import com.welvivio.main.userinterface.partylogin.PartyLoginActivity;
import com.welvivio.main.util.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kaaes.spotify.webapi.android.SpotifyService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: a fresh app, database and host for each test (Robolectric
 * keeps static state from one test to the next), and the party's state written as its server
 * would write it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PartyTestBase {

    /**
     * Must run before a test builds any activity; the premium flag goes back to false, so a test
     * counts as a free account unless it calls SpotifyService.setPremium(true) itself.
     */
    @Before
    public void resetSharedState() throws Exception {
        // The loader is a nested class, so it is reached by its binary name, the outer name plus
        // "$Loader", instead of a class literal.
        clearStatic(Class.forName(PhonoApplicationFactory.class.getName() + "$Loader"), "INSTANCE");
        clearStatic(FirebaseDatabase.class, "instance");
        clearStatic(FirebaseAuth.class, "instance");
        clearStatic(Host.class, "instance");
        SpotifyService.setPremium(false);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Nulls a static field by reflection, private or not; getDeclaredField sees only fields
     * declared on that exact class, so a misspelt or inherited name throws NoSuchFieldException
     * and fails the set-up.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Polls every 10 ms for at most 10 seconds; each pass drains the tasks queued on the main
        // looper, so work that background threads post between passes is picked up on the next
        // pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true on the last pass still
            // succeeds; past the deadline the test fails instead of hanging.
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, since the loop has no other way to stop
                // early.
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns without waiting; callers idle the looper before they check what the write caused.
     */
    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    /** The data at the path once the events waiting now have run. */
    protected static Object read(String path) {
        // Idles first so writes queued by earlier put calls are applied before this single read.
        idle();
        // One-element arrays let the anonymous listener hand values back, since captured locals
        // must be effectively final.
        final Object[] value = new Object[1];
        final boolean[] read = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
                read[0] = true;
            }

            // A cancelled read leaves read[0] false, so idleUntil fails the test at its 10-second
            // deadline.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idleUntil(() -> read[0]);
        return value[0];
    }

    /**
     * Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException and a
     * repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected static void deezerParty(String code) {
        put("event/0/" + code, map("name", "Birthday", "type", "Deezer"));
    }

    protected static void deezerSong(String code, String id, String title, String artist, long lastPlayed) {
        put("songs/0/" + code + "/" + id, map("title", title, "album", map("title", "Album of " + title),
                "artist", map("name", artist), "lastPlayed", lastPlayed));
    }

    protected static String userId() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static Intent nextStartedActivity(Activity activity) {
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda both stores and tests the Intent, because
        // getNextStartedActivity removes what it returns and a second call would miss it.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown or the latest one was dismissed, which lets tests
        // poll it inside idleUntil.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not in the tree.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the code into the login screen and presses join. */
    protected static PartyLoginActivity typeCodeAndJoin(String code) {
        PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.barinfoactivity_barnameinput)).setText(code);
        login.findViewById(R.id.barinfoactivity_button_enterbar).performClick();
        return login;
    }

    /** Joins the party as a guest through the login screen and opens the party screen it starts. */
    protected static ClientActivity joinParty(String code) {
        // The party screen is built from the very Intent the login screen started, so it gets
        // whatever extras the login put there.
        Intent started = nextStartedActivity(typeCodeAndJoin(code));
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, started).setup().get();
        // Lets data written before joining reach the party screen before the test inspects it.
        idle();
        return client;
    }

    /** The party screen's song row at the position, as the list shows it. */
    protected static View row(ClientActivity client, int position) {
        ListView list = client.findViewById(R.id.infofragment_listview_songs);
        // Asks the adapter for a new row with no view to recycle, so the row shows the adapter's
        // current data even if the list was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    protected static int rowCount(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }
}
