package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.ads.SceneManager;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contacts dialog of the menu's settings panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContactsDialogTest {

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void telegramAndEmailOpenOutsideAndClosingReturnsToTheSettings() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            phone.tap("[menuEmailIcon]");

            phone.tap("Telegram");
            Intent telegram = nextStarted();
            assertEquals(Intent.ACTION_VIEW, telegram.getAction());
            assertEquals("https://t.me/studio_example", telegram.getDataString());
            phone.tap("Email");
            Intent email = nextStarted();
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertEquals("mailto:contact@studio.example", email.getDataString());

            phone.tap("[contactsIcClose]");
            assertNull(phone.find("Telegram"));
            assertEquals(SceneManager.OverlayType.SETTINGS, SceneManager.getInstance().getOverlayType());
            phone.back();
            phone.waitSeconds(1.5);
            assertNotNull(phone.find("One player"));
        } finally {
            phone.stop();
        }
    }
}
