// Stand-in for the Play Games Services wrapper (Google Play Games sign-in, leaderboards and
// achievements), which no registry serves. It signs in a local player kept in the app's
// preferences, keeps leaderboard scores in memory and the player's unlocked achievements in those
// preferences (as the Play Games account keeps them), shows them in a plain dialog, and never goes
// to the network.
package gameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.services.GoogleServicesResult;

public final class GameSession {

    /** What the activity hears back from sign-in, sign-out and the Play Games screens. */
    public interface Listener {
        void onSignInFailed(boolean canRetry);

        void onSignInSucceeded();

        void onSignInCanceled();

        void onSignOutCompleted();

        void showErrorDialog(Dialog errorDialog);
    }

    public enum AccountType { PLAY_GAMES_ACC }

    public enum Scope { ACHIEVEMENTS, LEADERBOARD }

    public static final GameSession instance = new GameSession();

    public static GameSession getInstance() {
        return instance;
    }

    /**
     * Message sent to the achievements' handler after a sign-in: obj is a Map<String, Boolean> of
     * the player's unlocked achievement ids (each true).
     */
    public static final int WHAT_ACHIEVEMENTS_LOADED = 0x47530001;

    private static final String PREFS = "play_games_stand_in";
    private static final String KEY_PLAYER_ID = "playerId";
    private static final String KEY_PLAYER_NAME = "playerName";
    private static final String KEY_SIGNED_IN = "signedIn";
    private static final String KEY_UNLOCKED = "unlockedAchievements";
    private static final String DEFAULT_NAME = "Player";

    public final Leaderboards leaderboards = new Leaderboards();
    public final Achievements achievements = new Achievements();
    public final GameLogic gameLogic = new GameLogic();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private Listener listener;
    private SharedPreferences prefs;
    private EnumSet<Scope> scopes = EnumSet.noneOf(Scope.class);
    private boolean signedIn;
    private boolean connected;

    private GameSession() {
    }

    public void initialize(Activity activity, AccountType accountType, EnumSet<Scope> scopes) {
        this.activity = activity;
        this.listener = activity instanceof Listener ? (Listener) activity : null;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.scopes = EnumSet.copyOf(scopes);
    }

    public GoogleServicesResult checkAvailability(boolean showErrorDialog) {
        // The stand-in is always present and up to date.
        return GoogleServicesResult.SUCCEED;
    }

    /** Interactive sign-in: the local player is signed in (and created on the first call). */
    public void signIn() {
        if (prefs == null) {
            post(() -> { if (listener != null) listener.onSignInFailed(false); });
            return;
        }
        signInLocalPlayer();
    }

    /** Silent sign-in succeeds only for a player who signed in before and did not sign out. */
    public void signInSilently() {
        if (prefs != null && prefs.getBoolean(KEY_SIGNED_IN, false)) {
            signInLocalPlayer();
        } else {
            post(() -> { if (listener != null) listener.onSignInFailed(false); });
        }
    }

    private void signInLocalPlayer() {
        if (!prefs.contains(KEY_PLAYER_ID)) {
            prefs.edit().putString(KEY_PLAYER_ID, "local_" + UUID.randomUUID().toString().replace("-", "")).apply();
        }
        prefs.edit().putBoolean(KEY_SIGNED_IN, true).apply();
        signedIn = true;
        connected = true;
        post(() -> { if (listener != null) listener.onSignInSucceeded(); });
        achievements.reportLoaded();
    }

    public void signOut() {
        signedIn = false;
        connected = false;
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_SIGNED_IN, false).apply();
        }
        post(() -> { if (listener != null) listener.onSignOutCompleted(); });
    }

    public void connect() {
        if (signedIn) {
            connected = true;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public String getPlayerId() {
        return signedIn && prefs != null ? prefs.getString(KEY_PLAYER_ID, "") : "";
    }

    public String getPlayerName() {
        return prefs != null ? prefs.getString(KEY_PLAYER_NAME, DEFAULT_NAME) : DEFAULT_NAME;
    }

    public void setPlayerName(String name) {
        if (prefs != null) {
            prefs.edit().putString(KEY_PLAYER_NAME, name).apply();
        }
    }

    /** No Play Games screen is started by the stand-in, so no result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public void release() {
        connected = false;
        listener = null;
        activity = null;
    }

    /** Shows the signed-in player's profile: name and id. */
    public void showProfile() {
        List<String> lines = new ArrayList<>();
        lines.add(getPlayerName());
        lines.add(getPlayerId());
        showList("Player", lines);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private void showList(String title, List<String> lines) {
        Activity shownOn = activity;
        if (shownOn == null) {
            return;
        }
        shownOn.runOnUiThread(() -> new AlertDialog.Builder(shownOn)
                .setTitle(title)
                .setItems(lines.toArray(new String[0]), null)
                .setPositiveButton("OK", null)
                .show());
    }

    /** Leaderboards: best score per leaderboard id, in memory. */
    public final class Leaderboards {
        public void setIds(String[] leaderboardIds) {}

        /** Shows one leaderboard, or every known one when the id is null. */
        public void show(String leaderboardId) {
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, Long> e : gameLogic.scores.entrySet()) {
                if (leaderboardId == null || leaderboardId.equals(e.getKey())) {
                    lines.add(e.getKey() + ": " + getPlayerName() + " " + e.getValue());
                }
            }
            showList("Leaderboards", lines);
        }
    }

    /** Score submission. */
    public final class GameLogic {
        private final Map<String, Long> scores = new LinkedHashMap<>();

        public void submitScore(String leaderboardId, long score) {
            if (!signedIn || leaderboardId == null || !scopes.contains(Scope.LEADERBOARD)) {
                return;
            }
            Long best = scores.get(leaderboardId);
            if (best == null || score > best) {
                scores.put(leaderboardId, score);
            }
        }

        public Long getScore(String leaderboardId) {
            return scores.get(leaderboardId);
        }
    }

    /** Achievements: unlocked ids in the preferences; unlocks run on the handler given, if any. */
    public final class Achievements {
        private Handler handler;

        public void setAchievementIds(String[] ids) {}

        public void setIncrementalIds(String[] ids) {}

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void unlock(String achievementId) {
            if (handler != null && Looper.myLooper() != handler.getLooper()) {
                handler.post(() -> unlockNow(achievementId));
            } else {
                unlockNow(achievementId);
            }
        }

        private void unlockNow(String achievementId) {
            if (signedIn && achievementId != null && scopes.contains(Scope.ACHIEVEMENTS)) {
                Set<String> unlocked = unlocked();
                unlocked.add(achievementId);
                prefs.edit().putStringSet(KEY_UNLOCKED, unlocked).apply();
            }
        }

        private Set<String> unlocked() {
            return prefs == null ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(prefs.getStringSet(KEY_UNLOCKED, new LinkedHashSet<>()));
        }

        public boolean isUnlocked(String achievementId) {
            return unlocked().contains(achievementId);
        }

        /** Hands the signed-in player's unlocked achievements to the handler, as the load answers. */
        private void reportLoaded() {
            if (handler == null || !scopes.contains(Scope.ACHIEVEMENTS)) {
                return;
            }
            Map<String, Boolean> loaded = new LinkedHashMap<>();
            for (String id : unlocked()) {
                loaded.put(id, true);
            }
            handler.sendMessage(handler.obtainMessage(WHAT_ACHIEVEMENTS_LOADED, loaded));
        }

        public void show() {
            showList("Achievements", new ArrayList<>(unlocked()));
        }
    }
}
