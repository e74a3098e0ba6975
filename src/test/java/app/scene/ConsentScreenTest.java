/*
 * Follows a 13-year-old in a European Union region from the age choice to the consent screen. The
 * privacy-policy link must leave the app as a view intent. Each answer must return to the menu and
 * be written under consentStatus in the settings preferences. The settings panel's consent icon
 * reopens the screen, so a refusal can later become agreement.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.badlogic.gdx.Gdx;
import device.Phone;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The consent screen, as a child in the European Union meets it on the first run and again from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ConsentScreenTest {

    private static String storedConsent() {
        return Gdx.app.getPreferences("com.veldenix.connect4fourinarowfourinaline.settings").getString("consentStatus");
    }

    @Test
    public void theAnswerIsStoredAndThePrivacyPolicyOpensOutside() {
        Locale.setDefault(new Locale("en", "DE"));
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.waitSeconds(0.5);
            assertEquals("ConsentScreen", phone.scene());

            phone.tap("Privacy Policy.");
            phone.waitSeconds(0.3);
            // The link is started as an activity, so Robolectric records the intent instead of
            // opening it.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://studio.example/four-in-a-row", opened.getDataString());

            phone.tap("I do not agree");
            assertEquals("MainMenuScene", phone.scene());
            // The refusal is stored as text; agreeing later overwrites it with "AGREED".
            assertEquals("DISAGREED", storedConsent());

            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            phone.tap("[icGdpr]");
            phone.waitSeconds(0.3);
            assertEquals("ConsentScreen", phone.scene());
            phone.tap("I agree");
            assertEquals("MainMenuScene", phone.scene());
            assertEquals("AGREED", storedConsent());
        } finally {
            phone.stop();
        }
    }
}
