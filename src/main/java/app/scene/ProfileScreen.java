/*
 * Builds and runs a libGDX scene2d profile screen. It shows a rank panel (rank name, leaderboard
 * position, age, gender), a rank dial with an avatar, a header with welcome text plus edit and
 * back icons, and a share icon. It also shows a stats panel whose top button steps through board
 * and difficulty pairs, buttons that open online leaderboards, and a dialog for editing username,
 * age and gender. show() builds these in a fixed order because each later piece takes its position
 * from an earlier one. The board and difficulty fields are the shared selection that the stats,
 * the selector label and the current-board leaderboard button all read. The leaderboard position
 * arrives through a callback and is posted back to the render thread, and every solid-colour
 * texture made here is kept in one list so dispose() can free it.
 */
package app.scene;

import app.ads.DialogController;
import app.ads.ProgressManager;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;
import app.ai.BoardUtilsKt;
import app.checker.BoardLayout;
import app.checker.FontScaleRatios;
import app.constants.AnalyticsEvent;
import app.debug.AppLog;
import app.debug.UsernameValidator;
import app.game.Difficulty;
import app.game.GameSettings;
import app.game.Lang;
import board.BoardSize;
import com.veldenix.shared.corebridge.Gender;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.achievements.LeaderboardManager;
import app.achievements.GameStats;
import app.achievements.PlayerProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The game and stage used throughout come from BaseScene. The constructor only sets the selection
 * and the column width. Every widget field stays null until show() runs, so refresh(),
 * showEditName() and the click handlers all assume show() has already been called.
 */
public class ProfileScreen extends BaseScene {

    /**
     * These labels are rewritten after they are built. welcomeLabel changes on save and in
     * loadUsername. positionLabel is set by the position callback and read by buildShareText. The
     * wins, ties, losses and games-played labels are set by updateStats.
     */
    private Label welcomeLabel, positionLabel, rankLabel, winsLabel, tiesLabel, losesLabel, gamesPlayedLabel;

    private Skin skin;
    private Label ageLabel;
    /**
     * Holds a single gender actor at a time. addGenderIcon puts in either unknownGenderLabel or
     * genderImage, and updateGenderIcon removes whichever is present before it adds a new image.
     */
    private Stack genderStack;
    /**
     * Set only while the gender is UNKNOWN. updateGenderIcon clears it so later calls take the
     * genderImage branch.
     */
    private Label unknownGenderLabel;
    private Image genderImage;
    private TextButton globalStatsButton;
    private Table rankTable;
    private Table statsTable;
    private Image rankDialImage;
    private Image avatarImage;
    private  Image editNameIcon;
    private TextField usernameField;
    private Dialog settingsDialog;
    /**
     * Together with difficulty, this is the current stats selection. BOARD_ALL paired with NONE
     * means the global totals, and switchBoard and cycleDifficulty move this pair through the
     * boards.
     */
    private BoardSize board;
    private Difficulty difficulty;
    /**
     * Width of each of the two columns in the rank panel. buildStatsLayer declares its own local
     * columnWidth of a third of the panel width, which hides this field inside that method.
     */
    final int columnWidth;
    /**
     * The left inset that centres a panelWidth-wide element within referenceWidth. The cast
     * applies to the difference, so the halving is integer division: 481 - 440 = 41, and 41 / 2 =
     * 20. The initializer runs during construction, so BoardLayout must already be set up then.
     */
    private final int sideMargin = (int) (BoardLayout.referenceWidth - BoardLayout.getInstance().panelWidth) / 2;
    // The solid background textures, released with the scene
    private final List<Texture> textures = new ArrayList<>();

    public ProfileScreen() {
        super(SceneManager.SceneType.PROFILE);
        // For example, a panelWidth of 440 and a markerSize of 20 give 220 - 40 = 180.
        this.columnWidth = (BoardLayout.getInstance().panelWidth / 2) - (BoardLayout.markerSize * 2);
        board = BoardSize.BOARD_ALL;
        difficulty = Difficulty.NONE;
    }



    /**
     * Makes one of the two 17x21 arrows on the selector button. It is vertically centred: a button
     * height of 50 gives (50 - 21) / 2 = 14.5. The button must already have its final size, which
     * addGlobalStatsButton sets before it calls this.
     */
    private Image createArrow(boolean left) {
        float verticalCenter = (globalStatsButton.getHeight() - 21f) / 2f;
        Image arrow = new Image(ResourcesManager.getInstance().profileArrow);
        arrow.setSize(17f, 21f);

        if (left) {
            arrow.setPosition(12f, verticalCenter);
        } else {
            // The origin is placed at the centre so the 180-degree turn mirrors the arrow in
            // place. Its bounds therefore stay where they were, and the x of width - arrowWidth -
            // 12 still puts it 12 units from the right edge.
            arrow.setOrigin(arrow.getWidth() / 2f, arrow.getHeight() / 2f);
            arrow.setRotation(180f);
            arrow.setPosition(
                globalStatsButton.getWidth() - arrow.getWidth() - 12f,
                verticalCenter
            );
        }

        return arrow;
    }

    /**
     * Builds the share message from the rank name, the game title, the leaderboard position once
     * it has loaded, and the all-board totals of wins and games. A null rank falls back to SPIRIT,
     * the same fallback buildRankLayer uses.
     */
    private String buildShareText() {
        PlayerProfile.Rank rank = PlayerProfile.getInstance().rank != null
            ? PlayerProfile.getInstance().rank
            : PlayerProfile.Rank.SPIRIT;

        StringBuilder sb = new StringBuilder();

        sb.append(
            Lang.combine(
                Lang.getString("share_rank"),
                " - ",
                rank.getName()
            )
        );
        sb.append(
            Lang.combine(
                " ",
                Lang.getString("in"),
                " 4 in a Row. "
            )
        );

        // positionLabel starts as the loading string in buildRankLayer and keeps it until the
        // fetchPosition callback replaces it. So the position sentence is left out of any share
        // made before the callback has run.
        if (!this.positionLabel.getText().contains(Lang.getString("loading"))) {
            sb.append(
                Lang.combine(
                    Lang.getString("top_position")
                        + " - "
                        + this.positionLabel.getText()
                        + ". "
                )
            );
        }
        // The totals always use getTotalWins and the BOARD_ALL/NONE game count, whatever board the
        // stats selector is showing.
        sb.append(
                Lang.combine(
                    Lang.getString("my_total"),
                    " "
                )
            ).append(
                Lang.combine(
                    Lang.getString("stats_wins"), " ",
                    String.valueOf(ProgressManager.getInstance().getTotalWins()),
                    " "
                )
            ).append(
                Lang.combine(
                    Lang.getString("in"),
                    " ",
                    String.valueOf(ProgressManager.getInstance().getGamesCount(BoardSize.BOARD_ALL, Difficulty.NONE))
                )
            ).append(
                Lang.combine(" ",
                    Lang.getString("stats_played_games"),
                    "."
                )
            );

        return sb.toString();
    }

