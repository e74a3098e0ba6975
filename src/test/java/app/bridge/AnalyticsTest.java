package app.bridge;

import static org.junit.Assert.assertTrue;

import com.veldenix.lib.ads.AdEvents;
import device.Phone;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Analytics events and user properties from the game reach the platform side (its log: no analytics SDK). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AnalyticsTest {

    @Test
    public void eventsAndUserPropertiesFromTheGameReachThePlatform() {
        Phone phone = Phone.launch(null);
        try {
            // The player picks German in the age choice's language box.
            phone.tap("English");
            phone.tap("German");
            // Robolectric's ShadowLog keeps what the app logged under the "app" tag. The test
            // reads it back from there.
            List<String> logged = ShadowLog.getLogsForTag("app").stream().map(l -> l.msg).collect(Collectors.toList());
            // The whole message must match, including the number in brackets.
            assertTrue(logged.contains("event AGE_CHOICE_LANG (133)"));
            assertTrue(logged.contains("user property selectedLanguage = German"));
            // The language user property also goes into the ads' targeting data.
            assertTrue(AdEvents.INSTANCE.getUserProfile().toString().contains("appLangCode: DE"));
        } finally {
            phone.stop();
        }
    }
}
