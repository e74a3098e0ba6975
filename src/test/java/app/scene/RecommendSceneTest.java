package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.core.AdLoader;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recommended app, offered on leaving the menu while the remote config asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RecommendSceneTest {

    @Test
    public void leavingShowsTheRecommendedAppWhoseStorePageOpensThenSkipLeaves() {
        // This is published before launch, so the config the menu fetches asks for the recommended
        // app.
        AdLoader.publish(AdLoader.KEY_RECOMMEND_APP, "true");
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            // The menu fetches the remote config when a game is first started.
            phone.tap("One player");
            phone.waitSeconds(0.5);
            phone.tap("Skip");
            // The first back leaves the pre-game for the menu, and the second leaves the menu.
            phone.back();
            phone.back();
            phone.waitSeconds(0.3);
            assertEquals("RecommendScene", phone.scene());
            assertNotNull(phone.find("Try our Tic Tac Toe game!"));

            phone.tap("Try it");
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("market://details?id=com.example.tictactoe", store.getDataString());
            // Opening the store page leaves the app running.
            assertFalse(phone.activity().isFinishing());

            phone.tap("Skip");
            phone.waitSeconds(0.3);
            // "Skip" finishes the activity.
            assertTrue(phone.activity().isFinishing());
            // the released scene is no longer drawn while the app closes
            assertEquals("(none)", phone.scene());
        } finally {
            phone.stop();
        }
    }
}
