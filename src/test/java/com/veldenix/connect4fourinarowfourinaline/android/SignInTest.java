/*
 * Checks Play Games sign-in against account state kept in shared preferences. Each test first
 * writes what an earlier run left, then launches a Phone, which reads those preferences on start.
 * The sign-in helper's auto flag decides whether start signs in silently. The @After sign-out
 * resets the shared session so the next test starts signed out.
 */
package com.veldenix.connect4fourinarowfourinaline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.game.GameSettings;
import device.Phone;
import gameservices.GameSession;
import helpers.SignInHelper;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Play Games sign-in through the stand-in, from the game and on start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignInTest {

    /** What an earlier run left: the Play Games account's state and the silent sign-in flag. */
    private static void earlierRun(boolean playGamesSignedIn, boolean silentSignIn) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the values are in place before Phone.launch reads them.
        app.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE).edit()
                .putString("playerName", "Ann").putBoolean("signedIn", playGamesSignedIn).commit();
        app.getSharedPreferences("sign_in", Context.MODE_PRIVATE).edit()
                .putBoolean("isSignInAuto", silentSignIn).commit();
    }

    /** A new process finds no player signed in (the stand-in is one object for all tests). */
    @After
    public void endProcess() {
        GameSession.instance.signOut();
    }

    @Test
    public void theProfileButtonSignsInAndGreetsThePlayer() {
        earlierRun(false, false);
        Phone phone = Phone.launch(null);
        try {
            // These taps by label lead from the opening screens to the profile button.
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("My profile");
            // Two seconds let the sign-in finish and the profile scene load.
            phone.waitSeconds(2);
            assertTrue(GameSession.instance.isSignedIn());
            // A success turns silent sign-in on for later starts.
            assertTrue(SignInHelper.isSignInAuto());
            assertEquals("ProfileScreen", phone.scene());
            assertNotNull(phone.find("Hi, Ann"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void startSignsInSilentlyOnlyAfterAnEarlierSuccess() {
        // With both flags set, start signs in without any tap.
        earlierRun(true, true);
        Phone phone = Phone.launch(null);
        try {
            assertTrue(GameSession.instance.isSignedIn());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aFailedSilentSignInTurnsItOff() {
        // The player signed out of Play Games since the last start.
        earlierRun(false, true);
        Phone phone = Phone.launch(null);
        try {
            assertFalse(GameSession.instance.isSignedIn());
            // The failed silent attempt also clears the auto flag, so the next start does not try
            // again.
            assertFalse(SignInHelper.isSignInAuto());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theWaitingListenerHearsEachOutcomeOnce() {
        earlierRun(false, false);
        Phone phone = Phone.launch(null);
        try {
            AndroidLauncher launcher = (AndroidLauncher) phone.activity();
            List<Boolean> heard = new ArrayList<>();
            launcher.setAuthListener(heard::add);
            GameSession.instance.signIn();
            phone.waitSeconds(0.5);
            // The success is reported by hand after the request; the username then comes from the
            // stored player name, Ann.
            launcher.onSignInSucceeded();
            assertEquals(List.of(true), heard);
            assertEquals("Ann", GameSettings.getInstance().getUsername());

            launcher.setAuthListener(heard::add);
            launcher.onSignInCanceled();
            launcher.onSignInCanceled();
            // Two cancels add only one false: once the listener hears an outcome it is not called
            // again, which is why it is set again above.
            assertEquals(List.of(true, false), heard);
            // A cancel also turns sign-in off in the settings.
            assertFalse(GameSettings.getInstance().isSignInAllowed());
        } finally {
            phone.stop();
        }
    }
}
