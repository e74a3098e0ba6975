/*
 * Builds the online rooms screen, where the player can join a listed room, auto-match into a
 * random one, or create one. show() builds the widgets in a fixed order because later steps read
 * sizes and positions set by earlier ones. It then starts room observation and a delayed retry
 * timer. Room callbacks from the multiplayer service keep fetchedRooms, a map from board size to
 * rooms keyed by server key, and redraw roomsTable through addRoomToUi under the board filter
 * chosen with allBoardsButton. Network state arrives through an observer callback posted to the
 * render thread and is cached for the Create and Auto checks, while errorState records which error
 * message is on screen.
 */
package app.scene;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import board.BoardSize;

import app.ai.BoardUtilsKt;

import app.game.GameSettings;
import app.game.Lang;
import app.game.Mark;
import app.game.PlayerSide;
import app.game.LastAction;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.checker.BoardLayout;
import layout.CheckerShare;
import app.checker.FontScaleRatios;

import app.ads.ConsentChecks;
import app.ads.DialogController;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;

import com.badlogic.gdx.math.Interpolation;

import app.multiplayer.MultiPlayerService;

import app.constants.AdType;
import app.constants.AnalyticsEvent;
import app.constants.AppBridge;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import app.debug.AppLog;
import util.NameFormat;

import com.veldenix.shared.corebridge.NetConnectionObserverInfo;
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus;
import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.multiplayer.data.Status;
import com.veldenix.shared.multiplayer.data.db.Room;
import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;

/**
 * Which listed room belongs to this user is not stored here; it comes from the my-room key and
 * created-room flag in GameSettings, which several handlers below read and reset.
 */
public class OnlineMultiplayerScene extends BaseScene {
  /**
   * Seconds left in the join-confirmation countdown. showWaitingDialog resets it to 30 and its
   * timer task decrements it once per second. pause() treats 0 as an expired join that still needs
   * cancelJoin.
   */
  private  int                         countdown             = 30;
  /**
   * Board filter for the list. BOARD_ALL shows the rooms of every board; any other value shows
   * that board's rooms, plus this user's own room in the callback redraws.
   */
  private  BoardSize                   selectedBoard         = BoardSize.BOARD_ALL;
  private  TextButton                  allBoardsButton;
  private  TextButton.TextButtonStyle  allBoardsStyle;
  private  TextButton.TextButtonStyle  allBoardsLockedStyle;
  /**
   * Boards read from GameSettings at construction. Only these get an entry in fetchedRooms there,
   * and updateBoardLabel uses this list to choose the locked style.
   */
  private  List<BoardSize>             unlockedBoards;
  private  TextButton                  createButton;
  private  TextButton.TextButtonStyle  createStyle;
  private  TextButton.TextButtonStyle  createDisabledStyle;
  private  TextButton                  autoButton;
  
  private  TextButton.TextButtonStyle  joinStyle;
  private  TextButton.TextButtonStyle  joinDisabledStyle;
  private  Label.LabelStyle            creatorLabelStyle;
  private  Label.LabelStyle            boardLabelStyle;
  private  Label.LabelStyle            roundsLabelStyle;
  /**
   * Column widths in pixels, set in initStyles and shared by the header and every room row so the
   * columns line up.
   */
  private  int                         cellWidth;
  private  int                         wideCellWidth;
  private  int                         buttonWidth;
  private  MultiPlayerService          multiplayerService;
  private  Label                       loadingLabel;
  /**
   * True when the scene opens to publish a room the player set up earlier; initLogic then creates
   * that room at once.
   */
  private  boolean                     createdFromPreGame;
  /**
   * Board size to a map from room server key to room. Per-room callbacks for a board with no entry
   * are dropped, so the set of keys decides which boards are tracked. onRoomsDataResult replaces
   * the whole map.
   */
  private  Map<BoardSize, Map<String, Room>> fetchedRooms;
  private  long                        lastTimerMillis;
  /**
   * Seconds before the first run of the rooms retry timer started in runTimerAutoMatch.
   */
  private  int                         timerDelay            = 12;
  /**
   * Which run of the retry timer comes next: 1 asks for rooms again, 2 shows the no-rooms message,
   * and later runs only count up.
   */
  private  int                         timerCycle            = 1;
  /**
   * Last network state seen by onNetworkStateChanged. It starts true, so a first callback of true
   * changes nothing and a first callback of false shows the error.
   */
  private  boolean                     lastNetworkState      = true;
  /**
   * Set by the first network callback; until then checkNetworkThen asks serviceApi instead of
   * reading lastNetworkState.
   */
  private  boolean                     networkKnown          = false;
  private  ScrollPane                  roomsScroll;
  private  Table                       roomsTable;
  private  AppBridge                   serviceApi;
  private  Table                       headerTable;
  private  Label                       countdownLabel;
  private  Label                       waitingLabel;
  private  Image                       avatarImage;
  private  Label                       welcomeLabel;
  private  Dialog                      usernameDialog;
  private  TextField                   usernameField;
  private  Skin                        dialogSkin;
  /**
   * Creator name shown in the waiting dialog, kept for the declined toast when the countdown runs
   * out.
   */
  private  String                      creatorName;
  private  Dialog                      joinDialog;
  /**
   * Tracks which error message is showing so that it can be cleared when its cause goes away.
   */
  private  ErrorState                  errorState = ErrorState.NONE;
  private  CallbackResult<Boolean>     networkCallback;
  private  NetConnectionObserverInfo<Object> observerInfo;

  public OnlineMultiplayerScene(Boolean isCreatedRoomFromPreGame) {
    super(SceneManager.SceneType.ONLINE_MULTIPLAYER);
    // The state change is posted with postRunnable, so onNetworkStateChanged always runs on the
    // render thread whatever thread delivers the callback.
    this.networkCallback = isNetworkEnabled -> Gdx.app.postRunnable(() -> onNetworkStateChanged(isNetworkEnabled));
    // Registered in show and resume, and removed in pause and hide.
    this.observerInfo = new NetConnectionObserverInfo<>(SceneManager.SceneType.ONLINE_MULTIPLAYER, false, 5,
                                                        networkCallback);
    AppLog.logDebug("OnlineMultiplayerScene constructor begin");
    serviceApi = ServiceManager.getInstance().serviceApi;
    multiplayerService = ServiceManager.getInstance().multiPlayerApi;

    // A null argument keeps the default of false.
    if (isCreatedRoomFromPreGame != null) createdFromPreGame = isCreatedRoomFromPreGame;
    // Wrapped in a synchronized view because room callbacks and UI handlers both read and write
    // it. The per-board inner maps are plain HashMaps.
    fetchedRooms     = Collections.synchronizedMap(new HashMap<>());
    unlockedBoards   = GameSettings.getInstance().getAvailableBoards();
    AppLog.logDebug("OnlineMultiplayerScene unlockedBoards = " + unlockedBoards.toString());

    // One empty room map per unlocked board. onRoomFetched, onRoomChanged and onRoomRemoved ignore
    // rooms for boards that have no map here.
    for (BoardSize unlockedBoard : unlockedBoards) {
      fetchedRooms.put(unlockedBoard, new HashMap<>());
    }
  }

  /**
   * Sets errorState and shows the no-rooms message, either as a 6-second toast or, when isToast is
   * false, as the centred loading label in the list area. Arabic and Farsi text is split at 30
   * characters, other right-to-left text is fitted to 30, and left-to-right text is used as is.
   */
  private void showNoRoomsToJoinError(boolean isToast) {
    errorState = ErrorState.NO_ROOMS_TO_JOIN;
    String errMsgFitted;
    if (Lang.isCurrentRtl()) {
      if (Lang.getLanguage() == Lang.Language.AR) {
        errMsgFitted = Lang.splitLines(Lang.getString("error_no_room_to_join"), 30, false);
      } else if (Lang.getLanguage() == Lang.Language.FA) {
        errMsgFitted = Lang.splitLines(Lang.getString("error_no_room_to_join"), 30, false);
      } else {
        errMsgFitted = Lang.getFittedText("error_no_room_to_join", 30, true);
      }
    } else {
      errMsgFitted = Lang.getString("error_no_room_to_join");
    }
    if (isToast) {
      DialogController.INSTANCE.showToast(errMsgFitted, 6f);
    } else {
      showLoadingMessage(errMsgFitted, palette.colorTitle);
    }
  }

  /**
   * Rebuilds the list from the cache after the board filter changes. BOARD_ALL adds every cached
   * room. A specific board adds its rooms only if it is in unlockedBoards, so a locked board shows
   * an empty list. The last step enables allBoardsButton again, which its touch handler disabled
   * to block repeat taps.
   */
  private void refreshRoomList() {
    roomsTable.clearChildren();

    if (selectedBoard == BoardSize.BOARD_ALL) {
      for (Map.Entry<BoardSize, Map<String, Room>> entry : fetchedRooms.entrySet()) {
        for (Room room : entry.getValue().values()) addRoomToUi(entry.getKey(), room);
      }
    } else {
      if (unlockedBoards.contains(selectedBoard)) {
        Map<String, Room> rooms = fetchedRooms.get(selectedBoard);
        if (rooms != null && !rooms.isEmpty()) {
          for (Room r : rooms.values()) addRoomToUi(selectedBoard, r);
        }
      }
    }
    allBoardsButton.setTouchable(Touchable.enabled);
  }

