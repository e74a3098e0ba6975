/*
 * Checks the crash path and the launcher's dialogs on a Robolectric phone. An uncaught throwable
 * goes to the default uncaught handler. That handler starts ErrorActivity with a title and a
 * message chosen by the kind of error, then calls System.exit. NoExit refuses that exit with a
 * SecurityException and counts it, so each test can read the started intent and the exit count.
 * Each test launches a Phone, installs NoExit in try-with-resources and stops the phone in
 * finally.
 */
package com.veldenix.connect4fourinarowfourinaline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.ads.ServiceManager;
import app.services.GoogleServicesResult;
import device.Phone;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The error screen after a crash, and the platform's info, alert and fatal dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ErrorsTest {

    /**
     * Takes the next activity start Robolectric recorded for the application, so each call sees a
     * different intent.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String errorMessageFor(Throwable e) {
        // Calling the handler on the test thread lets the refused exit surface here as a
        // SecurityException; the intent it started is then read for its message.
        assertThrows(SecurityException.class,
                () -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e));
        return nextStarted().getStringExtra("EXCEPTION_MSG");
    }

    private static void click(View button) {
        button.performClick();
        // Idling the main looper runs whatever the click posted, so an exit made from posted work
        // still throws inside the caller's assertThrows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUncaughtErrorOpensTheErrorScreenAndEndsTheProcess() throws InterruptedException {
        Phone phone = Phone.launch(null);
        // NoExit is closed when the try block ends, before finally runs, so phone.stop runs with
        // no security manager set.
        try (NoExit noExit = NoExit.install()) {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("broken");
            });
            worker.start();
            // Joining waits until the handler has run on the worker thread; the SecurityException
            // from the refused exit stays on that thread and never reaches this one.
            worker.join();
            Intent shown = nextStarted();
            assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals("Error", shown.getStringExtra("EXCEPTION_TITLE"));
            // An IllegalStateException whose message matches no known case gets the general text.
            assertEquals("Something went wrong. Please start the game again.", shown.getStringExtra("EXCEPTION_MSG"));
            assertEquals(1, noExit.exits);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theErrorScreenNamesTheKindOfError() {
        Phone phone = Phone.launch(null);
        try (NoExit noExit = NoExit.install()) {
            String openGl = "This device does not support OpenGL ES 2.0, which the game needs.";
            String lowMemory = "The device ran out of memory. Close other apps and start the game again.";
            assertEquals(openGl, errorMessageFor(new RuntimeException("Libgdx requires OpenGL ES 2.0")));
            assertEquals(lowMemory, errorMessageFor(new RuntimeException("eglSwapBuffers failed: EGL_BAD_ALLOC")));
            // The handler looks past the wrapper to its cause: a RuntimeException caused by an
            // OutOfMemoryError gets the same low-memory text as the EGL allocation failure.
            assertEquals(lowMemory, errorMessageFor(new RuntimeException(new OutOfMemoryError())));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void infoAlertAndFatalDialogsShow() {
        Phone phone = Phone.launch(null);
        try (NoExit noExit = NoExit.install()) {
            AndroidLauncher launcher = (AndroidLauncher) phone.activity();
            // The shop's sign-in asks with the error dialog on: offline, the info dialog says so.
            phone.network(false);
            List<GoogleServicesResult> results = new ArrayList<>();
            ServiceManager.getInstance().serviceApi.checkGoogleServices(true, results::add);
            phone.waitSeconds(0.5);
            // Exactly one result arrives within the half second.
            assertEquals(List.of(GoogleServicesResult.NO_NETWORK), results);
            assertEquals("No network connection. Check your connection and try again.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            launcher.showAlertDialog(true, "Update", "A new version is out.");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update", shadowOf(alert).getTitle().toString());
            // With true as its first argument, the alert's positive button tries to end the
            // process, which is the first counted exit.
            assertThrows(SecurityException.class, () -> click(alert.getButton(AlertDialog.BUTTON_POSITIVE)));

            launcher.showFatalDialog("Cannot go on.");
            AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cannot go on.", shadowOf(fatal).getMessage().toString());
            assertThrows(SecurityException.class, () -> click(fatal.getButton(AlertDialog.BUTTON_NEUTRAL)));
            // Two exits: one from the alert's positive button and one from the fatal dialog's
            // neutral button; the offline info dialog made none.
            assertEquals(2, noExit.exits);
        } finally {
            phone.stop();
        }
    }
}
