package app.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.ads.ProgressManager;
import com.badlogic.gdx.Gdx;
import device.Phone;
import gameservices.GameSession;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Leaderboards and achievements: the res/xml ids, the game's results and the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LeaderboardsTest {
    /** The Play Games ids in res/xml of the 6x7 easy leaderboard and the Student achievement. */
    private static final String EASY_6X7 = "leaderboard_7x6_easy";
    private static final String STUDENT = "CgkIwuHj5J0IEAIQCw";

    private static void winRounds(Phone phone, int rounds) {
        // As OnePlayerLogic records each round the player wins on the default board (easy).
        for (int i = 0; i < rounds; i++) {
            // Each recording is posted to the render thread, and the wait below lets the queued
            // calls run.
            Gdx.app.postRunnable(() -> ProgressManager.getInstance().recordRoundResult(1, 12, null));
        }
        phone.waitSeconds(1.5);
    }

    @Test
    public void wonRoundsReachTheLeaderboardAndUnlockTheStudentRank() {
        Phone phone = Phone.launch(null);
        try {
            GameSession.instance.signIn();
            phone.waitSeconds(0.5);
            winRounds(phone, 9);
            // After nine wins the leaderboard holds 2 and Student is still locked. The tenth win
            // unlocks it.
            assertEquals(Long.valueOf(2), GameSession.instance.gameLogic.getScore(EASY_6X7));
            assertFalse(GameSession.instance.achievements.isUnlocked(STUDENT));
            winRounds(phone, 1);
            assertTrue(GameSession.instance.achievements.isUnlocked(STUDENT));
            // The profile's rank follows the newly unlocked achievement.
            assertEquals(PlayerProfile.Rank.STUDENT, PlayerProfile.getInstance().rank);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void signingInTakesTheHighestRankFromTheUnlockedAchievements() {
        // The Play Games account holds the Student and Conqueror achievements.
        RuntimeEnvironment.getApplication().getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE).edit()
                .putStringSet("unlockedAchievements", Set.of(STUDENT, "CgkIwuHj5J0IEAIQDA")).commit();
        // The launch comes after the synchronous commit(), so sign-in finds both achievements
        // already stored.
        Phone phone = Phone.launch(null);
        try {
            GameSession.instance.signIn();
            phone.waitSeconds(0.5);
            // With both achievements unlocked, the rank is the highest one, not the first in the
            // set.
            assertEquals(PlayerProfile.Rank.CONQUEROR, PlayerProfile.getInstance().rank);
        } finally {
            phone.stop();
        }
    }
}
