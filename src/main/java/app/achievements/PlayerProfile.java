package app.achievements;

import app.ads.ProgressManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;

import app.constants.AnalyticsEvent;

import app.debug.AppLog;

import app.game.GameSettings;
import app.game.Lang;

import app.scene.ProfileScreen;

import board.BoardSize;

import java.util.Map;

/**
 * The achievements that the player has accomplished
 */
public class PlayerProfile {

  /**
   * Created when the class loads, so getInstance never returns null.
   */
  public static PlayerProfile instance = new PlayerProfile();

  private Map<String, String> strings;
  private boolean awarded;
  /**
   * Starts at SPIRIT, but loadRankFromSettings can set it to null; the methods below treat null as
   * having no rank.
   */
  public Rank rank = Rank.SPIRIT;

  /**
   * Gets the instance for the player's achievements
   *
   * @return a non-null instance
   */
  public static PlayerProfile getInstance() {
    return instance;
  }

  /**
   * Unlock the conqueror rank if he is eligible to be one
   */
  private void unlockConquerorIfEligible() {
    // Wins are counted on the board returned by previous(false), yet compared with the largest
    // board's required wins. For example, 5 required wins need 5 wins on that board.
    int num_wins_on_largest_board = ProgressManager.getInstance()
        .getWinsOnBoard(BoardSize.largestBoard().previous(false));
    if (num_wins_on_largest_board >= BoardSize.largestBoard().getRequiredWins()) {
      AppLog.logDebugTagged("stats", "Achievement UNLOCKED = CONQUEROR");
      rank = Rank.CONQUEROR;
      ServiceManager.getInstance().serviceApi.unlockAchievement(
          PlayerProfile.getInstance().getString("achievementConqueror"));
      awarded = true;
      ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_CONQUEROR);
      GameSettings.getInstance().setUpdatedLastUnlockedBoard(BoardSize.largestBoard());
    }
  }

  /**
   * Unlock the grand master rank if he is eligible to be one
   */
  private void unlockGrandMasterIfEligible() {
    ProgressManager progress = ProgressManager.getInstance();
    int win_count = progress.getWinCount();

    // Counts total wins across all boards, not wins per board.
    final int win_count_to_grand_master = 100;
    if (win_count >= win_count_to_grand_master) {
      AppLog.logDebugTagged("stats", "Achievement UNLOCKED = GRAND MASTER");
      rank = Rank.GRAND_MASTER;
      ServiceManager.getInstance().serviceApi.unlockAchievement(
          PlayerProfile.getInstance().getString("achievementGrandMaster"));
      awarded = true;
      ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_GRAND_MASTER);
    }
  }

  /**
   * If the player had enough wins on every board type, the master rank
   * can be unlocked
   */
  private void unlockMasterIfEligible() {
    int minWinsOnEveryBoard = 10;
    // Cheap total check first; with 4 board types it needs 40 wins. The loop then requires at
    // least 10 wins in every stats entry and returns early, leaving the rank unchanged, if any
    // entry falls short.
    int totalMinimalWinsCount = minWinsOnEveryBoard * BoardSize.boardTypeCount();
    if (ProgressManager.getInstance().getTotalBoardWins() >= totalMinimalWinsCount) {
      for (final GameStats ps : ProgressManager.getInstance().boardStats.values()) {
        if (ps.wins < minWinsOnEveryBoard) {
          return;
        }
      }
      AppLog.logDebugTagged("stats", "Achievement UNLOCKED = MASTER");
      rank = Rank.MASTER;
      ServiceManager.getInstance().serviceApi.unlockAchievement(
          PlayerProfile.getInstance().getString("achievementMaster"));
      awarded = true;
      ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_MASTER);
    }
  }

  /**
   * Unlock the strategian rank if he is eligible to be one
   */
  private void unlockStrategianIfEligible() {
    int numberOfDistinctBoardSizesWithWinsAtLeast5 = ProgressManager.getInstance().countWinningBoards();
    // Unlocks once countWinningBoards reports every playable board.
    int minNumberOfDistinctBoardSizes = BoardSize.boardTypeCount();
    if (numberOfDistinctBoardSizesWithWinsAtLeast5 >= minNumberOfDistinctBoardSizes) {
      AppLog.logDebugTagged("stats", "Achievement UNLOCKED = STRATEGIAN");
      rank = Rank.STRATEGIAN;
      ServiceManager.getInstance().serviceApi.unlockAchievement(
          PlayerProfile.getInstance().getString("achievementStrategian"));
      awarded = true;
      ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_STRATEGIAN);
    }
  }

  /**
   * Unlock the student rank if the player has enough wins on the default board
   */
  private void unlockStudentIfEligible() {
    // The threshold is the next board's required wins, while the wins are counted on the default
    // board. On success that next board becomes the last unlocked board.
    BoardSize nextBoard = BoardSize.defaultBoard().next(false);
    int numberOfWins = ProgressManager.getInstance().getWinsOnBoard(BoardSize.defaultBoard());
    if (numberOfWins >= nextBoard.getRequiredWins()) {
      AppLog.logDebugTagged("stats", "Achievement UNLOCKED = STUDENT");
      rank = Rank.STUDENT;
      ServiceManager.getInstance().serviceApi.unlockAchievement(
          PlayerProfile.getInstance().getString("achievementStudent"));
      awarded = true;
      ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_STUDENT);
      GameSettings.getInstance().setUpdatedLastUnlockedBoard(nextBoard);
    }
  }

  /**
   * Defines a {@link Rank} if the value is null
   */
  public void defineRankIfNull() {
    AppLog.logDebugTagged("stats", "Achievement defineRankIfNull");
    if (rank == null) {
      rank = Rank.SPIRIT;
    }
  }

  public String getString(final String stringKey) {
    // Yields an empty string before setStrings has been called, and whatever the map returns for a
    // missing key, so achievement ids may be empty.
    return strings != null ? strings.get(stringKey) : "";
  }

  /**
   * Gets the board size that is available to the user based on his rank
   *
   * @return the board size
   */
  public BoardSize getRankBoard() {
    if (rank != null) {
      // conqueror and above ranks are allowed to play the largest board
      if (rank.ordinal() >= Rank.CONQUEROR.ordinal()) {
        return BoardSize.largestBoard();

        // student rank gets the board after the default one
      } else if (rank == Rank.STUDENT) {
        return BoardSize.defaultBoard().next(false);

        // spirit rank
      } else {
        return BoardSize.defaultBoard();
      }

      // rank not available
    } else {
      return BoardSize.defaultBoard();
    }
  }

  public boolean isAwarded() {
    return awarded;
  }

  /**
   * True while a rank was awarded and its congratulations have not been shown yet.
   */
  public boolean shouldShowCongrats() {
    return awarded;
  }

  /**
   * Forgets the rank and a pending award, as when the player is not signed in: with no rank,
   * unlockAchievementsIfAvailable unlocks nothing until a rank is set again.
   */
  public void clear() {
    rank = null;
    awarded = false;
  }

  /**
   * The leaderboard that every submitted score also goes to.
   */
  public String getId() {
    return LeaderboardManager.Companion.getInstance().getGlobalBoardId();
  }

  /**
   * Try to load an {@link Rank} from the settings screen.
   *
   * @param settingsRank a valid {@link Rank} in a string format
   */
  public void loadRankFromSettings(final String settingsRank) {
    if (settingsRank != null && !settingsRank.isEmpty()) {
      // valueOf needs an exact constant name and throws IllegalArgumentException for anything
      // else.
      rank = Rank.valueOf(settingsRank);
    } else {
      // A null rank stops unlockAchievementsIfAvailable until a rank is set again.
      rank = null;
    }
    AppLog.logDebugTagged("stats", "Achievement loadRankFromSettings, settingsRank = " + settingsRank);
  }

  /**
   * Sets the rank to the highest-ordinal rank whose server flag is true. Ids that match no rank
   * count as SPIRIT, so they never raise it. A null or empty map resets the rank to SPIRIT. In
   * every case the last unlocked board is then recomputed.
   */
  public void onLoadCurrentServerRank(final Map<String, Boolean> serverRanks) {

    AppLog.logDebugTagged("stats", "Achievement onLoadCurrentServerRank, currentRank = " + rank);
    if (serverRanks != null && serverRanks.size() > 0) {

      Rank tempRank = Rank.SPIRIT;

      // check each user rank to be set with the highest one completed by the user
      for (final Map.Entry<String, Boolean> serverRank : serverRanks.entrySet()) {
        if (serverRank.getValue()) {
          Rank daRank = Rank.fromServerId(serverRank.getKey());
          if (daRank.ordinal() > tempRank.ordinal()) {
            tempRank = daRank;
          }
        }
      }

      // set the highest rank to the current device
      rank = tempRank;
      AppLog.logDebugTagged("stats", "Achievement onLoadCurrentServerRank DEFINED currentRank = " + tempRank);

      // The profile screen is refreshed only once the scene manager is initialized.
      if (SceneManager.Companion.isInitialized()) {
        // refresh the profile screen so the UI shows the new rank
        ProfileScreen profileScene = SceneManager.getInstance().getProfileScene();
        if (profileScene != null) {
          profileScene.refresh();
        }
      }
    } else {
      rank = Rank.SPIRIT;
    }

    GameSettings.getInstance().defineLastUnlockedBoard();
  }

  public void setStrings(final Map<String, String> loadedStrings) {
    strings = loadedStrings;
  }

  public void setAchievements(final Map<String, String> achievementIds) {
    setStrings(achievementIds);
  }

  public void setAwarded(final boolean value) {
    this.awarded = value;
  }

  /**
   * Unlocks the following achievements if the player is eligible to it:
   * - The {@link Rank#STUDENT}
   * - The {@link Rank#CONQUEROR}
   * - The {@link Rank#STRATEGIAN}
   * - The {@link Rank#MASTER}
   * - The {@link Rank#GRAND_MASTER}
   */
  public void unlockAchievementsIfAvailable() {

    AppLog.logDebugTagged("stats", "Achievement unlockAchievementsIfAvailable");
    if (rank == null) {
      return;
    }

    // Each rank checks only the one after it, so climbing several ranks takes several calls.
    // GRAND_MASTER has no case and does nothing.
    switch (rank) {
      // spirit can unlock only the student rank
      case SPIRIT: {
        unlockStudentIfEligible();
        break;
      }

      // student can unlock only the conqueror rank
      case STUDENT: {
        unlockConquerorIfEligible();
        break;
      }

      // conqueror can unlock only the strategian rank
      case CONQUEROR: {
        unlockStrategianIfEligible();
        break;
      }

      // strategian can unlock only the master rank
      case STRATEGIAN: {
        unlockMasterIfEligible();
        break;
      }

      // master can unlock only the grand master rank
      case MASTER: {
        unlockGrandMasterIfEligible();
        break;
      }
    }
  }

  /**
   * To be called whenever the player unlocks the conqueror rank
   */
  public void awardConqueror() {
    // The current rank is not checked, so a higher rank is lowered to CONQUEROR.
    rank = Rank.CONQUEROR;
    ServiceManager.getInstance().serviceApi.unlockAchievement(
        PlayerProfile.getInstance().getString("achievementConqueror"));
    awarded = true;
    ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_CONQUEROR);
  }

  /**
   * Awards the beginner ranks (student and conqueror) unless the player already has
   * the conqueror rank or above
   */
  public void awardBeginnerRank() {
    // Runs only for a null rank or one below CONQUEROR. The student achievement is also unlocked
    // when the rank is null or SPIRIT.
    if (rank == null || rank.ordinal() < Rank.CONQUEROR.ordinal()) {
      if (rank == null || rank == Rank.SPIRIT) {
        ServiceManager.getInstance().serviceApi.unlockAchievement(
            PlayerProfile.getInstance().getString("achievementStudent"));
      }
      awardConqueror();
    }
  }

  /**
   * Awards the student rank to a spirit whose next board was unlocked another way.
   */
  public void consumeSpiritAchievement() {
    awardStudent();
  }

  /**
   * Awards the conqueror rank to a student whose largest board was unlocked another way.
   */
  public void consumeStudentAchievement() {
    awardConqueror();
  }

  /**
   * To be called whenever the player unlocks the student rank
   */
  public void awardStudent() {
    // Unlike unlockStudentIfEligible, this does not update the last unlocked board.
    rank = Rank.STUDENT;
    ServiceManager.getInstance().serviceApi.unlockAchievement(
        PlayerProfile.getInstance().getString("achievementStudent"));
    awarded = true;
    ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AWARD_STUDENT);
  }

  /**
   * Declaration order matters: ordinal comparisons in this class decide board access and the
   * highest server rank.
   */
  public enum Rank {
    SPIRIT(""),
    STUDENT("CgkIwuHj5J0IEAIQCw"),
    CONQUEROR("CgkIwuHj5J0IEAIQDA"),
    STRATEGIAN("CgkIwuHj5J0IEAIQDQ"),
    MASTER("CgkIwuHj5J0IEAIQDg"),
    GRAND_MASTER("CgkIwuHj5J0IEAIQDw");

    private String serverId;

    Rank(final String serverId) {
      this.serverId = serverId;
    }

    public static Rank fromServerId(final String serverId) {
      for (Rank rank : Rank.values()) {
        if (rank.getId().equals(serverId)) {
          return rank;
        }
      }
      // Unmatched ids fall back to SPIRIT rather than null.
      return SPIRIT;
    }

    public Rank next() {
      int nextIndex = ordinal() + 1;
      Rank[] values = Rank.values();
      // Wraps around, so GRAND_MASTER.next() is SPIRIT and getTodoText returns an empty string for
      // the top rank.
      if (nextIndex > values.length - 1) {
        nextIndex = 0;
      }
      return values[nextIndex];
    }

    public Rank nextRank() {
      return next();
    }

    public Rank getNextRank() {
      return next();
    }

    public String getNextTranslatedTodo() {
      return getTodoText();
    }

    public String getTranslatedName() {
      return getName();
    }

    public String getTodoText() {
      final Rank nextRank = next();
      switch (nextRank) {
        case STUDENT:
          return Lang.getString("rank_todo_student");

        case CONQUEROR:
          return Lang.getString("rank_todo_conqueror");

        case STRATEGIAN:
          return Lang.getString("rank_todo_strategian");

        case MASTER:
          return Lang.getString("rank_todo_master");

        case GRAND_MASTER:
          return Lang.getString("rank_todo_grand_master");

        case SPIRIT:
        default:
          return "";
      }
    }

    public String getName() {
      switch (this) {
        case STUDENT:
          return Lang.getString("rank_student");

        case CONQUEROR:
          return Lang.getString("rank_conqueror");

        case STRATEGIAN:
          return Lang.getString("rank_strategian");

        case MASTER:
          return Lang.getString("rank_master");

        case GRAND_MASTER:
          return Lang.getString("rank_grand_master");

        case SPIRIT:
        default:
          return Lang.getString("rank_spirit");
      }
    }

    public String getId() {
      return serverId;
    }

    public boolean isMaxRank() {
      // True only for the last declared constant.
      return this.ordinal() == Rank.values().length - 1;
    }
  }
}