    /**
     * Places the leaderboard buttons under statsTable, which must already be built and laid out.
     * The first row holds TOP PLAYERS and a square current-board button that together span
     * panelWidth. The second row holds MY RANKS at full width. MY RANKS is first placed on the
     * first row and moved down once TOP PLAYERS exists.
     */
    private void addNavigationButtons() {
        // --- Custom Bitmap Font Label Style ---
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = game.getFont();

        // =====================
        // Background texture (menu buttons)
        // =====================
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // A 1x1 pixmap in the button colour becomes a texture that the TextureRegionDrawable
        // stretches to any button size.
        pixmap.setColor(Color.valueOf(game.buttonFill));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture td = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        // The texture is registered in textures so dispose() frees it. Only the pixmap is released
        // here.
        textures.add(td);
        TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(td));
        pixmap.dispose();

        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = bg;
        btnStyle.font = game.getFont();

        // =====================
        // MY RANKS button
        // =====================
        TextButton myRanksButton = new TextButton(Lang.getString("my_ranks"), btnStyle);
        // The height is sliderWidth, which all three navigation buttons share so the rows line up.
        myRanksButton.setSize(
            BoardLayout.getInstance().panelWidth,
            BoardLayout.getInstance().sliderWidth
        );
        myRanksButton.getLabel().setColor(Color.valueOf(game.buttonTextColor));
        myRanksButton.getLabel().setFontScale(FontScaleRatios.menuRatio);
        myRanksButton.setOrigin(myRanksButton.getWidth() / 2f, myRanksButton.getHeight() / 2f);
        myRanksButton.setX(sideMargin);
        myRanksButton.setY(
            statsTable.getY()
                - BoardLayout.getInstance().iconPadding *2
                - myRanksButton.getHeight()
        );
        // A Group draws scale only when transform is on. Without this, and without the centred
        // origin above, the press pulse would either not show or grow from a corner.
        myRanksButton.setTransform(true);

        // Acting in touchDown makes the button react on press, not release. Returning true keeps
        // the rest of the touch with this listener.
        myRanksButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(
                InputEvent event,
                float x,
                float y,
                int pointer,
                int button
            ) {
                AppLog.logDebug("MY_RANKS clicked");
                SoundManager.getInstance().playClickSound();

                // A quick pulse: up to 110% in 0.05 s, then back to 100% in another 0.05 s.
                myRanksButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );

                // When online features are not supported, a toast is shown in place of the
                // leaderboard. The same check guards the other two leaderboard buttons.
                if (!GameSettings.getInstance().isOnlineSupported()) {
                    showOnlineErrorMessage();
                } else {
                    ServiceManager
                        .getInstance()
                        .serviceApi
                        .openMyRanks();
                }
                return true;
            }
        });

        stage.addActor(myRanksButton);

        // =====================
        // TOP PLAYERS button
        // =====================
        float topPlayersWidth =
            BoardLayout.panelWidth
                - BoardLayout.sliderHeight - BoardLayout.iconPadding;

        TextButton topPlayersButton = new TextButton(Lang.getString("top_players"), btnStyle);
        topPlayersButton.setSize(
            topPlayersWidth,
            BoardLayout.getInstance().sliderWidth
        );
        topPlayersButton.getLabel().setColor(Color.valueOf(game.buttonTextColor));
        topPlayersButton.getLabel().setFontScale(FontScaleRatios.menuRatio);
        topPlayersButton.setOrigin(topPlayersButton.getWidth() / 2f, topPlayersButton.getHeight() / 2f);
        topPlayersButton.setX(myRanksButton.getX());
        topPlayersButton.setY(
            statsTable.getY()
                - BoardLayout.getInstance().iconPadding * 2
                - myRanksButton.getHeight()
        );
        topPlayersButton.setTransform(true);

        topPlayersButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("TOP_PLAYERS clicked");
                SoundManager.getInstance().playClickSound();

                topPlayersButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );

                if (!GameSettings.getInstance().isOnlineSupported()) {
                    showOnlineErrorMessage();
                } else {
                    // Opens the board id returned by getBoardId(). The square button next to it
                    // opens the leaderboard for the board and difficulty picked on this screen.
                    ServiceManager.getInstance().serviceApi.openTopPlayers(
                        LeaderboardManager.Companion.getInstance().getBoardId()
                    );
                }
                return true;
            }
        });

        stage.addActor(topPlayersButton);

        // Moves MY RANKS down one row: iconPadding below TOP PLAYERS.
        myRanksButton.setY(
            topPlayersButton.getY()
                - BoardLayout.getInstance().iconPadding
                - topPlayersButton.getHeight()
        );

        // =====================
        // TOP PLAYERS (CURRENT BOARD) button
        // =====================
        ImageButton.ImageButtonStyle boardTopPlayersStyle = new ImageButton.ImageButtonStyle();

// background states (no visual change)
        boardTopPlayersStyle.imageUp = bg;
        // The same drawable is used for every state, so pressing gives no visual change. This
        // listener also plays no sound and runs no pulse.
        boardTopPlayersStyle.up = bg;
        boardTopPlayersStyle.imageDown = bg;
        boardTopPlayersStyle.down = bg;

        Image boardTopPlayersImage = new Image(
            new TextureRegionDrawable(ResourcesManager.profileStats)
        );
        // The icon is 80% of sliderWidth on each side and is centred inside the sliderHeight x
        // sliderWidth button. For example, 60 x 50 gives a 40-unit icon at (10, 5).
        boardTopPlayersImage.setSize(
            BoardLayout.sliderWidth * 0.8f,
            BoardLayout.sliderWidth * 0.8f
        );
        boardTopPlayersImage.setX(
            (BoardLayout.sliderHeight
                - boardTopPlayersImage.getWidth()) / 2f
        );

        boardTopPlayersImage.setY(
            (BoardLayout.getInstance().sliderWidth
                - boardTopPlayersImage.getHeight()) / 2f
        );


