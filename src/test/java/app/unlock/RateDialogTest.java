package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.game.ConsentState;
import app.game.GameSettings;
import device.Phone;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The rate dialog, opened from the menu's star. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RateDialogTest {

    /** The next test starts as a first run: the settings object outlives the test's app. */
    @After
    public void firstRunAgain() {
        GameSettings.getInstance().setAge(0);
        GameSettings.getInstance().setConsentStatus(ConsentState.UNKNOWN);
    }

    private static Phone openTheDialog() {
        Phone phone = Phone.launch(null);
        phone.tap("13");
        phone.tap("Continue");
        phone.tap("[menuStarLove]");
        return phone;
    }

    /** Taps the n-th star from the left. */
    private static void star(Phone phone, int n) {
        List<Phone.Shown> stars = phone.shown().stream().filter(s -> s.text.equals("[rate]"))
                .sorted((a, b) -> a.x - b.x).collect(Collectors.toList());
        phone.tapAt(stars.get(n - 1).x, stars.get(n - 1).y);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean sentAsUserProperty(int stars) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("user property rating = " + stars));
    }

    @Test
    public void aHighRatingCountsDownThenOpensTheStorePage() {
        Phone phone = openTheDialog();
        try {
            phone.tap("Rate");
            assertNotNull(phone.find("Tap the stars to rate"));
            star(phone, 5);
            assertNotNull(phone.find("Thank you! Please rate us on Google Play too."));
            phone.tap("Rate");
            assertNotNull(phone.find("Opening.. 3"));
            assertNull(nextStarted());
            phone.waitSeconds(3.5);
            assertEquals("market://details?id=com.example.connectfour", nextStarted().getDataString());
            assertNull(phone.find("Rate"));
            assertTrue(sentAsUserProperty(5));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aLowRatingIsStoredAndTheStarLeavesTheMenu() {
        Phone phone = openTheDialog();
        try {
            star(phone, 2);
            phone.tap("Rate");
            assertNull(phone.find("Rate"));
            assertNull(phone.find("[menuStarLove]"));
            assertNull(nextStarted());
            assertTrue(sentAsUserProperty(2));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void laterClosesAndAfterConsentAHighRatingAsksForTheInAppReview() {
        Phone phone = openTheDialog();
        try {
            phone.tap("Later");
            assertNull(phone.find("Rate"));
            assertNotNull(phone.find("[menuStarLove]"));

            GameSettings.getInstance().setConsentStatus(ConsentState.AGREED);
            phone.tap("[menuStarLove]");
            star(phone, 4);
            phone.tap("Rate");
            assertNull(phone.find("Rate"));
            phone.waitSeconds(3.5);
            assertNull(nextStarted());
            assertTrue(sentAsUserProperty(4));
        } finally {
            phone.stop();
        }
    }
}