  /**
   * Appends one five-cell row for a room to roomsTable: creator, board size, the creator's side
   * symbol, rounds, and a Join button. Rows go in the order of the calls, so any caller that
   * redraws must clear the table first.
   */
  private synchronized void addRoomToUi(BoardSize boardSize, Room room) {
    AppLog.logDebug("OnlineMultiplayerScene addRoomToUI STARTED room creator = " + room.playerCreatorDisplayName);
    // A room is this user's own when its server key equals the saved my-room key; a null saved key
    // means there is no own room.
    boolean isMyRoom = GameSettings.getInstance().getMyRoomKey() != null && room.serverKey.equals(GameSettings.getInstance().getMyRoomKey());

    Label creatorLabel = new Label("  " + NameFormat.format(room.playerCreatorDisplayName), creatorLabelStyle);
    creatorLabel.setOrigin(Align.center);
    // Listing the user's own room also disables Create and keeps it disabled; onRoomRemoved,
    // onCreateRoomResult and pause enable it again.
    if (isMyRoom) {
      creatorLabel.setColor(Color.valueOf(palette.colorSuccess));
      createButton.setTouchable(Touchable.disabled);
      createButton.setStyle(createDisabledStyle);
    } else {
      creatorLabel.setColor(Color.valueOf(palette.colorRoomName));
    }
    creatorLabel.setFontScale(FontScaleRatios.listItemRatio);
    
    // Board size shown as rows x columns; for example, a board with 3 rows and 3 columns shows
    // 3x3.
    Label boardLabel = new Label(boardSize.getRows() + "x" + boardSize.getColumns(), boardLabelStyle);
    boardLabel.setOrigin(Align.center);
    boardLabel.setAlignment(Align.center);
    boardLabel.setColor(Color.valueOf(palette.colorSubtle));
    boardLabel.setFontScale(FontScaleRatios.noteRatio);

    // Symbol of the creator's seed. The joiner plays the other side, as joinRoomByKey sets.
    Label sideLabel = new Label(String.valueOf(room.playerCreatorSeed.symbol), boardLabelStyle);
    sideLabel.setOrigin(Align.center);
    sideLabel.setAlignment(Align.center);
    sideLabel.setColor(Color.valueOf(palette.colorSubtle));
    sideLabel.setFontScale(FontScaleRatios.noteRatio);

    Label roundsLabel = new Label(String.valueOf(room.totalRounds), roundsLabelStyle);
    roundsLabel.setOrigin(Align.center);
    roundsLabel.setAlignment(Align.center);
    roundsLabel.setColor(Color.valueOf(palette.colorCounter));
    roundsLabel.setFontScale(FontScaleRatios.noteRatio);

    TextButton.TextButtonStyle joinButtonStyle;
    // Rooms on locked boards get the danger-coloured style but still receive a listener. The
    // listener checks again and shows the unlock toast instead of joining.
    if (isBoardUnlocked(boardSize, false)) joinButtonStyle = this.joinStyle;
    else joinButtonStyle = this.joinDisabledStyle;
    TextButton joinButton = new TextButton(Lang.getString("join"), joinButtonStyle);

    // The user's own room gets no live Join button; its row holds an empty label in that column so
    // it still has five cells.
    if (!isMyRoom) {
      String roomKey = room.serverKey;
      // The board and key are packed into the button name as board/key and split back apart in
      // touchDown, so no per-row state is needed.
      joinButton.setName(boardSize + "/" + roomKey);
      joinButton.setSize(cellWidth, BoardLayout.getInstance().bezelWidth);
      joinButton.getLabel().setFontScale(FontScaleRatios.noteRatio);
      joinButton.setOrigin(joinButton.getWidth() / 2, joinButton.getHeight() / 2);
      joinButton.setTransform(true);
      joinButton.setTouchable(Touchable.enabled);
      
      joinButton.addListener(new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
          AppLog.logDebug("online btn name = " + joinButton.getName());
          // Disabled at once so that a second tap cannot send another join request. Nothing in
          // this listener enables it again.
          joinButton.setTouchable(Touchable.disabled);
          SoundManager.getInstance().playClickSound();

          // the button name holds "<board>/<room key>"
          String[] boardSizeAndKey = joinButton.getName().split("/");

          // The unlock check runs again here, this time with the toast, so a tap on a
          // danger-styled button tells the player why nothing happens.
          BoardSize boardSize = BoardSize.valueOf(boardSizeAndKey[0]);
          if (isBoardUnlocked(boardSize, true)) {
            joinRoomByKey(boardSize, boardSizeAndKey[1]);
          }
          return true;
        }
      });
    }

    // Right-to-left rows put the cells in mirror order, Join first and creator last, and
    // right-align the creator label. The creator cell is one cellWidth narrower here than in the
    // left-to-right order.
    if (Lang.isCurrentRtl()) {
      if (!isMyRoom) roomsTable.add(joinButton).width(buttonWidth).fill(false).center();
      else {
        roomsTable.add(new Label("", boardLabelStyle)).width(buttonWidth).fill(false).center();
      }
      creatorLabel.setAlignment(Align.right);
      // Each text cell is stripeOffset high, which gives every row the same height.
      roomsTable.add(sideLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth).center();
      roomsTable.add(roundsLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth).center();
      roomsTable.add(boardLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth * 2).center();
      roomsTable.add(creatorLabel).height(BoardLayout.getInstance().stripeOffset).width(wideCellWidth - cellWidth).right().spaceRight(6f);
    } else {
      // Left-to-right rows start with the creator in the wide cell. The board cell takes the spare
      // width through expandX.
      roomsTable.add(creatorLabel).height(BoardLayout.getInstance().stripeOffset).width(wideCellWidth).left().spaceLeft(6f);
      roomsTable.add(boardLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth * 2).expandX().center();
      roomsTable.add(sideLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth).center();
      roomsTable.add(roundsLabel).height(BoardLayout.getInstance().stripeOffset).width(cellWidth).center();
      if (!isMyRoom) roomsTable.add(joinButton).width(buttonWidth).fill(false).center();
      else {
        roomsTable.add(new Label("", boardLabelStyle)).width(buttonWidth).fill(false).center();
      }
    }
    // Ends the row so the next room starts a new line in the table.
    roomsTable.row();

    // Marks the table for a new layout so that the added row is measured on the next draw.
    roomsTable.invalidate();
    AppLog.logDebug("OnlineMultiplayerScene addRoomToUI room creator = " + room.playerCreatorDisplayName + ", isMyRoom = " + isMyRoom);
  }

  /**
   * Builds one of the two arrow images on allBoardsButton, 17 by 21 pixels and centred vertically;
   * for example, a 50-pixel-high button gives y = (50 - 21) / 2 = 14.5. The left arrow sits 12
   * pixels from the left edge. The right arrow is rotated 180 degrees about its centre and placed
   * 12 pixels from the right edge. allBoardsButton must already be sized.
   */
  private Image initArrow(boolean isLeftArrow) {
    float rightEdgeDelta = 12f;
    float arrowWidth = 17f;
    float arrowHeight = 21f;
    float arrowY = (allBoardsButton.getHeight() - arrowHeight) / 2;
    Image arrow = new Image(ResourcesManager.getInstance().getOnlineRoomsArrow());
    arrow.setSize(arrowWidth, arrowHeight);
    if (isLeftArrow) {
      arrow.setPosition(rightEdgeDelta, arrowY);
    } else {
      arrow.setOrigin(arrow.getWidth() / 2, arrow.getHeight() / 2);
      arrow.setRotation(180f);
      arrow.setPosition(allBoardsButton.getWidth()-arrow.getWidth()-rightEdgeDelta, arrowY);
    }
    return arrow;
  }

  /**
   * Uses the cached network state once any network callback has arrived; before that it asks
   * serviceApi, and the answer is posted back to the render thread so UI code in the callback
   * runs there.
   */
  private void checkNetworkThen(final CallbackResult<Boolean> result) {
    // The cached value is used only after onNetworkStateChanged has run at least once.
    if (networkKnown) {
      result.onResult(lastNetworkState);
    } else {
      // With no cached state, the answer from serviceApi.requestConsent is taken as the network
      // result.
      serviceApi.requestConsent(isAllowed -> invokeCallbackResult(result, isAllowed));
    }
  }

  /**
   * Creates the board filter button across the full width and height of headerTable and places it
   * just below the rooms scroll pane, so initHeader and initRoomsList must run first. It builds
   * two solid-colour styles, one for allowed boards and one for locked ones, and updateBoardLabel
   * switches between them.
   */
  private void initAllBoardsButton() {
    // The colour texture is the size of the header; the pixmap is disposed once a Texture has been
    // made from it.
    Pixmap pixmap = new Pixmap((int) headerTable.getWidth(), (int) headerTable.getHeight(), Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.valueOf(palette.colorPanel));
    pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    pixmap.setBlending(Pixmap.Blending.None);
    pixmap.fill();
    pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
    Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
    Drawable textureBackgroundColor = new TextureRegionDrawable(new TextureRegion(texture));
    pixmap.dispose();
    allBoardsStyle = new TextButton.TextButtonStyle();
    allBoardsStyle.up = textureBackgroundColor;
    allBoardsStyle.font = palette.bodyFont();
    allBoardsStyle.fontColor = Color.WHITE;

    Pixmap lockedPixmap = new Pixmap((int) headerTable.getWidth(), (int) headerTable.getHeight(), Pixmap.Format.RGBA8888);
    lockedPixmap.setColor(Color.valueOf(palette.colorDanger));
    lockedPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    lockedPixmap.setBlending(Pixmap.Blending.None);
    lockedPixmap.fill();
    lockedPixmap.fillRectangle(0, 0, lockedPixmap.getWidth(), lockedPixmap.getHeight());
    Texture lockedTexture = new Texture(lockedPixmap, Pixmap.Format.RGBA8888, false);
    Drawable lockedBackground = new TextureRegionDrawable(new TextureRegion(lockedTexture));
    lockedPixmap.dispose();
    allBoardsLockedStyle = new TextButton.TextButtonStyle();
    allBoardsLockedStyle.up = lockedBackground;
    allBoardsLockedStyle.font = palette.bodyFont();
    allBoardsLockedStyle.fontColor = Color.WHITE;

    allBoardsButton = new TextButton(Lang.getString("all_boards"), allBoardsStyle);
    allBoardsButton.setTransform(true); // to scale it
    allBoardsButton.setSize((int) headerTable.getWidth(), (int) headerTable.getHeight());
    allBoardsButton.setOrigin(Align.center);
    allBoardsButton.getLabel().setFontScale(FontScaleRatios.tipRatio);
    allBoardsButton.getLabel().setY((allBoardsButton.getHeight() - allBoardsButton.getLabel().getHeight()) / 2);
    allBoardsButton.addListener(new InputListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        AppLog.logDebug("select game board");
        allBoardsButton.setTouchable(Touchable.disabled); // do not allow REPEAT clicks
        SoundManager.getInstance().playClickSound();
        // Short press animation that shrinks the button to 90% and back, taking 0.1 seconds in
        // total.
        allBoardsButton.addAction(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));

        // Tap side decides direction: x is in button-local coordinates and is compared to the
        // origin, which setOrigin(Align.center) placed at the button's centre.
        boolean isRight = x > allBoardsButton.getOriginX();
        onBoardChanged(isRight);
        return true;
      }
    });
    // x matches the list's left edge, and y puts the button's top on the list's bottom edge.
    allBoardsButton.setX(roomsScroll.getX());
    allBoardsButton.setY(roomsScroll.getY() - allBoardsButton.getHeight());
    allBoardsButton.addActor(initArrow(true));
    allBoardsButton.addActor(initArrow(false));
    stage.addActor(allBoardsButton);
  }

  /**
   * Works out the column widths from the frame width and builds the Join styles and the creator
   * label style. For example, frameWidth 600 gives wideCellWidth 290, buttonWidth 135, and
   * cellWidth (290 - 135) / 3 = 51 by integer division. Must run before initHeader and before any
   * row is added.
   */
  private void initStyles() {
    wideCellWidth = BoardLayout.getInstance().frameWidth / 2 - 10;
    buttonWidth = wideCellWidth / 2 - 10;
    cellWidth = (wideCellWidth - buttonWidth) / 3;

    // A 1x1 texture is enough for a flat colour because the drawable stretches to the widget's
    // size.
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.valueOf(palette.colorJoinButton));
    pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    pixmap.setBlending(Pixmap.Blending.None);
    pixmap.fill();
    pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
    Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
    Drawable textureBackgroundColor = new TextureRegionDrawable(new TextureRegion(texture));
    pixmap.dispose();
    joinStyle = new TextButton.TextButtonStyle();
    joinStyle.up = textureBackgroundColor;
    joinStyle.font = palette.headingFont();

    Pixmap joinDisabledPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    joinDisabledPixmap.setColor(Color.valueOf(palette.colorDanger));
    joinDisabledPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    joinDisabledPixmap.setBlending(Pixmap.Blending.None);
    joinDisabledPixmap.fill();
    joinDisabledPixmap.fillRectangle(0, 0, joinDisabledPixmap.getWidth(), joinDisabledPixmap.getHeight());
    Texture joinDisabledTexture = new Texture(joinDisabledPixmap, Pixmap.Format.RGBA8888, false);
    Drawable joinDisabledBackground = new TextureRegionDrawable(new TextureRegion(joinDisabledTexture));
    joinDisabledPixmap.dispose();
    joinDisabledStyle = new TextButton.TextButtonStyle();
    joinDisabledStyle.up = joinDisabledBackground;
    joinDisabledStyle.font = palette.headingFont();

    creatorLabelStyle = new Label.LabelStyle();
    creatorLabelStyle.font = palette.bodyFont();
  }

  /**
   * Creates the Create and Auto buttons on one line below allBoardsButton, bezelHeight apart from
   * it, so initAllBoardsButton must run first. Create starts disabled if the settings say this
   * user already has a room.
   */
  private void initButtons() {
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.valueOf(palette.colorSuccess));
    pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    pixmap.setBlending(Pixmap.Blending.None);
    pixmap.fill();
    pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
    Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
    Drawable textureBackgroundColor = new TextureRegionDrawable(new TextureRegion(texture));
    pixmap.dispose();
    createStyle = new TextButton.TextButtonStyle();
    createStyle.up = textureBackgroundColor;
    createStyle.font = palette.headingFont();

    Pixmap createDisabledPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    createDisabledPixmap.setColor(Color.valueOf(palette.colorButtonDark));
    createDisabledPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    createDisabledPixmap.setBlending(Pixmap.Blending.None);
    createDisabledPixmap.fill();
    createDisabledPixmap.fillRectangle(0, 0, createDisabledPixmap.getWidth(), createDisabledPixmap.getHeight());
    Texture createDisabledTexture = new Texture(createDisabledPixmap, Pixmap.Format.RGBA8888, false);
    Drawable createDisabledBackground = new TextureRegionDrawable(new TextureRegion(createDisabledTexture));
    createDisabledPixmap.dispose();
    createDisabledStyle = new TextButton.TextButtonStyle();
    createDisabledStyle.up = createDisabledBackground;
    createDisabledStyle.font = palette.headingFont();

    Pixmap autoPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    autoPixmap.setColor(Color.valueOf(palette.colorButtonDark));
    autoPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    autoPixmap.setBlending(Pixmap.Blending.None);
    autoPixmap.fill();
    autoPixmap.fillRectangle(0, 0, autoPixmap.getWidth(), autoPixmap.getHeight());
    Texture autoTexture = new Texture(autoPixmap, Pixmap.Format.RGBA8888, false);
    Drawable autoBackground = new TextureRegionDrawable(new TextureRegion(autoTexture));
    autoPixmap.dispose();
    TextButton.TextButtonStyle autoStyle = new TextButton.TextButtonStyle();
    autoStyle.up = autoBackground;
    autoStyle.font = palette.headingFont();

    createButton = new TextButton(Lang.getString("create"), createStyle);
    createButton.setSize(BoardLayout.getInstance().frameHeight, BoardLayout.getInstance().frameGap);
    createButton.getLabel().setColor(Color.valueOf(palette.colorButtonLabel));
    createButton.getLabel().setFontScale(FontScaleRatios.smallHeadingRatio);
    createButton.setOrigin(createButton.getWidth()/2, createButton.getHeight()/2);
    // Places the button's top bezelHeight below the filter button's bottom; Auto uses the same
    // formula so both share a line.
    createButton.setY(allBoardsButton.getY() - BoardLayout.getInstance().bezelHeight - createButton.getHeight());
    createButton.setTransform(true); // to scale it
    createButton.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        AppLog.logDebug("OnlineScene create clicked");
        SoundManager.getInstance().playClickSound();
        createButton.addAction(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));
        onCreateClicked();
        return true;
      }
    });

    autoButton = new TextButton(Lang.getString("auto"), autoStyle);
    autoButton.setSize(BoardLayout.getInstance().frameInset, BoardLayout.getInstance().frameGap);
    autoButton.getLabel().setFontScale(FontScaleRatios.altRatio);
    autoButton.getLabel().setColor(Color.valueOf(palette.colorAutoLabel));
    autoButton.setOrigin(autoButton.getWidth()/2, autoButton.getHeight()/2);
    autoButton.setY(allBoardsButton.getY() - BoardLayout.getInstance().bezelHeight - autoButton.getHeight());
    autoButton.setTransform(true); // to scale it
    autoButton.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        SoundManager.getInstance().playClickSound();
        autoButton.addAction(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));
        onAutoMatchClicked();
        return true;
      }
    });
    // In right-to-left layouts the two buttons swap sides, each still flush with one edge of the
    // list.
    if (Lang.isCurrentRtl()) {
      autoButton.setX(roomsScroll.getX());
      createButton.setX(roomsScroll.getX() + roomsScroll.getWidth() - createButton.getWidth());
    } else {
      createButton.setX(roomsScroll.getX());
      autoButton.setX(roomsScroll.getX() + roomsScroll.getWidth() - autoButton.getWidth());
    }
    stage.addActor(createButton);
    stage.addActor(autoButton);

    AppLog.logDebug("OnlineMultiplayerScene isMeCreatedRoom = " + GameSettings.getInstance().isMeCreatedRoom());
    if (GameSettings.getInstance().isMeCreatedRoom()) {
      createButton.setTouchable(Touchable.disabled);
      createButton.setStyle(createDisabledStyle);
    }
  }

  /**
   * Builds the dialog for changing the player name: a text field of up to 12 characters and a Save
   * button. Save stores a valid name in settings, shows it in welcomeLabel and sends it to
   * serviceApi. An invalid name turns the title into an error message and keeps the dialog open.
   * welcomeLabel must exist before Save is tapped.
   */
  private void initUsernameDialog() {
    dialogSkin = ResourcesManager.getInstance().getSkin();
    usernameDialog = new Dialog("", dialogSkin, "dialog");
    usernameDialog.setWidth(300);
    usernameDialog.setHeight(200);
    usernameDialog.getBackground().setMinWidth(300);
    usernameDialog.getBackground().setMinHeight(200);
    usernameDialog.getContentTable().align(Align.center);
    // The Back key closes the dialog with result true and does not save.
    usernameDialog.key(Input.Keys.BACK, Boolean.TRUE);
    usernameDialog.getTitleLabel().setFontScale(FontScaleRatios.navRatio);
    usernameDialog.getTitleLabel().setAlignment(Align.center);
    Color titleColor = Color.valueOf(palette.colorTitle);
    // Alpha is forced to 1 so the title is opaque whatever alpha the palette colour has.
    titleColor.a = 1f;
    usernameDialog.getTitleLabel().setColor(titleColor);
  
    usernameField = new TextField(GameSettings.getInstance().getUsername(), dialogSkin);
    usernameField.setWidth(300);
    usernameField.getStyle().font = palette.bodyFont();
    usernameField.getStyle().cursor.setMinHeight(40);
    usernameField.getStyle().cursor.setLeftWidth(40);
    usernameField.getStyle().font.getData().setScale(FontScaleRatios.navLabelRatio);
    usernameField.setMaxLength(12);
    usernameField.setColor(Color.WHITE);

    if (Lang.isCurrentRtl()) {
      usernameField.setOrigin(Align.right);
      usernameField.setAlignment(Align.right);
    }

    usernameDialog.getContentTable().add(usernameField).width(300).height(40)
                  .fillX().center()
                  .padTop(20f)
                  .padBottom(10f)
                  .padLeft(6f)
                  .padRight(6f);

    Pixmap saveButtonPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    saveButtonPixmap.setColor(Color.valueOf(palette.colorSaveButton));
    saveButtonPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    saveButtonPixmap.fill();
    saveButtonPixmap.fillRectangle(0, 0, saveButtonPixmap.getWidth(), saveButtonPixmap.getHeight());
    Texture saveButtonTexture = new Texture(saveButtonPixmap, Pixmap.Format.RGBA8888, false);
    Drawable saveButtonBackground = new TextureRegionDrawable(new TextureRegion(saveButtonTexture));
    saveButtonPixmap.dispose();
  
    TextButton saveButton = new TextButton(Lang.getString("save"), dialogSkin);
    saveButton.setSize(300, 50);
    saveButton.setOrigin(Align.center);
    saveButton.getLabel().setAlignment(Align.center);
    saveButton.getLabel().setFontScale(FontScaleRatios.toastRatio);
    saveButton.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        SoundManager.getInstance().playClickSound();
        saveButton.addAction(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));

        // A validator that throws IllegalArgumentException counts the same as one that returns
        // false.
        boolean validCheck = false;
        try {
          validCheck = NameFormat.isValid(usernameField.getText());
        } catch (IllegalArgumentException ignore) {}
        if (validCheck) {
          GameSettings.getInstance().setUsernameFlag(usernameField.getText());
          String username = usernameField.getText();
          String displayName = username.matches("(([A-Z]|[a-z])([a-z]*)){" + 3 + "," + 12 + "}") ? username : username;
          String welcomeString = Lang.isCurrentRtl() ? displayName + Lang.combine(Lang.getString("welcome"), " ") : Lang.combine(Lang.getString("welcome"), " ", displayName);
          welcomeLabel.setText(welcomeString);
          // The name is sent to serviceApi on a separate thread so the call does not block the
          // render thread; the dialog closes without waiting for it.
          new Thread(this::applyUsername).start();
          usernameDialog.hide();
        } else {
          // The error text replaces the title until showUsernameDialog resets it on the next open.
          usernameDialog.getTitleLabel().setText(Lang.getString("error_wrong_username_input"));
          usernameDialog.getTitleLabel().setColor(Color.valueOf(palette.colorError));
        }
        return true;
      }
  
      private void applyUsername() {
        serviceApi.setPlayerName(usernameField.getText());
      }
    });

    usernameDialog.getButtonTable().add(saveButton).width(usernameDialog.getWidth()).height(50);
    usernameDialog.getTitleLabel().setWrap(true);
  }

  /**
   * Places a share icon the size of the avatar just left of it, at the same height, so
   * initWelcomeLabel must run first. A tap logs an analytics event and opens the share sheet with
   * the share text.
   */
  private void initShareButton() {
    Image shareImage = new Image(ResourcesManager.getInstance().getOnlineRoomsIcShare());
    shareImage.setSize(avatarImage.getWidth(), avatarImage.getHeight());
    shareImage.setX(avatarImage.getX() - shareImage.getWidth() - BoardLayout.arrowSize);
    shareImage.setY(avatarImage.getY());
    shareImage.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        SoundManager.getInstance().playClickSound();
        shareImage.addAction(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PROFILE_IC_SHARE_IN_ROOMS);
        ServiceManager.getInstance().serviceApi.showShareSheet(CheckerShare.INSTANCE.getShareText());
        return true;
      }
    });
    stage.addActor(shareImage);
  }

  /**
   * Builds the joiner's waiting dialog without showing it. A wrapped message spans two columns on
   * top, and below it a waiting caption sits beside countdownLabel. showWaitingDialog fills in the
   * creator's name and starts the countdown.
   */
  private void initWaitingDialog() {
    Skin skin = ResourcesManager.getInstance().createPlainSkin();
    joinDialog = new Dialog("", skin, "default");
    joinDialog.setWidth(BoardLayout.getInstance().scoreWidth);
    joinDialog.getBackground().setMinWidth(BoardLayout.getInstance().scoreWidth);
    joinDialog.getContentTable().align(Align.top);

    Label.LabelStyle labelStyle = new Label.LabelStyle();
    labelStyle.font = palette.bodyFont();
    labelStyle.fontColor = Color.WHITE;
    String waitingString = Lang.combine(Lang.getString("waiting_for"), " usernameverylong ", Lang.getString("confirmation"));
    waitingLabel = new Label(waitingString, labelStyle);
    waitingLabel.setWrap(true);
    waitingLabel.setFontScale(FontScaleRatios.toolbarRatio);
    waitingLabel.setAlignment(Lang.isCurrentRtl() ? 18 : 10);
    joinDialog.getContentTable().add(waitingLabel).width(BoardLayout.getInstance().scoreWidth - 12)
              .center()
              .padTop(30f).padLeft(6f).padRight(6f)
              .colspan(2)
              .expand()
              .row();
    
    // The waitingLabel field stays the message label; waitingCaption is the "waiting" caption
    // beside the countdown.
    Label waitingCaption = new Label(Lang.getString("waiting"), skin);
    waitingCaption.setColor(Color.valueOf(palette.colorTitle));
    waitingCaption.setFontScale(FontScaleRatios.badgeRatio);
    countdownLabel = new Label("30", skin);
    countdownLabel.setFontScale(FontScaleRatios.badgeRatio);
    countdownLabel.setOrigin(Align.center);
    // Right-to-left layouts put the number before the caption.
    if (Lang.isCurrentRtl()) {
      joinDialog.getContentTable().add(countdownLabel).right().padTop(20f).padBottom(30f);
      joinDialog.getContentTable().add(waitingCaption).left().padTop(20f).padBottom(30f).row();
    } else {
      joinDialog.getContentTable().add(waitingCaption).right().padTop(20f).padBottom(30f);
      joinDialog.getContentTable().add(countdownLabel).left().padTop(20f).padBottom(30f).row();
    }
  }

  /**
   * Resets the multiplayer service. Only when the scene was opened from the pre-game setup does it
   * then start observing rooms and create the room with the board, rounds, turn timeout and side
   * from settings. A CROSS side maps to Seed.CROSS and any other side to Seed.NOUGHT.
   */
  private void initLogic() {
    AppLog.logDebug("OnlineMultiplayerScene initLogic isCreatedRoomFromPreGame = " + createdFromPreGame);
    multiplayerService.reset();

    if (createdFromPreGame) {
      multiplayerService.observeRooms(ObserveRoomsStatus.SHOW);
      multiplayerService.createRoom(GameSettings.getInstance().getRoomBoard(),
                                    GameSettings.getInstance().getOnlineRounds(),
                                    GameSettings.getInstance().getOnlineTurnTimeout(),
                                    GameSettings.getInstance().getSide() == PlayerSide.CROSS ? Seed.CROSS : Seed.NOUGHT);
    }
  }

  /**
   * Builds the board and rounds label styles used by every row, then the room table inside a
   * scroll pane of frameWidth by boardPixels. The pane is centred horizontally, with its centre
   * baseSize above the middle of the reference screen.
   */
  private void initRoomsList() {
    boardLabelStyle = new Label.LabelStyle();
    boardLabelStyle.font = palette.headingFont();

    roundsLabelStyle = new Label.LabelStyle();
    roundsLabelStyle.font = palette.counterFont();

    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.valueOf(palette.colorListBackground));
    pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    pixmap.setBlending(Pixmap.Blending.None);
    pixmap.fill();
    pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
    Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
    Drawable textureBackgroundColor = new TextureRegionDrawable(new TextureRegion(texture));
    pixmap.dispose();

    roomsTable = new Table();
    roomsTable.align(Align.top);
    roomsTable.setOrigin(Align.center);
    roomsTable.setBackground(textureBackgroundColor);
    roomsTable.setTouchable(Touchable.enabled);

    roomsTable.setSize(BoardLayout.getInstance().frameWidth, BoardLayout.getInstance().boardPixels);
    roomsTable.setX((BoardLayout.referenceWidth - roomsTable.getWidth()) / 2);
    roomsTable.setY(BoardLayout.referenceHeight / 2f + BoardLayout.getInstance().baseSize - roomsTable.getHeight() / 2);

    roomsScroll = new ScrollPane(roomsTable, ResourcesManager.getInstance().getSkin());
    roomsScroll.setSize(BoardLayout.getInstance().frameWidth, BoardLayout.getInstance().boardPixels);
    roomsScroll.setX((BoardLayout.referenceWidth - roomsScroll.getWidth()) / 2);
    roomsScroll.setY(BoardLayout.referenceHeight / 2f + BoardLayout.getInstance().baseSize - roomsScroll.getHeight() / 2);
    roomsScroll.setBounds(roomsScroll.getX(), roomsScroll.getY(), roomsScroll.getWidth(), roomsScroll.getHeight());
    // The horizontal bar goes at the bottom and the vertical bar on the left side.
    roomsScroll.setScrollBarPositions(true, false);
    roomsScroll.setScrollbarsVisible(true);
    roomsScroll.setSmoothScrolling(false);
    stage.addActor(roomsScroll);
  }

  /**
   * Builds the column header bar directly on top of the scroll pane, at 0.8 of stripeOffset high.
   * Its three labels take their widths from initStyles. In right-to-left layouts the order is
   * reversed and the alignments flip.
   */
  private void initHeader() {
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.valueOf(palette.colorPanel));
    pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    pixmap.setBlending(Pixmap.Blending.None);
    pixmap.fill();
    pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
    Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
    Drawable textureBackgroundColor = new TextureRegionDrawable(new TextureRegion(texture));
    pixmap.dispose();

    headerTable = new Table();
    headerTable.setOrigin(Align.center);
    headerTable.setSize(BoardLayout.getInstance().frameWidth, BoardLayout.getInstance().stripeOffset * 0.8f);
    headerTable.setX(roomsScroll.getX());
    headerTable.setY(roomsScroll.getY() + roomsScroll.getHeight());
    headerTable.align(Align.center);

    headerTable.setBackground(textureBackgroundColor);
    Label.LabelStyle headerStyle = new Label.LabelStyle();
    headerStyle.font = palette.headingFont();
    headerStyle.fontColor = Color.valueOf(palette.colorHeader);
    Label boardHeaderLabel = new Label(Lang.combine(Lang.getString("board"), ":"), headerStyle);
    boardHeaderLabel.setAlignment(Align.right);
    boardHeaderLabel.setFontScale(FontScaleRatios.footnoteRatio);
    Label sideHeaderLabel = new Label(Lang.combine(Lang.getString("side"), ":"), headerStyle);
    sideHeaderLabel.setAlignment(Align.right);
    sideHeaderLabel.setFontScale(FontScaleRatios.footnoteRatio);
    Label roundsHeaderLabel = new Label(Lang.combine(Lang.getString("rounds"), ":"), headerStyle);
    roundsHeaderLabel.setAlignment(Align.left);
    roundsHeaderLabel.setFontScale(FontScaleRatios.footnoteRatio);

    if (Lang.isCurrentRtl()) {
      boardHeaderLabel.setAlignment(Align.left);
      sideHeaderLabel.setAlignment(Align.left);
      roundsHeaderLabel.setAlignment(Align.right);
      headerTable.add(roundsHeaderLabel).width(cellWidth + buttonWidth).right().padRight(12f);
      headerTable.add(sideHeaderLabel).center();
      headerTable.add(boardHeaderLabel).width(wideCellWidth + cellWidth).expandX().left().padLeft(12f);
      
      stage.addActor(headerTable);
    } else {
      headerTable.add(boardHeaderLabel).width(wideCellWidth + cellWidth).expandX().right().padRight(12f);
      headerTable.add(sideHeaderLabel).center();
      headerTable.add(roundsHeaderLabel).width(cellWidth + buttonWidth).left().padLeft(12f);

      stage.addActor(headerTable);
    }
  }

  /**
   * Creates the loading label without adding it to the stage; showLoadingMessage adds it and
   * hideLoading takes it off.
   */
  private void initLoadingLabel() {
    Label.LabelStyle style = new Label.LabelStyle();
    style.font = palette.headingFont();
    style.fontColor = Color.valueOf(palette.colorLoading);
    loadingLabel = new Label(Lang.getString("loading"), style);
    loadingLabel.setAlignment(Align.center);
    loadingLabel.setTouchable(Touchable.disabled);
    loadingLabel.setFontScale(FontScaleRatios.toolbarRatio);
  }

  /**
   * Runs only when the saved name still equals the localized user string. It then asks serviceApi
   * for the server's name on the calling thread and, if that name is non-empty, saves it and shows
   * it in welcomeLabel. Any other saved name is left alone.
   */
  private void initUserName() {
    if (Gdx.app.getLogLevel() != Application.LOG_NONE) AppLog.logDebug("OnlineMultiplayerScene initUserName start, currThread = " + Thread.currentThread().getName());
    if (GameSettings.getInstance().getUsername().equals(Lang.getString("user"))) {
      String usernameFromServer = ServiceManager.getInstance().serviceApi.getPlayerName();
      if (Gdx.app.getLogLevel() != Application.LOG_NONE) AppLog.logDebug("OnlineMultiplayerScene got USERNAME from server = " + usernameFromServer + ", currThread = " + Thread.currentThread().getName());
      if (usernameFromServer != null && !usernameFromServer.isEmpty()) {
        GameSettings.getInstance().setUsernameFlag(usernameFromServer);
        String userNameFormatted = NameFormat.format(usernameFromServer);
        String welcomeString = Lang.isCurrentRtl() ? userNameFormatted + Lang.combine(Lang.getString("welcome"), " ") : Lang.combine(Lang.getString("welcome"), " ", userNameFormatted);
        welcomeLabel.setText(welcomeString);
      }
    }
  }

  /**
   * Creates the row above the header: the welcome line, the avatar icon that opens the name
   * dialog, and the back icon. Right-to-left layouts put the back icon on the right, rotated 180
   * degrees, with the label to its left and the avatar on the left edge. Left-to-right layouts
   * mirror that.
   */
  private void initWelcomeLabel() {
    String usernameFormatted = NameFormat.format(GameSettings.getInstance().getUsername());
    String displayName = usernameFormatted.matches("(([A-Z]|[a-z])([a-z]*)){" + 3 + "," + 12 + "}") ? usernameFormatted
                                                                                       : usernameFormatted;
    String welcomeString = Lang.isCurrentRtl() ? displayName + Lang.combine(Lang.getString("welcome"), " ") :
                                    Lang.combine(Lang.getString("welcome"), " ", displayName);
    welcomeLabel = new Label(welcomeString, creatorLabelStyle);
    welcomeLabel.setFontScale(FontScaleRatios.listRatio);
    welcomeLabel.setColor(Color.valueOf(palette.colorWelcome));
    welcomeLabel.setAlignment(Align.bottomLeft);
    // Sits 12 pixels above the header's top, using the same 0.8 of stripeOffset that initHeader
    // uses for the header height.
    welcomeLabel.setY(headerTable.getY() + BoardLayout.getInstance().stripeOffset * 0.8f + 12f);

    avatarImage = new Image(ResourcesManager.getInstance().getOnlineRoomsIcPrefs());
    avatarImage.setSize(BoardLayout.getInstance().bezelGap, BoardLayout.getInstance().bezelGap);
    avatarImage.setY(headerTable.getY() + headerTable.getHeight() + 6f);
    avatarImage.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        SoundManager.getInstance().playClickSound();
        showUsernameDialog();
        return true;
      }
    });
    Image backImage = new Image(ResourcesManager.getInstance().getOnlineRoomsIcBack());
    backImage.setSize(BoardLayout.buttonWidth, BoardLayout.buttonWidth);
    backImage.setY(avatarImage.getY());
    backImage.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // The on-screen back icon takes the same path as the device Back key.
        onBackPressed();
        return true;
      }
    });

    if (Lang.isCurrentRtl()) {
      welcomeLabel.setAlignment(Align.bottomRight);
      avatarImage.setX(roomsScroll.getX());
      backImage.setOrigin(backImage.getWidth() / 2, backImage.getHeight() / 2);
      backImage.setRotation(180f);
      backImage.setX(roomsScroll.getX() + roomsScroll.getWidth() - backImage.getWidth());
      welcomeLabel.setX(backImage.getX() - BoardLayout.badgeSize/2 - welcomeLabel.getWidth());
    } else {
      welcomeLabel.setAlignment(Align.bottomLeft);
      backImage.setX(roomsScroll.getX());
      welcomeLabel.setX(backImage.getX() + backImage.getWidth() + BoardLayout.badgeSize/2);
      avatarImage.setX(roomsScroll.getX() + roomsScroll.getWidth() - BoardLayout.getInstance().bezelGap);
    }

    stage.addActor(welcomeLabel);
    stage.addActor(avatarImage);
    stage.addActor(backImage);
  }

  /**
   * A board is unlocked when its enum position is at or before that of the last unlocked board, so
   * the order of the BoardSize constants decides access; for example, with the last unlocked at
   * ordinal 2, ordinals 0 to 2 pass. On request, a locked board also shows a 2-second toast.
   */
  private boolean isBoardUnlocked(BoardSize board, boolean isShowingErrorIfNot) {
    if (board.ordinal() <= GameSettings.getInstance().getLastUnlockedGameBoard().ordinal()) return true;

    if (isShowingErrorIfNot) {
      String errMsgFitted;
      if (Lang.isCurrentRtl()) {
        if (Lang.getLanguage() == Lang.Language.AR) {
          errMsgFitted = Lang.splitLines(Lang.getString("unlock_board_to_get_access"), 30, false);
        } else if (Lang.getLanguage() == Lang.Language.FA) {
          errMsgFitted = Lang.splitLines(Lang.getString("unlock_board_to_get_access"), 30, false);
        } else {
          errMsgFitted = Lang.getFittedText("unlock_board_to_get_access", 30, true);
        }
      } else {
        errMsgFitted = Lang.getString("unlock_board_to_get_access");
      }
      DialogController.INSTANCE.showToast(errMsgFitted, 2.0F);
    }
    return false;
  }

  /**
   * Counts boards that both hold at least one room and are unlocked for this player. Rooms on
   * locked boards do not count as available. A null or empty map also counts as no rooms.
   */
  private boolean noRoomsAvailable() {
    // Example: boards A and B hold 0 and 2 rooms and B is locked, so the count stays 0 and the
    // method returns true.
    boolean noRoomsAvailable = true;
    if (fetchedRooms == null || fetchedRooms.isEmpty()) return true;
    int unlockedBoardsWithRooms = 0;
    for (Map.Entry<BoardSize, Map<String, Room>> boardSizeMapEntry : fetchedRooms.entrySet()) {
      int sizeMapValues = boardSizeMapEntry.getValue().values().size();
      if (sizeMapValues > 0 && isBoardUnlocked(boardSizeMapEntry.getKey(), false)) {
        unlockedBoardsWithRooms++;
      }
    }
    if (unlockedBoardsWithRooms != 0) noRoomsAvailable = false;
    return noRoomsAvailable;
  }

  /**
   * Looks up the cached room, writes its board, the opposite side, the first mark, the rounds and
   * the turn timeout into settings, and then asks the service to join. A key no longer in the
   * cache returns before any setting is written.
   */
  private void joinRoomByKey(BoardSize boardSize, String roomKey) {
    AppLog.logDebug("MultiplayerOnlineScene joinRoom: boardSize = " + boardSize + ", creator roomKey = " + roomKey);
    final Room room = fetchedRooms.get(boardSize).get(roomKey);
    if (room == null) return;

    // The joiner takes the other seed: a CROSS creator gives NOUGHT, and any other creator seed
    // gives CROSS.
    PlayerSide side = room.playerCreatorSeed == Seed.CROSS ? PlayerSide.NOUGHT : PlayerSide.CROSS;
    
    GameSettings.getInstance().setBoardSize(boardSize);
    GameSettings.getInstance().setSide(side);
    GameSettings.getInstance().setFirstStep(Mark.XO);
    GameSettings.getInstance().setOnlineRounds(room.totalRounds);
    GameSettings.getInstance().setOnlineTurnTimeout(room.turnTimeout);

    multiplayerService.joinRoom(boardSize, roomKey);
  }

  /**
   * Delivers the result to the caller's callback; only the runnable posted below calls it.
   */
  private static void invokeCallback(final CallbackResult<Boolean> callback,
                                     final Boolean result) {
    callback.onResult(result);
  }

  // hands the result over to the render thread
  private static Unit invokeCallbackResult(final CallbackResult<Boolean> callback,
                                                final Boolean result) {
    // Returns Unit so that this method can be the body of the Kotlin-typed lambda passed to
    // requestConsent.
    Gdx.app.postRunnable(() -> invokeCallback(callback, result));
    return Unit.INSTANCE;
  }

  /**
   * Runs on the render thread and acts only when the state flips. Going online removes the
   * no-network message from the list area and clears NO_NETWORK. Going offline shows the
   * no-network error, as a toast if the list has rows and in the list area if it does not. For
   * example, false then true hides the error again.
   */
  private void onNetworkStateChanged(Boolean isNetworkEnabled) {
    networkKnown = true;
    AppLog.logDebug("Rooms, callbackNetworkState. lastStateIsNetworkEnabled=" + lastNetworkState + ", curr=" + isNetworkEnabled);
    if (isNetworkEnabled != lastNetworkState) {
      if (isNetworkEnabled) {
        // The loading label is removed only when it is showing the network error, not a no-rooms
        // message.
        if (!lastNetworkState && errorState == ErrorState.NO_NETWORK) {
          hideLoading();
        }
        if (errorState == ErrorState.NO_NETWORK) {
          errorState = ErrorState.NONE;
        }
      } else { // dynamic loss of network
        showNoNetworkError(roomsTable.hasChildren());
      }
    }
    lastNetworkState = isNetworkEnabled;
  }

  /**
   * Auto-match picks a random joinable room. Every early exit that reports an error re-enables the
   * Auto button, which onAutoMatchClicked disabled; a board missing from the cache has no rooms.
   */
  private void onAutoMatchResult(Boolean isAllowed) {
    if (!isAllowed) {
      showNoNetworkError(roomsTable.hasChildren());
      autoButton.setTouchable(Touchable.enabled);
      return;
    }
    if (fetchedRooms == null || fetchedRooms.size() == 0) {
      showNoRoomsToJoinError(true);
      autoButton.setTouchable(Touchable.enabled);
      return;
    }

    AppLog.logDebug("OnlineRooms autoMatch");

    BoardSize randomBoardSize;
    String roomKey;
    if (selectedBoard != BoardSize.BOARD_ALL) {// selected exact board size
      Map<String, Room> roomMap = fetchedRooms.get(selectedBoard);
      if (roomMap == null || roomMap.size() == 0 || !isBoardUnlocked(selectedBoard, false)) {
        showNoRoomsToJoinError(true);
        autoButton.setTouchable(Touchable.enabled);
        return;
      }

      // Picks a random position from 0 to size - 1 and walks the map's values up to it. For
      // example, with three rooms and index 1, it takes the second value in the map's iteration
      // order.
      int index = new Random().nextInt(roomMap.size());
      Room roomExact = null;
      int iterator = 0;
      for (Room r : roomMap.values()) {
        if (iterator == index) {
          roomExact = r;
          break;
        }
        iterator++;
      }
      if (roomExact != null) {
        randomBoardSize = selectedBoard;
        roomKey = roomExact.serverKey;
        joinRoomByKey(randomBoardSize, roomKey);
      }

    } else {
      // Unlocked boards that have rooms are the candidates. A board is drawn first and then a room
      // on it, so each board has the same chance whatever its room count.
      List<BoardSize> boards = new ArrayList<>();
      for (Map.Entry<BoardSize, Map<String, Room>> boardSizeMapEntry : fetchedRooms.entrySet()) {
        int sizeMapValues = boardSizeMapEntry.getValue().values().size();
        if (sizeMapValues > 0 && isBoardUnlocked(boardSizeMapEntry.getKey(), false)) boards.add(boardSizeMapEntry.getKey());
      }
      if (boards.size() == 0) {
        showNoRoomsToJoinError(true);
        autoButton.setTouchable(Touchable.enabled);
        return;
      }
      randomBoardSize = boards.get(new Random().nextInt(boards.size()));

      // This map is non-empty because of the filter above, so nextInt gets a positive bound.
      Map<String, Room> roomMap = fetchedRooms.get(randomBoardSize);
      int indexByMap = new Random().nextInt(roomMap.size());
      Room roomExactByMap = null;
      int iteratorByMap = 0;
      for (Room r : roomMap.values()) {
        if (iteratorByMap == indexByMap) {
          roomExactByMap = r;
          break;
        }
        iteratorByMap++;
      }
      if (roomExactByMap != null) {
        roomKey = roomExactByMap.serverKey;
        joinRoomByKey(randomBoardSize, roomKey);
      }
    }
  }

  /**
   * When the network is allowed, moves to the pre-game scene with Create still disabled. Otherwise
   * it shows the error and enables Create again, which onCreateClicked disabled.
   */
  private void onCreateResult(Boolean isAllowed) {
    if (isAllowed) {
      SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_PRE_GAME);
    } else {
      showNoNetworkError(roomsTable.hasChildren());
      createButton.setTouchable(Touchable.enabled);
    }
  }

  /**
   * While this user has a created room, Back opens a dialog to keep or remove it. Otherwise it
   * calls closeRoom(false), goes to the main menu and shows an interstitial when consent allows
   * ads.
   */
  private void handleBackButton() {
    if (GameSettings.getInstance().isMeCreatedRoom()) { // if CREATOR created room BUT not joined yet
      showCreatedRoomDialog();
    } else {
      multiplayerService.closeRoom(false);
      SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
      if (ConsentChecks.INSTANCE.canShowAds()) {
        ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
      }
    }
  }

  /**
   * Ignored while this user has a created room. Otherwise Auto stays disabled until an error path
   * in onAutoMatchResult or hideJoinDialog enables it.
   */
  private void onAutoMatchClicked() {
    if (GameSettings.getInstance().isMeCreatedRoom())  return;
    autoButton.setTouchable(Touchable.disabled); // do not allow REPEAT clicks
    checkNetworkThen(this::onAutoMatchResult);
  }

  /**
   * Disabled until onCreateResult either leaves the scene or enables it again on a network error.
   */
  private void onCreateClicked() {
    createButton.setTouchable(Touchable.disabled);
    checkNetworkThen(this::onCreateResult);
  }

  /**
   * minus true takes the left board and false takes the right one.
   */
  private void setShowBoard(boolean minus, BoardSize boardSizeToShowLeft, BoardSize boardSizeToShowRight) {
    if (minus) { // < --------
      selectedBoard = boardSizeToShowLeft;
    } else { // -------- >
      selectedBoard = boardSizeToShowRight;
    }
  }

  /**
   * Does nothing when the label is not on the stage.
   */
  private void hideLoading() {
    if (loadingLabel.hasParent()) {
      loadingLabel.remove();
    }
  }

  /**
   * Builds the scene in dependency order: widths and styles, the list, the header, the welcome
   * row, the share icon, the filter button, Create and Auto, then the dialogs and the loading
   * label. Afterwards it starts the room logic, preloads an interstitial when ads are allowed,
   * fetches the server name, registers the network observer and schedules the retry timer.
   */
  @Override
  public void show() {
    AppLog.logDebug("OnlineMultiplayerScene show");
    stage.addActor(createBackgroundTable());
    initStyles();
    initRoomsList();
    initHeader();
    initWelcomeLabel();
    initShareButton();
    initAllBoardsButton();
    initButtons();
    initUsernameDialog();
    initWaitingDialog();
    initLoadingLabel();
    initLogic();
    if (ConsentChecks.INSTANCE.canShowAds()) {
      ServiceManager.getInstance().serviceApi.loadAd(AdType.INTERSTITIAL);
    }
    initUserName();
    ServiceManager.getInstance().serviceApi.addNetObserver(observerInfo);
    runTimerAutoMatch();
    AppLog.logDebug("OnlineMultiplayerScene show end");
  }

  @Override
  public void onBackPressed() {
    handleBackButton();
  }

  /**
   * Updates the cache from a room status change. A WAITING room not yet cached is added; a WAITING
   * room already cached returns with no redraw; any other status removes the room. Rooms on boards
   * without a map are dropped.
   */
  public synchronized void onRoomChanged(BoardSize boardSize, Room room) {
    AppLog.logDebug("OnlineMultiplayerScene onRoomChanged, curr showBoardSize = " + selectedBoard);

    Map<String, Room> boardRooms = fetchedRooms.get(boardSize);
    if (boardRooms == null) return;
    if (room.status == Status.WAITING && boardRooms.containsKey(room.serverKey)) return;
    if (room.status == Status.WAITING) {
      boardRooms.put(room.serverKey, room);
    } else boardRooms.remove(room.serverKey);

    // The list is redrawn only when the changed room's board is on screen.
    if (selectedBoard == BoardSize.BOARD_ALL || boardSize == selectedBoard) {
      // Changes to the room this user created skip the rebuild; rooms are compared by server key.
      if (!room.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) {
        roomsTable.clearChildren();
        roomsTable.invalidate();
        // The rebuild keeps to the board filter, as onRoomFetched does.
        for (Map.Entry<BoardSize, Map<String, Room>> entry : fetchedRooms.entrySet()) {
          for (Room r : entry.getValue().values()) {
            if (selectedBoard == BoardSize.BOARD_ALL || entry.getKey() == selectedBoard
                || r.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) addRoomToUi(entry.getKey(), r);
          }
        }
      }
    }
  }

  /**
   * Records in settings whether room creation succeeded. Success keeps Create disabled. Failure
   * enables it, clears the saved room key and shows a 2-second toast that joins the create-failed
   * and no-network messages.
   */
  public void onCreateRoomResult(final boolean isSucceeded) {
    GameSettings.getInstance().setMeCreatedRoom(isSucceeded);
    if (isSucceeded) {
      createButton.setTouchable(Touchable.disabled);
      createButton.setStyle(createDisabledStyle);
    } else {
      createButton.setTouchable(Touchable.enabled);
      createButton.setStyle(createStyle);
      
      GameSettings.getInstance().setMyRoomKey(null); // reset CreatedGame!
      String toastMsg = Lang.isCurrentRtl() ?
                Lang.splitLines(Lang.combine(Lang.getString("error_failed_to_create_room"), " ",
                        Lang.getString("error_no_network")), 30, false) :
        Lang.combine(Lang.getString("error_failed_to_create_room"), " ", Lang.getString("error_no_network"));
      DialogController.INSTANCE.showToast(toastMsg, 2.0F);
    }
  }
  
  /**
   * Removes the room from the cache. A room that was not cached returns without changing anything,
   * not even the Create button. Otherwise the list is rebuilt when the room's board is on screen.
   */
  public synchronized void onRoomRemoved(BoardSize boardSize, Room room) {
    AppLog.logDebug("OnlineMultiplayerScene onRoomRemoved");
    Map<String, Room> boardRooms = fetchedRooms.get(boardSize);
    if (boardRooms == null) return;
    Room removed = boardRooms.remove(room.serverKey);
    if (removed == null) return;

    if (selectedBoard == BoardSize.BOARD_ALL || boardSize == selectedBoard) {
      roomsTable.clearChildren();
      roomsTable.invalidate();
      for (Map.Entry<BoardSize, Map<String, Room>> entry : fetchedRooms.entrySet()) {
        for (Room r : entry.getValue().values()) {
          if (selectedBoard == BoardSize.BOARD_ALL || entry.getKey() == selectedBoard
              || r.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) addRoomToUi(entry.getKey(), r);
        }
      }
    }

    // When the removed room is the one this user created, the Create button is enabled again
    // because addRoomToUi disables it while the user's own room is listed.
    if (room.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) {// if I am Creator
      createButton.setTouchable(Touchable.enabled);
      createButton.setStyle(createStyle);
    }
  }

  /**
   * Takes a full snapshot of rooms: fetchedRooms becomes the given map in a synchronized view, and
   * a row is added for each room the filter allows. The loading label is hidden only when at least
   * one row is added, so an empty snapshot leaves the current message. Boards missing from the
   * snapshot make later per-room callbacks for them return early.
   */
  public void onRoomsDataResult(Map<BoardSize, Map<String, Room>> mapsBoards) {
    if (AppLog.enabled) AppLog.logDebug("OnlineMultiplayerScene onRoomsDataResult mapsBoards size = " + mapsBoards.size() + ", showGameBoard=" + selectedBoard);
    
    // Clears the table only when the old cache had board entries; the constructor gives it one per
    // unlocked board.
    if (fetchedRooms.size() > 0) roomsTable.clearChildren();
    if (AppLog.enabled) AppLog.logDebug("OnlineMultiplayerScene before init fetchedRooms.size=" + fetchedRooms.size());
    fetchedRooms = Collections.synchronizedMap(mapsBoards);
    if (AppLog.enabled) AppLog.logDebug("OnlineMultiplayerScene after init fetchedRooms.size=" + fetchedRooms.size() + ", myCreatedRoomServerKey=" + GameSettings.getInstance().getMyRoomKey());
    for (Map.Entry<BoardSize, Map<String, Room>> entry : fetchedRooms.entrySet()) {
      Iterator<Room> iterator = entry.getValue().values().iterator();
      BoardSize key = entry.getKey();
      while (iterator.hasNext()) {
        Room next = iterator.next();
        AppLog.logDebug("OnlineMultiplayerScene onRoomsDataResult iterate board = " + key);
        if (selectedBoard == BoardSize.BOARD_ALL || key == selectedBoard
            // the room is on another board but was created by this user
            || next.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) {
          hideLoading();
          if (errorState == ErrorState.NO_ROOMS_TO_JOIN) errorState = ErrorState.NONE;
          addRoomToUi(entry.getKey(), next);
        }
      }
    }
  }

  /**
   * Unless the pause comes from sharing or a fullscreen ad, stops room observation and resets. For
   * a creator, the service keeps the room alive and the local own-room state is cleared; a joiner
   * whose countdown reached 0 has the join cancelled. The network observer is removed in every
   * case.
   */
  @Override
  public void pause() {
    AppLog.logDebug("OnlineMultiplayerScene PAUSE lastAction = " + GameSettings.getInstance().getLastAction());
    if (GameSettings.getInstance().getLastAction() != LastAction.SHARE
        && GameSettings.getInstance().getLastAction() != LastAction.AD_FULLSCREEN_SHOWING) {
      multiplayerService.stopObserving();

      if (GameSettings.getInstance().isMeCreatedRoom()) {
        multiplayerService.keepRoomAlive(true);
        createButton.setTouchable(Touchable.enabled);
        createButton.setStyle(createStyle);
        GameSettings.getInstance().setMyRoomKey(null); // reset CreatedGame!
        GameSettings.getInstance().setMeCreatedRoom(false);
      } else if (countdown == 0) {
        multiplayerService.cancelJoin();
      }

      roomsTable.clearChildren();
      // Empties every per-board map but keeps the board keys, so per-room callbacks after resume
      // are still accepted.
      for (BoardSize board : fetchedRooms.keySet()) fetchedRooms.get(board).clear();
    }

    ServiceManager.getInstance().serviceApi.removeNetObserver(observerInfo);
  }

  /**
   * Steps the board filter. A tap on the right half passes true and moves to next, the left half
   * moves to previous; setShowBoard takes them as its left and right boards.
   */
  protected void onBoardChanged(boolean minus) {
    setShowBoard(minus, selectedBoard.next(true),
            selectedBoard.previous(true));
    // The label and style change before the rows are rebuilt.
    updateBoardLabel(); // set the text labels
    refreshRoomList();
  }

  /**
   * Reverses pause(): restarts room observation for the boards the settings now allow and
   * registers the network observer again.
   */
  @Override
  public void resume() {
    AppLog.logDebug("OnlineMultiplayerScene RESUME");
    if (multiplayerService != null) {
      multiplayerService.observeRooms(GameSettings.getInstance().getAvailableBoards(), ObserveRoomsStatus.SHOW);
    }
    ServiceManager.getInstance().serviceApi.addNetObserver(observerInfo);
  }

  /**
   * Adds one room to the cache and, if the filter shows it, appends its row. A duplicate key
   * returns at once without a second row, and a board without a map drops the room.
   */
  public synchronized void onRoomFetched(BoardSize boardSize, Room room) {
    if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
      String roomCreatorName = room.playerCreatorDisplayName;
      AppLog.logDebug("OnlineMultiplayerScene roomFetched board = " + boardSize + ", room creator = " + roomCreatorName);
      if (fetchedRooms != null && fetchedRooms.get(boardSize) != null) {
        AppLog.logDebug("OnlineMultiplayerScene roomFetched, fetchedRooms size = " + fetchedRooms.size() + ", is ROOM already in map = " + fetchedRooms.get(boardSize).containsKey(room.serverKey));
      }
    }
    Map<String, Room> boardRooms = fetchedRooms.get(boardSize);
    if (boardRooms == null) return;
    if (!boardRooms.containsKey(room.serverKey)) {
      boardRooms.put(room.serverKey, room);
    } else return;
    if (selectedBoard == BoardSize.BOARD_ALL || boardSize == selectedBoard
        // the room is on another board but was created by this user
        || room.serverKey.equals(GameSettings.getInstance().getMyRoomKey())) {
      hideLoading();
      if (errorState == ErrorState.NO_ROOMS_TO_JOIN) errorState = ErrorState.NONE;
      addRoomToUi(boardSize, room);
    }
  }

  /**
   * Shows the selected board's description. A board outside unlockedBoards gets the
   * danger-coloured locked style, while BOARD_ALL always gets the normal one.
   */
  protected void updateBoardLabel() {
    if (selectedBoard == BoardSize.BOARD_ALL || unlockedBoards.contains(selectedBoard)) {
      allBoardsButton.setStyle(this.allBoardsStyle);
    } else {
      allBoardsButton.setStyle(this.allBoardsLockedStyle);
    }
    allBoardsButton.getLabel().setText(BoardUtilsKt.describeBoardSize(selectedBoard));
    AppLog.logDebug("OnlineRooms showGameBoard = " + selectedBoard);
  }

  /**
   * Refills the field with the saved name and resets the title, which a failed Save may have
   * turned into an error, before showing the dialog.
   */
  public void showUsernameDialog() {
    usernameField.setText(GameSettings.getInstance().getUsername());
    usernameField.setBounds(usernameField.getX(), usernameField.getY(), usernameField.getWidth(), usernameField.getHeight());
    usernameDialog.getTitleLabel().setText(Lang.getString("change_username"));
    usernameDialog.getTitleLabel().setColor(Color.valueOf(palette.colorTitle));
    usernameDialog.show(stage);
  }

  /**
   * Shows the joiner's waiting dialog for the named creator and starts a once-per-second countdown
   * on the shared Timer. It also clears the created-room flag in settings.
   */
  public void showWaitingDialog(String player) {
    GameSettings.getInstance().setMeCreatedRoom(false);
    creatorName = player;
    String waitingMessage = Lang.isCurrentRtl() ? Lang.splitLines(Lang.combine(Lang.getString("waiting_for"), " ", creatorName, " ", Lang.getString("confirmation"), "."), 24, false) :
            Lang.combine(Lang.getString("waiting_for"), " ", creatorName, " ", Lang.getString("confirmation"), ".");
    waitingLabel.setText(waitingMessage);
    waitingLabel.setWrap(!Lang.isCurrentRtl());
    countdown = 30;

    // The first run is immediate and shows 30, the next shows 29, and so on. The label turns
    // danger-coloured when it shows 10. The run after the one that shows 1 finds countdown at 0:
    // it hides the dialog, shows a 3-second declined toast and cancels the join.
    Timer.instance().scheduleTask(new Timer.Task() {
      @Override
      public void run() {
        if (countdown == 0) {
          countdownLabel.setText("0");
          hideJoinDialog();
          String declinedString = Lang.isCurrentRtl() ? Lang.splitLines(Lang.combine(creatorName, " ", Lang.getString("declined_your_join")), 30, false) :
                                           Lang.combine(creatorName, " ", Lang.getString("declined_your_join"));
          DialogController.INSTANCE.showToast(declinedString, 3f);
          multiplayerService.cancelJoin();
        } else {
          if (countdown == 10) countdownLabel.setColor(Color.valueOf(palette.colorDanger));
          countdownLabel.setText(String.valueOf(countdown--));
        }
      }
    }, 0, 1);
    joinDialog.show(stage);
  }

  /**
   * Removes the label and adds it again so it is the stage's last actor and draws on top. It wraps
   * at frameWidth - 28 and is centred on the reference screen. A null color keeps the label's
   * current tint.
   */
  private void showLoadingMessage(String text, String color) {
    loadingLabel.remove();
    loadingLabel.setText(text);
    loadingLabel.setWrap(true);
    loadingLabel.setWidth(BoardLayout.frameWidth - 28);
    loadingLabel.setAlignment(Align.center);
    loadingLabel.setX((BoardLayout.referenceWidth / 2f) - (loadingLabel.getWidth() / 2));
    loadingLabel.setY((BoardLayout.referenceHeight / 2f) - (loadingLabel.getHeight() / 2));
    if (color != null) loadingLabel.setColor(Color.valueOf(color));
    stage.addActor(loadingLabel);
  }

  /**
   * Sets errorState to NO_NETWORK and shows the no-network text: as a 5-second toast when the list
   * has rows, otherwise in the list area in the danger colour. The text is fitted the same way as
   * in showNoRoomsToJoinError.
   */
  private void showNoNetworkError(boolean isRoomsHaveData) {
    errorState = ErrorState.NO_NETWORK;
    
    String errMsg = "";
    if (Lang.isCurrentRtl()) {
      if (Lang.getLanguage() == Lang.Language.AR) {
        errMsg = Lang.splitLines(Lang.getString("error_no_network"), 30, false);
      } else if (Lang.getLanguage() == Lang.Language.FA) {
        errMsg = Lang.splitLines(Lang.getString("error_no_network"), 30, false);
      } else {
        errMsg = Lang.getFittedText("error_no_network", 30, true);
      }
    } else {
      errMsg = Lang.getString("error_no_network");
    }
    if (isRoomsHaveData) {
      DialogController.INSTANCE.showToast(errMsg, 5f);
    } else {
      showLoadingMessage(errMsg, palette.colorDanger);
    }
  }

  /**
   * Shows a 2-second join-failed toast, fitted the same way as the other error messages.
   */
  public void showJoinFailedError() {
    String errMsgFitted;
    if (Lang.isCurrentRtl()) {
      if (Lang.getLanguage() == Lang.Language.AR) {
        errMsgFitted = Lang.splitLines(Lang.getString("error_failed_to_join"), 30, false);
      } else if (Lang.getLanguage() == Lang.Language.FA) {
        errMsgFitted = Lang.splitLines(Lang.getString("error_failed_to_join"), 30, false);
      } else {
        errMsgFitted = Lang.getFittedText("error_failed_to_join", 30, true);
      }
    } else {
      errMsgFitted = Lang.getString("error_failed_to_join");
    }
    DialogController.INSTANCE.showToast(errMsgFitted, 2.0F);
  }

  /**
   * Clears every task on the shared Timer instance. This stops the countdown and also any
   * retry-timer run still pending. It then closes the dialog and enables Auto again.
   */
  public void hideJoinDialog() {
    AppLog.logDebug("MultiplayerOnlineScene hideJoinDialog");
    Timer.instance().clear();
    joinDialog.cancel();
    joinDialog.hide();
    autoButton.setTouchable(Touchable.enabled);
  }

  /**
   * Builds a new dialog on each call that tells the creator their room exists. OK leaves through
   * closeRoom(false); remove calls closeRoom(true) and clears the own-room flag and key. Both go
   * to the main menu and may show an interstitial. Arabic and Farsi get the full score width with
   * no side spacing.
   */
  public void showCreatedRoomDialog() {
    Skin skin = ResourcesManager.getInstance().createDefaultSkin();
    Dialog dialog = new Dialog("", skin, "default");
    dialog.setWidth(BoardLayout.getInstance().scoreWidth);
    dialog.getBackground().setMinWidth(BoardLayout.getInstance().scoreWidth);
    dialog.getContentTable().align(Align.center);

    int textWidth = ((int) BoardLayout.getInstance().scoreWidth - 12);
    String confirmationMsgFitted;
    float confirmationLabelPadHorizontal = 6f; // Default padding horizontal
    if (Lang.isCurrentRtl()) {
      if (Lang.getLanguage() == Lang.Language.AR) {
        textWidth = ((int) BoardLayout.getInstance().scoreWidth);
        confirmationMsgFitted = Lang.splitLines(Lang.getString("notify_about_created_room_on_back"), 30, false);
        confirmationLabelPadHorizontal = 0f;
      } else if (Lang.getLanguage() != Lang.Language.FA) {
        confirmationMsgFitted = Lang.getFittedText("notify_about_created_room_on_back", 26, true);
      } else {
        textWidth = ((int) BoardLayout.getInstance().scoreWidth);
        confirmationMsgFitted = Lang.splitLines(Lang.getString("notify_about_created_room_on_back"), 30, false);
        confirmationLabelPadHorizontal = 0f;
      }
    } else {
      confirmationMsgFitted = Lang.getString("notify_about_created_room_on_back");
    }
    final Label confirmBackLabel = new Label(confirmationMsgFitted, skin);
    confirmBackLabel.setWrap(!Lang.isCurrentRtl());
    confirmBackLabel.setFontScale(FontScaleRatios.iconChipRatio);
    confirmBackLabel.setAlignment(Lang.isCurrentRtl() ? 18 : 10);
    dialog.getContentTable().add(confirmBackLabel).width(textWidth)
                  .spaceLeft(confirmationLabelPadHorizontal)
                  .spaceRight(confirmationLabelPadHorizontal)
                  .padTop(30f)
                  .padBottom(30f)
                  .center()
                  .row();

    final Label okButton = new Label(Lang.getString("ok"), skin);
    okButton.setOrigin(Align.center);
    okButton.setAlignment(Align.center);
    okButton.setFontScale(FontScaleRatios.badgeRatio);
    okButton.setColor(Color.valueOf(palette.colorSuccess));
    okButton.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        okButton.addAction(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));
        SoundManager.getInstance().playClickSound();

        multiplayerService.closeRoom(false);
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);

        dialog.cancel();
        dialog.hide();
        dialog.remove();
        if (ConsentChecks.INSTANCE.canShowAds()) {
          ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
        }
        return true;
      }
    });

    final Label removeRoomButton = new Label(Lang.getString("remove_created_room"), skin);
    removeRoomButton.setOrigin(Align.center);
    removeRoomButton.setAlignment(Align.center);
    removeRoomButton.setFontScale(FontScaleRatios.badgeRatio);
    removeRoomButton.setColor(Color.valueOf(palette.colorDanger));
    removeRoomButton.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        removeRoomButton.addAction(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.smooth),
                Actions.scaleTo(1f, 1f, 0.05f, Interpolation.smooth)));
        SoundManager.getInstance().playClickSound();

        multiplayerService.closeRoom(true);
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
        
        GameSettings.getInstance().setMeCreatedRoom(false);
        GameSettings.getInstance().setMyRoomKey(null);
        dialog.cancel();
        dialog.hide();
        dialog.remove();
        if (ConsentChecks.INSTANCE.canShowAds()) {
          ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
        }
        return true;
      }
    });

    Pixmap buttonTablePixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    buttonTablePixmap.setColor(Color.valueOf(palette.colorSaveButton));
    buttonTablePixmap.setFilter(Pixmap.Filter.NearestNeighbour);
    buttonTablePixmap.fill();
    buttonTablePixmap.fillRectangle(0, 0, buttonTablePixmap.getWidth(), buttonTablePixmap.getHeight());
    Texture buttonTableTexture = new Texture(buttonTablePixmap, Pixmap.Format.RGBA8888, false);
    Drawable buttonTableBackground = new TextureRegionDrawable(new TextureRegion(buttonTableTexture));
    buttonTablePixmap.dispose();
    dialog.getButtonTable().setBackground(buttonTableBackground);
    dialog.getButtonTable().padBottom(6f);
    if (Lang.isCurrentRtl()) {
      dialog.getButtonTable().add(removeRoomButton).right().pad(6f).expandX().padLeft(10f);
      dialog.getButtonTable().add(okButton).right().width(BoardLayout.getInstance().scoreWidth / 4).pad(6f);
    } else {
      dialog.getButtonTable().add(okButton).left().pad(6f).width(BoardLayout.getInstance().scoreWidth / 4);
      dialog.getButtonTable().add(removeRoomButton).right().pad(6f).expandX().padRight(10f);
    }

    // Back and Home close the dialog with result true; neither button action runs then.
    dialog.key(Input.Keys.BACK, Boolean.TRUE).key(Input.Keys.HOME, Boolean.TRUE);
    dialog.show(stage);
  }

  /**
   * Only unregisters the network observer; widgets and timer tasks are left as they are.
   */
  @Override
  public void hide() {
    AppLog.logDebug("OnlineMultiplayerScene HIDE");
    ServiceManager.getInstance().serviceApi.removeNetObserver(observerInfo);
  }

  /**
   * Schedules the rooms retry task to run first after timerDelay (12) seconds and then every 10
   * seconds, with a repeat count of 2. Cycle 1 asks the service for rooms again if none are
   * usable. Cycle 2 shows the no-rooms message in the list area if there are still none. Either
   * cycle cancels the task once usable rooms exist.
   */
  private void runTimerAutoMatch() {
    lastTimerMillis = System.currentTimeMillis();

    Timer.instance().scheduleTask(new Timer.Task() {
      @Override
      public void run() {
        AppLog.logDebug("runTimerFirstTimeDialogShowed in timer run: cycle = " + timerCycle);
        if (timerCycle == 1) {
          if (noRoomsAvailable()) {
            multiplayerService.observeRooms(GameSettings.getInstance().getAvailableBoards(), ObserveRoomsStatus.SHOW);
          } else {
            cancel();
          }
        } else if (timerCycle == 2) {
          if (noRoomsAvailable()) {
            showNoRoomsToJoinError(false);
          } else {
            cancel();
          }
        }
        timerCycle++;
      }
    }, timerDelay, 10, 2);
  }

  /**
   * Handlers clear only their own kind: rooms arriving clear NO_ROOMS_TO_JOIN, and the network
   * returning clears NO_NETWORK.
   */
  private enum ErrorState {
    NO_NETWORK, NO_ROOMS_TO_JOIN, NONE
  }
}