// image button container
        ImageButton boardTopPlayersButton = new ImageButton(boardTopPlayersStyle);
        boardTopPlayersButton.setSize(BoardLayout.sliderHeight, BoardLayout.getInstance().sliderWidth);
        boardTopPlayersButton.setOrigin(Align.center);
        boardTopPlayersButton.setTransform(true);
        boardTopPlayersButton.setX(topPlayersButton.getX() + topPlayersButton.getWidth() + BoardLayout.iconPadding);
        boardTopPlayersButton.setY(topPlayersButton.getY());

        // Added as a plain child with hand-set coordinates relative to the button, not through the
        // button's own image slot.
        boardTopPlayersButton.addActor(boardTopPlayersImage);

        boardTopPlayersButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                AppLog.logDebug("TOP_PLAYERS CURR BOARD clicked");

                if (!GameSettings.getInstance().isOnlineSupported()) {
                    showOnlineErrorMessage();
                    return true;
                }

                // Reads the current board and difficulty fields when tapped, so it always matches
                // the pair the stats selector shows.
                String chosenBoardDiffId =
                    LeaderboardManager.Companion.getInstance()
                        .getLeaderboardId(ProfileScreen.this.board, ProfileScreen.this.difficulty);

                // The extra detail is built only when AppLog is enabled.
                if (AppLog.enabled) {
                    BoardSize showBoard = ProfileScreen.this.board;
                    Difficulty showDiff = ProfileScreen.this.difficulty;

                    AppLog.logDebug("Profile OP_PLAYERS CURR BOARD clicked showBoard=" + showBoard
                        + ", showDiff=" + showDiff
                        + ", chosenBoardDiffId=" + chosenBoardDiffId);
                }

                ServiceManager.getInstance().serviceApi.openTopPlayers(chosenBoardDiffId);
                return true;
            }
        });


        stage.addActor(boardTopPlayersButton);
    }

    /**
     * Builds the edit dialog once. showEditName reuses it for every opening. Saving needs
     * welcomeLabel, ageLabel and genderStack, which show() builds earlier. A valid username stores
     * age, username and gender, refreshes the header and rank labels, sends the username on a new
     * thread, syncs the profile and closes the dialog. An invalid one puts an error in the title
     * and leaves the dialog open.
     */
    private void buildSettingsDialog() {
        skin = ResourcesManager.getInstance().getSkin();

        // --- Dialog style ---
        settingsDialog = new Dialog(Lang.getString("profile_update"), skin, "dialog");
        Window.WindowStyle dialogStyle = settingsDialog.getStyle();
        // The style object comes from the skin, so this title font also applies to other dialogs
        // built from the same skin style.
        dialogStyle.titleFont = ResourcesManager.getInstance().bmpFontMain;

        Label.LabelStyle titleStyle = settingsDialog.getTitleLabel().getStyle();
        titleStyle.font = ResourcesManager.getInstance().bmpFontMain;
        settingsDialog.setWidth(360);
        settingsDialog.setHeight(360);
        // Table preferred size is never smaller than its background's minimum size. This keeps the
        // pack() done by show() from shrinking the dialog below 360 x 360.
        settingsDialog.getBackground().setMinWidth(360);
        settingsDialog.getBackground().setMinHeight(360);


        settingsDialog.getContentTable().align(Align.top);

        // Back button closes dialog
        settingsDialog.key(Input.Keys.BACK, true);
        settingsDialog.getTitleLabel().setFontScale(FontScaleRatios.navRatio);
        settingsDialog.getTitleLabel().setAlignment(Align.center);
        Color titleColor = Color.valueOf(game.dialogTitleColor);
        // The alpha is forced to 1 so the title draws opaque, whatever alpha the colour string
        // holds.
        titleColor.a = 1f;
        settingsDialog.getTitleLabel().setColor(titleColor);

        AppLog.logDebug("Profile: dialog settings title font = " + settingsDialog.getTitleLabel().getStyle().font);
        // --- Content table ---
        Table table = new Table();
        table.setSize(360, 360);
        table.setOrigin(Align.center);
        table.align(Align.center);
        // Username label + input
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = game.getFont();
        Label usernameLabel = new Label(Lang.combine(Lang.getString("username"), ":"), labelStyle);
        usernameLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        usernameLabel.setOrigin(Align.center);
        usernameLabel.setColor(Color.valueOf(game.labelColor));
        usernameLabel.setAlignment(Align.center);
        // Starts with the stored username. showEditName sets it again on each opening, so text
        // left over from a cancelled edit is discarded.
        usernameField = new TextField(GameSettings.getInstance().getUsername(), skin);
        usernameField.setWidth(360);
        usernameField.getStyle().font = game.getFont();
        // The scale is set on the font's own data, not on the field. Any widget drawing with that
        // same font object sees it too.
        usernameField.getStyle().font.getData().setScale(FontScaleRatios.navLabelRatio);

        // Limits typing to 12 characters. UsernameValidator still decides on save whether the text
        // is accepted.
        usernameField.setMaxLength(12);
        usernameField.setColor(Color.WHITE);

        Label ageTableLabel = new Label(Lang.getString("profile_age"), labelStyle);
        ageTableLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        ageTableLabel.setOrigin(Align.center);
        ageTableLabel.setColor(Color.valueOf(game.labelColor));
        ageTableLabel.setAlignment(Align.center);

        SelectBox<Integer> ageBox = new SelectBox<>(skin, "default");
        ageBox.setAlignment(Align.center);
        ageBox.getStyle().font = game.getDigitsFont();
        ageBox.getStyle().font.getData().setScale(FontScaleRatios.tertiaryRatio);

        // The ages offered run from minAge up to 99. For example, with minAge = 6 there are
        // 94 entries, 6..99. If the stored age is outside this range, the selection may not match
        // any entry.
        int ageCount = 100 - GameSettings.getInstance().minAge;
        Integer[] ages = new Integer[ageCount];
        for (int i = 0; i < ageCount; i++) ages[i] = GameSettings.getInstance().minAge + i;
        ageBox.setItems(ages);
        ageBox.pack();

        ageBox.setSelected(GameSettings.getInstance().getAge());

        Label genderLabel = new Label(Lang.combine((Lang.getString("gender")), ":"), labelStyle);
        genderLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        genderLabel.setOrigin(Align.center);
        genderLabel.setColor(Color.valueOf(game.labelColor));
        genderLabel.setAlignment(Align.center);
        // By default a libGDX ButtonGroup keeps at least one button checked, so adding the boxes
        // checks the male one. The UNKNOWN case below calls uncheckAll so no gender shows as
        // chosen. MaxCheckCount 1 with uncheckLast makes a new check clear the other box.
        ButtonGroup<CheckBox> genderButtonGroup = new ButtonGroup<>();
        CheckBox maleCkBox = new CheckBox("", skin);
        // An actor's toString returns its name, so this localized word is what the save log prints
        // for the checked box.
        maleCkBox.setName(Lang.getString("male"));
        Image maleImage = new Image(ResourcesManager.getInstance().getProfileMale());
        maleImage.setSize(BoardLayout.trimWidth * 0.8f, BoardLayout.cornerSize * 0.8f);
        maleImage.setOrigin(Align.center);
        maleImage.setAlign(Align.center);
        maleImage.invalidate(); // ensure layout recalculates
        CheckBox femaleCkBox = new CheckBox("", skin);
        femaleCkBox.setName(Lang.getString("female"));
        Image femaleImage = new Image(ResourcesManager.getInstance().getProfileFemale());
        femaleImage.setSize(BoardLayout.trimWidth*0.8f, BoardLayout.cornerSize * 0.8f);
        femaleImage.setOrigin(Align.center);
        femaleImage.setAlign(Align.center);
        femaleImage.invalidate();

        genderButtonGroup.add(maleCkBox, femaleCkBox);
        genderButtonGroup.setMaxCheckCount(1);
        genderButtonGroup.setUncheckLast(true);

        Table genderTable = new Table();

        genderTable.setWidth(180);
        genderTable.setHeight(BoardLayout.cornerSize*0.8f);
        genderTable.align(Align.center);
        // The right-to-left order mirrors the left-to-right one: female first and each image
        // before its box.
        if (Lang.isCurrentRtl()) {
            genderTable.add(femaleImage).width(BoardLayout.trimWidth * 0.8f).height(BoardLayout.cornerSize * 0.8f);
            genderTable.add(femaleCkBox);
            genderTable.add(maleImage).width(BoardLayout.trimWidth * 0.8f).height(BoardLayout.cornerSize * 0.8f);
            genderTable.add(maleCkBox);
        } else {
            genderTable.add(maleCkBox);
            genderTable.add(maleImage).width(BoardLayout.trimWidth * 0.8f).height(BoardLayout.cornerSize * 0.8f);
            genderTable.add(femaleCkBox);
            genderTable.add(femaleImage).width(BoardLayout.trimWidth * 0.8f).height(BoardLayout.cornerSize * 0.8f);
        }
        genderTable.pack();

        // Pre-checks the box for the stored gender. Any other value keeps the male box that the
        // group checked on add.
        switch (GameSettings.getInstance().getGender()) {
            case MALE:
                maleCkBox.setChecked(true);
                break;
            case FEMALE:
                femaleCkBox.setChecked(true);
                break;
            case UNKNOWN:
                genderButtonGroup.uncheckAll();
                break;
            default:
                break;
        }

        TextButton saveButton = new TextButton(Lang.getString("save"), skin, "default");
        saveButton.setSize(360, 50);
        saveButton.setOrigin(Align.center);
        saveButton.getLabel().setAlignment(Align.center);
        saveButton.getLabel().setFontScale(FontScaleRatios.toastRatio);

        ClickListener saveButtonListener = new ClickListener() {

            // Runs on its own thread and reads usernameField's text when that thread runs, not at
            // the moment of the press.
            private void saveUsername() {
                ServiceManager.getInstance().serviceApi.updateUsername(usernameField.getText());
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                saveButton.addAction(Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                    Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));

                // A validator that throws IllegalArgumentException counts as a failed check, and
                // the dialog shows the error title.
                boolean usernameValidated = false;
                try {
                    usernameValidated = UsernameValidator.validate(usernameField.getText());
                } catch (IllegalArgumentException ignored) {

                }
                if (usernameValidated) {
                    GameSettings.getInstance().setAge(ageBox.getSelected());
                    GameSettings.getInstance().setUsernameFlag(usernameField.getText());

                    // Null when no box is checked, which is only possible after the UNKNOWN
                    // pre-selection. In that case the stored gender is left as it was.
                    CheckBox selectedCkBox = genderButtonGroup.getChecked();
                    if (selectedCkBox != null) {
                        Gender selectedGender;
                        // The group holds only the two boxes. A checked box whose hash code
                        // matches the male box means MALE, and any other means FEMALE.
                        if (selectedCkBox.hashCode() == maleCkBox.hashCode()) {
                            selectedGender = Gender.MALE;
                        } else {
                            selectedGender = Gender.FEMALE;
                        }
                        // The stack is rebuilt only when the gender really changed.
                        if (selectedGender != GameSettings.getInstance().getGender()) {
                            GameSettings.getInstance().setGender(selectedGender);
                            updateGenderIcon();
                        }
                    }
                    // The header shows the normalized name, while setUsernameFlag above stored the
                    // raw field text. In right-to-left languages the name comes before the welcome
                    // word.
                    String normalizedUsername = UsernameValidator.normalize(usernameField.getText());
                    String usernameWithPrefix = Lang.isCurrentRtl() ?
                        normalizedUsername + Lang.combine(Lang.getString("welcome"), " ") :
                        Lang.combine(Lang.getString("welcome"), " ", normalizedUsername);
                    welcomeLabel.setText(usernameWithPrefix);
                    // The same age text format buildRankLayer uses, so the panel reads the same
                    // after a save.
                    String ageWithPrefix = Lang.isCurrentRtl() ?
                        GameSettings.getInstance().getAge() + "  " + Lang.getString("profile_age") :
                        Lang.combine(Lang.getString("profile_age"), "  ", String.valueOf(GameSettings.getInstance().getAge()));
                    ageLabel.setText(ageWithPrefix);

                    // The touch handler does not wait for updateUsername.
                    new Thread(this::saveUsername).start();

                    AppLog.logDebug("closing settings dialog: gender = " + GameSettings.getInstance().getGender() +
                        ", selectedCkBox = " + selectedCkBox);

                    // Runs on the touch thread right after the username thread starts, so
                    // syncProfile and updateUsername have no fixed order.
                    ServiceManager.getInstance().serviceApi.syncProfile();

                    settingsDialog.hide();
                } else {
                    // showEditName resets the title text and colour, so this error lasts only
                    // until the dialog is opened again.
                    settingsDialog.getTitleLabel().setText(Lang.getString("error_wrong_username_input"));
                    settingsDialog.getTitleLabel().setColor(Color.valueOf(game.errorColor));
                }
                return true;
            }
        };
        saveButton.addListener(saveButtonListener);

        // Layout table
        if (Lang.isCurrentRtl()) {
            usernameField.setOrigin(Align.right);
            usernameField.setAlignment(Align.right);
            table.add(usernameField).right().width(360).height(usernameLabel.getHeight()).pad(12).colspan(2).row();
            table.add(genderLabel).colspan(1).center().width(180).pad(12);
            table.add(ageTableLabel).colspan(1).center().width(180).pad(12).row();

            table.add(genderTable).colspan(1).center().height(BoardLayout.cornerSize*0.8f).maxHeight(BoardLayout.cornerSize*0.8f).maxWidth(180).padLeft(12).padRight(12).padTop(24);
            table.add(ageBox).colspan(1).center().height(BoardLayout.cornerSize*0.8f).maxHeight(BoardLayout.cornerSize*0.8f).width(180).padTop(24).row();

        } else {
            usernameField.setAlignment(Align.left);
            table.add(usernameField).left().width(360).height(usernameLabel.getHeight()).pad(12).colspan(2).row();
            table.add(ageTableLabel).colspan(1).center().width(180).pad(12);
            table.add(genderLabel).colspan(1).center().width(180).pad(12).row();  // next row
            table.add(ageBox).colspan(1).center().height(BoardLayout.cornerSize*0.8f).maxHeight(BoardLayout.cornerSize*0.8f).width(180).padTop(24);
            table.add(genderTable).colspan(1).center().height(BoardLayout.cornerSize*0.8f).maxHeight(BoardLayout.cornerSize*0.8f).maxWidth(180).padLeft(12).padRight(12).padTop(24).row();
        }

        // Add to dialog
        settingsDialog.getTitleLabel().setText(Lang.getString("profile_update"));
        // The button row is as wide as the dialog (360). The title wraps so a longer error message
        // stays inside it.
        settingsDialog.getContentTable().padTop(24).padBottom(24).add(table).fill();
        settingsDialog.getButtonTable().add(saveButton).width(settingsDialog.getWidth()).height(50);
        settingsDialog.getTitleLabel().setWrap(true);
    }

    /**
     * The share icon copies the edit icon's size and x, and sits arrowSize below it, so
     * buildHeader must run first. A tap logs the share event, then passes buildShareText's message
     * to the platform share.
     */
    private void addShareButton() {
        Image shareImage = new Image(ResourcesManager.getInstance().profileIcShare);
        shareImage.setSize(editNameIcon.getWidth(), editNameIcon.getHeight());
        shareImage.setX(editNameIcon.getX());
        shareImage.setY(editNameIcon.getY() - BoardLayout.arrowSize - shareImage.getHeight());

        shareImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                shareImage.addAction(Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                    Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PROFILE_IC_SHARE);
                ServiceManager.getInstance().serviceApi.shareText(buildShareText());

                return true;
            }
        });

        stage.addActor(shareImage);
    }

    /**
     * Builds the rank panel: two rows of caption and value, then an age and gender row. The
     * panel's centre sits bannerHeight above the screen middle. With referenceHeight 800,
     * bannerHeight 50 and height 200, that gives y = 400 + 50 - 100 = 350. buildAvatar,
     * buildStatsLayer and setPositionText all depend on rankTable and the labels made here.
     */
    private void buildRankLayer() {
        // --- Panel ---
        rankTable = new Table();
        rankTable.setSize(BoardLayout.getInstance().panelWidth, BoardLayout.getInstance().boardWidthMid);
        rankTable.setX(sideMargin);
        rankTable.setOrigin(Align.center);
        rankTable.setY((BoardLayout.referenceHeight / 2f) + BoardLayout.getInstance().bannerHeight - rankTable.getHeight() / 2f);
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(game.rankLayerColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour); // pixel-locked scaling
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture td = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        textures.add(td);
        TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(td));

        pixmap.dispose();

        rankTable.setBackground(bg);

        // --- Label styles ---
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = game.getFont();
        labelStyle.fontColor = Color.valueOf(game.rankLabelColor);

        Label rankInfoLabel = new Label(Lang.getString("profile_rank"), labelStyle);
        rankInfoLabel.setFontScale(FontScaleRatios.buttonRatio);
        rankInfoLabel.setOrigin(Align.center);
        // A null rank falls back to SPIRIT for display. refresh() reads rank without this
        // fallback.
        PlayerProfile.Rank rank = PlayerProfile.getInstance().rank != null ? PlayerProfile.getInstance().rank : PlayerProfile.Rank.SPIRIT;
        String title = rank.getName();
        rankLabel = new Label(title, labelStyle);
        rankLabel.setFontScale(FontScaleRatios.buttonRatio);
        rankLabel.setColor(Color.valueOf(game.rankValueColor));
        rankLabel.setAlignment(Align.center);
        rankLabel.setOrigin(Align.center);

        Label positionLabelCaption = new Label(Lang.getString("profile_position"), labelStyle);
        positionLabelCaption.setFontScale(FontScaleRatios.buttonRatio);
        // Keeps the loading text until the position callback runs. buildShareText checks for this
        // text.
        positionLabel = new Label(Lang.getString("loading"), labelStyle);
        positionLabel.setFontScale(FontScaleRatios.buttonRatio);
        positionLabel.setAlignment(Align.center);

        String ageWithPrefix = Lang.isCurrentRtl() ?
            GameSettings.getInstance().getAge() + "  " + Lang.getString("profile_age") :
            Lang.combine(Lang.getString("profile_age"), "  ", String.valueOf(GameSettings.getInstance().getAge()));
        ageLabel = new Label(ageWithPrefix, labelStyle);
        ageLabel.setFontScale(FontScaleRatios.buttonRatio);
        genderStack = new Stack();

        // --- Lay out using Table ---
        if (Lang.isCurrentRtl()) {
            // Right-to-left puts values in the left column and right-aligned captions in the
            // right. The 6-unit padding around the position row is dropped for right-to-left-only
            // languages.
            int offset = !Lang.isRtlOnly()? 6 : 0;
            rankTable.add(rankLabel).align(Align.center).width(columnWidth);
            rankInfoLabel.setAlignment(Align.right);
            rankTable.add(rankInfoLabel).align(Align.right).width(columnWidth); // right
            rankTable.row();
            rankTable.add(positionLabel).center().width(columnWidth).padTop(offset).padBottom(offset);
            positionLabelCaption.setAlignment(Align.right);
            rankTable.add(positionLabelCaption).align(Align.right).width(columnWidth); // right
            rankTable.row();
            addGenderIcon(labelStyle);
            rankTable.add(genderStack).align(Align.center).width(BoardLayout.getInstance().trimWidth).height(BoardLayout.getInstance().cornerSize);
            ageLabel.setAlignment(Align.right);
            rankTable.add(ageLabel).align(Align.right).width(columnWidth);
            rankTable.row();
        } else {
            rankTable.add(rankInfoLabel).align(Align.left).width(columnWidth);
            rankTable.add(rankLabel).align(Align.center).width(columnWidth);
            rankTable.row();
            rankTable.add(positionLabelCaption).align(Align.left).width(columnWidth);
            rankTable.add(positionLabel).center().width(columnWidth).padTop(6).padBottom(6);
            rankTable.row();

            rankTable.add(ageLabel).align(Align.left).width(columnWidth);
            addGenderIcon(labelStyle);
            rankTable.add(genderStack).align(Align.center).width(BoardLayout.getInstance().trimWidth).height(BoardLayout.getInstance().cornerSize);
            rankTable.row();
        }

        rankTable.setHeight(BoardLayout.getInstance().boardWidthMid);
        // Lays the cells out now so the logged height and children's positions are final before
        // the stage first draws.
        rankTable.layout();
        AppLog.logDebug("MY PROFILE, layerInfo H = " + rankTable.getHeight());
        // Add to stage
        stage.addActor(rankTable);
    }

    /**
     * Picks the dial image by rank ordinal: ordinal 3 uses rankProgressRegions[3], and a null rank
     * uses index 0. The dial sits 6 units above the rank panel. The avatar sits 18 units above the
     * dial's bottom, is centred horizontally and is scaled by ratioScale about its centre.
     */
    private void buildAvatar() {
        TextureRegion rankTexture;
        if (PlayerProfile.getInstance().rank == null) {
            rankTexture = ResourcesManager.getInstance().rankProgressRegions[0];
        } else {
            rankTexture = ResourcesManager.getInstance().rankProgressRegions[PlayerProfile.getInstance().rank.ordinal()];
        }
        if (Lang.isCurrentRtl()) {
            // flip toggles the region's current flip state. It acts on the region held by
            // ResourcesManager, not a copy, and refresh() calls this method again.
            rankTexture.flip(true, false);
        }
        rankDialImage = new Image(rankTexture);
        rankDialImage.setSize(BoardLayout.dialWidth, BoardLayout.dialGap);
        rankDialImage.setX((BoardLayout.referenceWidth / 2f) - rankDialImage.getWidth() / 2f);
        rankDialImage.setY(rankTable.getY() + rankTable.getHeight() + 6f);
        stage.addActor(rankDialImage);

        avatarImage = new Image(ResourcesManager.getInstance().getRankTexture());
        avatarImage.setSize(BoardLayout.getInstance().getGrandMasterHeight() * 0.8f, BoardLayout.getInstance().getBaseHeight() * 0.8f);
        avatarImage.setX(BoardLayout.referenceWidth / 2f - avatarImage.getWidth() / 2f);
        avatarImage.setY(rankDialImage.getY() + 18f);
        avatarImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                avatarImage.addAction(Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                    Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));
                // Opens my ranks directly. This path has no isOnlineSupported check, unlike the MY
                // RANKS button.
                ServiceManager
                    .getInstance()
                    .serviceApi
                    .openMyRanks();

                return true;
            }
        });
        avatarImage.setOrigin(Align.center);
        avatarImage.setScale(BoardLayout.getInstance().getRatioScale());
        stage.addActor(avatarImage);
    }

    /**
     * The selector button runs as the first, three-column row of statsTable. A tap on its right
     * half steps the board/difficulty pair forward, and a tap on its left half steps it back. Its
     * label shows the current pair.
     */
    private void addGlobalStatsButton() {
        // --- Background texture for button ---
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(game.globalButtonFill));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour); // pixel-locked scaling
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture td = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        textures.add(td);
        TextureRegionDrawable bg =  new TextureRegionDrawable( new TextureRegion(td));
        pixmap.dispose();
        // --- Button style ---
        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = bg;
        btnStyle.font = game.getFont();
        btnStyle.fontColor = Color.WHITE;
        // --- Create button ---
        globalStatsButton = new TextButton(Lang.getString("stats_global_stats"), btnStyle);
        globalStatsButton.setTransform(true);
        globalStatsButton.setSize(
            (BoardLayout.getInstance().panelWidth),
            BoardLayout.getInstance().chipSize
        );
        globalStatsButton.setOrigin(Align.center);
        globalStatsButton.getLabel().setFontScale(FontScaleRatios.hintRatio);
        globalStatsButton.getLabel().setY((globalStatsButton.getHeight() - globalStatsButton.getLabel().getHeight()) / 2f);
        globalStatsButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select game board");
                // Touch is disabled while the selection changes. switchBoard always ends in
                // updateStats, which enables it again before this handler returns.
                globalStatsButton.setTouchable(Touchable.disabled);
                SoundManager.getInstance().playClickSound();

                globalStatsButton.addAction(Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                    Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));
                // updateStats, reached through switchBoard, replaces this text before the handler
                // returns.
                gamesPlayedLabel.setText(Lang.getString("loading"));
                // a touch on the right half moves forward, on the left half backward
                boolean right = x > globalStatsButton.getOriginX();
                switchBoard(right);
                return true;
            }
        });

        // The arrows are added as free children, outside the table cells, at the coordinates
        // createArrow computed.
        globalStatsButton.addActor(createArrow(true));
        globalStatsButton.addActor(createArrow(false));
        // --- Add to stats table ---
        statsTable.add(globalStatsButton).center().width(BoardLayout.getInstance().panelWidth).height(globalStatsButton.getHeight()).colspan(3).padBottom(BoardLayout.getInstance().insetSmall).row();
    }

    /**
     * Builds the stats panel 10 units below the rank panel. With rankTable at y 350 and a panel
     * height of 160, its y is 350 - 160 - 10 = 180. Rows run top-down: the selector button, the
     * three captions, the three counts, then games played. The counts and games played show
     * placeholder text until updateStats runs at the end of show().
     */
    private void buildStatsLayer() {
        statsTable = new Table();
        statsTable.setSize(BoardLayout.getInstance().panelWidth, BoardLayout.getInstance().boardWidthSmall);
        statsTable.setX(sideMargin);

        statsTable.setOrigin(Align.center);
        statsTable.align(Align.top);
        statsTable.setY(rankTable.getY() - statsTable.getHeight() - 10f);
        // --- Label styles ---
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = game.getFont();
        labelStyle.fontColor = Color.valueOf(game.labelColor);

        Label.LabelStyle digiLabelStyle = new Label.LabelStyle();
        digiLabelStyle.font = game.getDigitsFont();
        // A third of the panel width per stat column, using integer division: 440 / 3 = 146.
        int columnWidth = (BoardLayout.getInstance().panelWidth) / 3;

        // --- Background texture for panel ---
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(game.statsLayerFill));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour); // pixel-locked scaling
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture td = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        textures.add(td);
        TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(td));
        pixmap.dispose();

        statsTable.setBackground(bg);

        // Must come before the header labels so the selector becomes the table's first row.
        addGlobalStatsButton();

        // --- Header Row for Stats ---
        Label statsWinsLabel = new Label(Lang.combine(Lang.getString("stats_wins"), ":"), labelStyle);
        statsWinsLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        statsWinsLabel.setAlignment(Align.center);
        Label statsTiesLabel = new Label(Lang.combine(Lang.getString("stats_ties"), ":"), labelStyle);
        statsTiesLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        statsTiesLabel.setAlignment(Align.center);
        Label statsLossesLabel = new Label(Lang.combine(Lang.getString("stats_losses"), ":"), labelStyle);
        statsLossesLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        statsLossesLabel.setAlignment(Align.center);
        // --- Game Results Rows (colored) ---

        winsLabel = new Label("0", digiLabelStyle);
        winsLabel.setFontScale(FontScaleRatios.labelRatio);
        winsLabel.setColor(Color.valueOf(game.winsColor));
        winsLabel.setAlignment(Align.center);
        tiesLabel = new Label("0", digiLabelStyle);
        tiesLabel.setFontScale(FontScaleRatios.labelRatio);
        tiesLabel.setColor(Color.valueOf(game.tiesColor));
        tiesLabel.setAlignment(Align.center);
        losesLabel = new Label("0", digiLabelStyle);
        losesLabel.setFontScale(FontScaleRatios.labelRatio);
        losesLabel.setColor(Color.valueOf(game.lossesColor));
        losesLabel.setAlignment(Align.center);


        // Right-to-left reverses the columns to losses, ties, wins, in both the caption and count
        // rows.
        if (Lang.isCurrentRtl()) {
            statsTable.add(statsLossesLabel).center().width(columnWidth).uniformX();
            statsTable.add(statsTiesLabel).center().width(columnWidth).uniformX();
            statsTable.add(statsWinsLabel).center().width(columnWidth).uniformX().row();
            statsTable.add(losesLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(tiesLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(winsLabel).center().height(26).padTop(6).uniformX().row();

        } else {
            statsTable.add(statsWinsLabel).center().width(columnWidth).uniformX();
            statsTable.add(statsTiesLabel).center().width(columnWidth).uniformX();
            statsTable.add(statsLossesLabel).center().width(columnWidth).uniformX().row();
            statsTable.add(winsLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(tiesLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(losesLabel).center().height(26).padTop(6).uniformX().row();
        }
        // --- Column header: Games Played ---

        int topPadding = Lang.isRtlOnly()? 4 : 10;
        int bottomPadding = Lang.isRtlOnly()? 6 : 14;
        gamesPlayedLabel = new Label(Lang.getString("loading"), labelStyle);
        gamesPlayedLabel.setFontScale(FontScaleRatios.buttonSmallRatio);
        gamesPlayedLabel.setAlignment(Align.center);
        statsTable.add(gamesPlayedLabel).center().colspan(3).padTop(topPadding);
        statsTable.row();
        statsTable.padBottom(bottomPadding);

        statsTable.setHeight(BoardLayout.getInstance().boardWidthSmall);

        statsTable.layout();
        AppLog.logDebug("MY PROFILE, layerStats H = " + statsTable.getHeight());
        // Add to stage
        stage.addActor(statsTable);
    }

    /**
     * Reads the username from the service when show() runs. Only a non-null, non-empty value
     * replaces the stored username and the welcome text, so a blank server name keeps the locally
     * stored one. This text is not normalized, unlike the value shown after a save.
     */
    private void loadUsername(){
        String usernameServer = ServiceManager.getInstance().serviceApi.getUsername();
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            AppLog.logDebug("ProfileScene USERNAME server = " + usernameServer + ", username from settings = " + GameSettings.getInstance().getUsername());
        }
        if (usernameServer != null && !usernameServer.isEmpty()) {
            // Update game settings
            GameSettings.getInstance().setUsernameFlag(usernameServer);
            String usernameWithPrefix = Lang.isCurrentRtl() ? usernameServer + Lang.combine(Lang.getString("welcome"), " ")
                : Lang.combine(Lang.getString("welcome"), " ", usernameServer);
            welcomeLabel.setText(usernameWithPrefix);
        }
    }
    /**
     * Builds the header: the welcome label sits shadowHeight below the avatar's top edge, so
     * buildAvatar must run first. The edit and back icons sit slightly lower on the same line.
     * Left-to-right puts back at the left, welcome after it, and edit at the right margin.
     * Right-to-left mirrors this and turns the back arrow 180 degrees.
     */
    private void buildHeader() {
        // --- Label style ---
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = game.getFont();

        String usernameText = UsernameValidator.normalize(GameSettings.getInstance().getUsername());

        String fullText;

        if (usernameText.matches("(([A-Z]|[a-z])([a-z]*)){3,12}")) {
            fullText = usernameText;
        } else {
            fullText = usernameText;
        }

        String usernameWithPrefix = Lang.isCurrentRtl() ? fullText + Lang.combine(Lang.getString("welcome"), " ") : Lang.combine(Lang.getString("welcome"), " ", fullText);
        welcomeLabel = new Label(usernameWithPrefix, labelStyle);
        welcomeLabel.setFontScale(FontScaleRatios.listRatio);
        welcomeLabel.setColor(Color.valueOf(game.welcomeColor));
        welcomeLabel.setY(avatarImage.getY() + avatarImage.getHeight() - BoardLayout.getInstance().shadowHeight);
        // --- Edit Name Icon ---
        editNameIcon = new Image(ResourcesManager.getInstance().profileIcSettings);
        editNameIcon.setSize(BoardLayout.getInstance().bezelGap, BoardLayout.getInstance().bezelGap);
        editNameIcon.setY(welcomeLabel.getY() - 6f);

        editNameIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                ProfileScreen.this.showEditName();
                return true;
            }
        });
        Image backButton = new Image(ResourcesManager.getInstance().getProfileIcBack());
        // --- Back Button ---
        backButton.setSize(BoardLayout.buttonWidth, BoardLayout.buttonWidth);
        backButton.setY(welcomeLabel.getY() - 10);
        backButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                onBackPressed();
                return true;
            }
        });
        // --- Layout depending on language direction ---
        if (Lang.isCurrentRtl()) {
            welcomeLabel.setAlignment(Align.right | Align.bottom);
            editNameIcon.setX(sideMargin);
            backButton.setOrigin(backButton.getWidth() / 2f, backButton.getHeight() / 2f);
            backButton.setRotation(180f);
            // sideMargin is an int, so the halving truncates: 25 gives 12.
            backButton.setX(BoardLayout.referenceWidth - sideMargin / 2 - backButton.getWidth());
            welcomeLabel.setX(backButton.getX() - BoardLayout.badgeSize / 2 - welcomeLabel.getWidth());
        } else {
            welcomeLabel.setAlignment(Align.left | Align.bottom);
            backButton.setX(sideMargin / 2);
            welcomeLabel.setX(backButton.getX() + backButton.getWidth() + BoardLayout.badgeSize);
            float margin = BoardLayout.referenceWidth - sideMargin;
            editNameIcon.setX(margin - BoardLayout.getInstance().bezelGap);
        }

        // --- Add everything to stage ---
        stage.addActor(welcomeLabel);
        stage.addActor(editNameIcon);
        stage.addActor(backButton);

    }

    /**
     * A null position shows as "0". Invalidating makes the panel lay out again for the new text
     * width.
     */
    private void setPositionText(String position) {
        positionLabel.setText(position == null ? "0" : position);
        rankTable.invalidate();
    }

    private void onPositionLoaded(String position) {
        AppLog.logDebug("ProfileScene loadPosition got result in lambda, thread " + Thread.currentThread().getName());
        // The callback may arrive on another thread, as the log of the thread name shows.
        // postRunnable runs the label change on the render thread.
        Gdx.app.postRunnable(() -> setPositionText(position)); // Safe UI update
    }

    private void requestPosition() {
        // Returns at once. The result arrives later through onPositionLoaded.
        ServiceManager.getInstance().serviceApi.fetchPosition(this::onPositionLoaded);
    }

    private void goToMainMenu() {
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
    }

    /**
     * Steps the selection through BOARD_ALL, then each board with EASY, MEDIUM, EXPERT and ONLINE,
     * in either direction. Leaving BOARD_ALL jumps to the neighbouring board's first difficulty
     * going forward and its last going back. On a board, the board changes only when stepping
     * forward from ONLINE or back from EASY. For example, board B at ONLINE going forward moves to
     * the board next(true) returns with EASY, or to NONE if that board is BOARD_ALL.
     */
    private void switchBoard(boolean increment) {
        if (board == BoardSize.BOARD_ALL) {
            // Special handling for global stats
            if (increment) {
                board = board.next(true);
                difficulty = Difficulty.EASY;
            } else {
                board = board.previous(true);
                difficulty = Difficulty.ONLINE;
            }
        } else {
            // Both neighbours are computed up front, but each is used only when crossing a board
            // boundary.
            BoardSize nextBoard = board.next(true);
            BoardSize prevBoard = board.previous(true);

            // Handle going forward
            if (increment) {
                if (difficulty == Difficulty.ONLINE) {
                    board = nextBoard;
                }
            }
            // Handle going backward
            else {
                if (difficulty == Difficulty.EASY) {
                    board = prevBoard;
                }
            }

            // Must run after the board update, because cycleDifficulty picks NONE or a real
            // difficulty based on the new board.
            cycleDifficulty(increment);
        }

        updateBoardLabel();
        updateStats();
    }

    /**
     * Moves difficulty one step along EASY, MEDIUM, EXPERT, ONLINE. Going past either end gives
     * NONE when board is BOARD_ALL and wraps to the other end otherwise. NONE always moves to
     * EASY, whatever the direction.
     */
    private void cycleDifficulty(boolean increment) {
        switch (difficulty) {
            case EASY:
                if (increment) {
                    difficulty = Difficulty.MEDIUM;
                } else {
                    if (board != BoardSize.BOARD_ALL) {
                        difficulty = Difficulty.ONLINE;
                    } else {
                        difficulty = Difficulty.NONE;
                    }
                }
                break;
            case MEDIUM:
                if (increment) {
                    difficulty = Difficulty.EXPERT;
                } else {
                    difficulty = Difficulty.EASY;
                }
                break;
            case EXPERT:
                if (increment) {
                    difficulty = Difficulty.ONLINE;
                } else {
                    difficulty = Difficulty.MEDIUM;
                }
                break;
            case ONLINE:
                if (increment && board != BoardSize.BOARD_ALL) {
                    difficulty = Difficulty.EASY;
                } else {
                    if (increment) {
                        difficulty = Difficulty.NONE;
                    } else {
                        difficulty = Difficulty.EXPERT;
                    }
                }
                break;
            case NONE:
                difficulty = Difficulty.EASY;
                break;
        }
    }

    private void updateBoardLabel() {
        if (board == BoardSize.BOARD_ALL) {
            // BOARD_ALL shows only the board description, because its difficulty is NONE. Other
            // boards add the difficulty label.
            globalStatsButton.getLabel().setText(BoardUtilsKt.describeBoardSize(board));
        } else {
            globalStatsButton.getLabel().setText(BoardUtilsKt.describeBoardSize(board) + " " + difficulty.getLabel());
        }
    }

    private void showOnlineErrorMessage() {
        // Arabic and Persian split the message with splitLines, and other right-to-left languages
        // use getFittedText. Both are given 28. Left-to-right languages show the string unchanged.
        String message = Lang.isCurrentRtl() ? (Lang.getLanguage() == Lang.Language.AR ? Lang.splitLines(Lang.getString("error_online_access_old_app_v"), 28, false)
            : (Lang.getLanguage() == Lang.Language.FA ? Lang.splitLines(Lang.getString("error_online_access_old_app_v"), 28, false)
            : Lang.getFittedText("error_online_access_old_app_v", 28, true)))
            : Lang.getString("error_online_access_old_app_v");
        DialogController.INSTANCE.showToast(message, 3f);
    }

    /**
     * Shows the stats for the current board and difficulty. Null stats show zeros everywhere.
     * Right-to-left languages put the games count before the caption.
     */
    private void updateStats() {
        GameStats stats = ProgressManager.getInstance().getBoardStats(board, difficulty);
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            AppLog.logDebug("ProfileScene showStatsForSelectedBoard showBoard = " + board +
                ", showBoard = " + board +
                ", stats = " + stats);
        }

        if (stats != null) {
            winsLabel.setText(String.valueOf(stats.wins));
            tiesLabel.setText(String.valueOf(stats.ties));
            losesLabel.setText(String.valueOf(stats.losses));

            String label = (Lang.isCurrentRtl() ? stats.gamesPlayed + " :" + Lang.getString("stats_played_games") :
                Lang.combine(Lang.getString("stats_played_games"), ": ", "" + stats.gamesPlayed));
            gamesPlayedLabel.setText(label);
        } else {
            winsLabel.setText("0");
            tiesLabel.setText("0");
            losesLabel.setText("0");

            String label = Lang.isCurrentRtl() ? "0 :" + Lang.getString("stats_played_games") :
                Lang.combine(Lang.combine(Lang.getString("stats_played_games"), ": ", "0"));
            gamesPlayedLabel.setText(label);
        }

        // Enables the selector button again, which its touchDown had disabled.
        globalStatsButton.setTouchable(Touchable.enabled);
    }
    /**
     * Removes whichever gender actor is present, then adds an image. It is only called after MALE
     * or FEMALE was chosen.
     */
    private void updateGenderIcon() {
        if (unknownGenderLabel != null) {
            genderStack.removeActor(unknownGenderLabel);
            unknownGenderLabel = null;
        } else if (genderImage != null) {
            genderStack.removeActor(genderImage);
        }
        TextureRegion gender = GameSettings.getInstance().getGender() == Gender.MALE ? ResourcesManager.getInstance().getProfileMale() : ResourcesManager.getInstance().getProfileFemale();
        genderImage = new Image(gender);
        genderImage.setSize(BoardLayout.getInstance().trimWidth, BoardLayout.getInstance().cornerSize);
        genderStack.add(genderImage);
        // The stack's size is reset and it is invalidated so the rank panel lays out the new
        // image.
        genderStack.setSize(BoardLayout.getInstance().trimWidth, BoardLayout.getInstance().cornerSize);
        genderStack.invalidate();

    }

    /**
     * Adds the first gender actor to genderStack: a "gender?" label for UNKNOWN, otherwise the
     * male or female image. The field it sets tells updateGenderIcon which actor to remove later.
     */
    private void addGenderIcon(Label.LabelStyle labelStyle) {
        if (GameSettings.getInstance().getGender() == Gender.UNKNOWN) {
            unknownGenderLabel = new Label((Lang.combine((Lang.getString("gender")), "?")), labelStyle);
            unknownGenderLabel.setFontScale(FontScaleRatios.buttonRatio);
            unknownGenderLabel.setAlignment(Align.center);
            genderStack.add(unknownGenderLabel);
        } else {
            TextureRegion gender = GameSettings.getInstance().getGender() == Gender.MALE ? ResourcesManager.getInstance().profileMale : ResourcesManager.getInstance().profileFemale;
            genderImage = new Image(gender);
            genderImage.setSize(BoardLayout.getInstance().trimWidth, BoardLayout.getInstance().cornerSize);
            genderStack.add(genderImage);
            genderStack.setSize(BoardLayout.getInstance().trimWidth, BoardLayout.getInstance().cornerSize);
        }
    }

    /**
     * Reloads the rank texture and rebuilds the dial and avatar for the current rank. It needs
     * show() to have run and rank to be non-null, since getName is called on it with no fallback.
     */
    public void refresh(){
        ResourcesManager.getInstance().disposeRankTexture();
        // The texture is reloaded before buildAvatar so getRankTexture returns the new image.
        ResourcesManager.getInstance().loadRankTexture();
        // The old images are removed first so the new avatar does not stack on top of them.
        rankDialImage.remove();
        avatarImage.remove();
        // Places the new images using rankTable's position, so the rank panel must still be on the
        // stage.
        buildAvatar();
        avatarImage.invalidate();
        rankLabel.setText(PlayerProfile.getInstance().rank.getName());
    }
    public void showEditName(){
        // Resets the field to the stored name and clears any error title left by a failed save
        // before the dialog opens.
        usernameField.setText(GameSettings.getInstance().getUsername());
        usernameField.setBounds(usernameField.getX(), usernameField.getY(), usernameField.getWidth(), usernameField.getHeight());
        settingsDialog.getTitleLabel().setText(Lang.getString("profile_update"));
        settingsDialog.getTitleLabel().setColor(Color.valueOf(game.dialogTitleColor));
        settingsDialog.show(stage);
    }

    @Override
    public void show() {
        AppLog.logDebug("MyProfile show start");

        // Added first, so the background draws beneath every actor added later.
        stage.addActor(createBackgroundTable());

        // The order matters: the avatar reads rankTable, the header reads the avatar, share reads
        // the edit icon, stats reads rankTable, and the navigation buttons read statsTable.
        buildRankLayer();
        buildAvatar();
        buildHeader();

        addShareButton();

        buildStatsLayer();


        addNavigationButtons();

        buildSettingsDialog();

        // Fills the stats for BOARD_ALL/NONE and enables the selector. It then starts the position
        // request and applies the server username.
        updateStats();
        requestPosition();
        loadUsername();

        AppLog.logDebug("MyProfile show end");

    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        super.dispose();
        // The solid-colour textures made by this scene are released after the base scene's
        // dispose.
        for (Texture texture : textures) texture.dispose();
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onBackPressed() {
        // The header's back icon also calls this, so both routes go to the main menu.
        goToMainMenu();
    }

}
