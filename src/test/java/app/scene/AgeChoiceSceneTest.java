/*
 * Drives the first-run age choice. Continuing without an age stays on the choice; scrolling to an
 * age and changing the language leads to the menu and stores the age. The default locale's region
 * then decides whether a 13-year-old gets the consent screen or a 17-year-old goes to the menu
 * with consent recorded. On the smallest screen, the top bar must keep its height when the
 * language changes. The @After step clears the age and language held by the shared settings
 * object.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.checker.BoardLayout;
import app.game.GameSettings;
import com.badlogic.gdx.Gdx;
import device.Phone;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The first run's age choice, and where the player's region leads from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AgeChoiceSceneTest {

    /** The next test starts as a first run: the settings object outlives the test's app. */
    @After
    public void forgetTheAge() {
        GameSettings.getInstance().setAge(0);
        GameSettings.getInstance().setLanguage(null);
    }

    @Test
    public void anAgeIsNeededThenItIsStoredAndTheMenuOpens() {
        Phone phone = Phone.launch(null);
        try {
            // No age is picked yet, so Continue leaves the scene where it is.
            phone.tap("Continue");
            assertEquals("AgeChoiceScene", phone.scene());
            assertNotNull(phone.find("Select your age to continue"));
            // The list starts at the minimum age; the lower arrow scrolls it on.
            assertNotNull(phone.find("5"));
            assertNull(phone.find("15"));
            // Of the arrow icons listed, reduce keeps the last one, which scrolls the list down.
            Phone.Shown down = phone.shown().stream().filter(s -> s.text.equals("[consentIcArrow]"))
                    .reduce((first, second) -> second).get();
            phone.tapAt(down.x, down.y);
            phone.waitSeconds(0.5);
            phone.tap("15");
            phone.tap("English");
            phone.tap("German");
            assertNotNull(phone.find("Wie alt bist du?"));
            phone.tap("Weiter");
            assertEquals("MainMenuScene", phone.scene());
            // The age is stored as an integer under "age" in the game's settings preferences.
            assertEquals(15, Gdx.app.getPreferences("com.veldenix.connect4fourinarowfourinaline.settings").getInteger("age"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void inTheEuropeanUnionAChildGetsTheConsentScreenAndAnAdultTheConsentRequest() {
        // The region DE is set before launch, so the app starts in a European Union country.
        Locale.setDefault(new Locale("en", "DE"));
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.waitSeconds(0.5);
            assertEquals("ConsentScreen", phone.scene());
            // For a 13-year-old, the agreed flag stays false.
            assertFalse(GameSettings.getInstance().isUserAgreedFlag());
        } finally {
            phone.stop();
        }
        // Only the age is reset, so the second launch shows the age choice again with the region
        // still DE.
        GameSettings.getInstance().setAge(0);
        phone = Phone.launch(null);
        try {
            Phone.Shown down = phone.shown().stream().filter(s -> s.text.equals("[consentIcArrow]"))
                    .reduce((first, second) -> second).get();
            phone.tapAt(down.x, down.y);
            // Two scrolls bring 17 into the list.
            phone.tapAt(down.x, down.y);
            phone.waitSeconds(0.5);
            phone.tap("17");
            phone.tap("Continue");
            phone.waitSeconds(0.5);
            // The consent SDK (stand-in: no regulation applies) answers; ads may be requested.
            assertEquals("MainMenuScene", phone.scene());
            assertTrue(GameSettings.getInstance().isUserAgreedFlag());
        } finally {
            phone.stop();
        }
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void onTheSmallestScreenTheTopBarKeepsItsHeightWhenTheLanguageChanges() {
        Phone phone = Phone.launch(null);
        try {
            // The height is read before the change; the 0f delta demands exact equality.
            float height = BoardLayout.getInstance().topBarHeight;
            phone.tap("English");
            phone.tap("German");
            assertNotNull(phone.find("Wie alt bist du?"));
            assertEquals(height, BoardLayout.getInstance().topBarHeight, 0f);
        } finally {
            phone.stop();
        }
    }
}
