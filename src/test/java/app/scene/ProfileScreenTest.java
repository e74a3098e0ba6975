/*
 * One test walks the player's profile from the menu. It records a won round, then reads the
 * results per board and difficulty. It edits the name, age and gender, checking the rule on name
 * length and where the values are kept, and opens the rankings and the share chooser.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.ads.ProgressManager;
import app.game.GameSettings;
import com.badlogic.gdx.Gdx;
import com.veldenix.shared.corebridge.Gender;
import device.Phone;
import gameservices.GameSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player's profile, opened from the menu: results, rank, name, age and gender, rankings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ProfileScreenTest {

    @Test
    public void showsTheResultsPerBoardKeepsAValidProfileAndOpensTheRankings() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            // A won round on the current board at the current difficulty.
            Gdx.app.postRunnable(() -> ProgressManager.getInstance().recordRoundResult(1, 10, null));
            phone.tap("My profile");
            phone.waitSeconds(1);
            assertEquals("ProfileScreen", phone.scene());
            assertNotNull(phone.find("Spirit"));
            assertNotNull(phone.find("Games played: 1"));
            Phone.Shown board = phone.find("Global stats");
            // A tap at one and a half times the label's x hits the selector's right part and steps
            // it to the next board and difficulty.
            phone.tapAt(board.x * 3 / 2, board.y);
            // The won round shows under its own board and difficulty only; Medium, one step on,
            // still reads 0 games.
            assertNotNull(phone.find("7 x 6 Easy"));
            assertNotNull(phone.find("Games played: 1"));
            phone.tapAt(board.x * 3 / 2, board.y);
            assertNotNull(phone.find("7 x 6 Medium"));
            assertNotNull(phone.find("Games played: 0"));

            phone.tap("[profileIcSettings]");
            Phone.Shown field = phone.find("Player");
            phone.tapAt(field.x, field.y);
            // Six backspaces clear the six letters of "Player", and the empty name breaks the
            // 3-to-12 rule.
            phone.type("\b\b\b\b\b\b");
            phone.tap("Save");
            assertNotNull(phone.find("Use 3 to 12 letters or digits"));
            phone.type("Ann");
            phone.tap("[off]");
            // Tapping the shown age opens the list and 14 picks the new one.
            phone.tap("13");
            phone.tap("14");
            phone.tap("Save");
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Hi, Ann"));
            assertNotNull(phone.find("Age  14"));
            // The name is kept both in the settings and in the game session.
            assertEquals("Ann", GameSettings.getInstance().getUsername());
            assertEquals("Ann", GameSession.getInstance().getPlayerName());
            assertEquals(14, GameSettings.getInstance().getAge());
            assertEquals(Gender.MALE, GameSettings.getInstance().getGender());

            phone.tap("Top players");
            phone.waitSeconds(0.3);
            assertNotNull(phone.find("Leaderboards"));
            phone.back();
            phone.tap("My ranks");
            phone.waitSeconds(0.3);
            assertNotNull(phone.find("Achievements"));
            phone.back();
            phone.tap("[profileIcShare]");
            // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual share text with
            // the rank.
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Spirit"));

            phone.tap("[profileIcBack]");
            assertEquals("MainMenuScene", phone.scene());
        } finally {
            phone.stop();
        }
    }
}
