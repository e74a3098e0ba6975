/*
 * Base for game controllers: builds the board with the seeds chosen in settings, runs the start
 * countdown, and updates the scene for turns, scores and the winning line. Subclasses supply input
 * handling, round start, move placement and round end. It acts as its own tile and placement
 * listener, and copies the board's static size into its own statics once the board exists.
 */
package app.ai;

import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import app.debug.AppLog;
import app.game.GameSettings;
import app.game.PlayerSide;
import app.scene.GameScene;
import com.veldenix.shared.multiplayer.data.Seed;
import com.badlogic.gdx.utils.Timer;
import game.tiles.PlacementListener;
import game.tiles.SeedTile;
import game.tiles.TileListener;
import app.checker.Easings;

public abstract class GameController implements PlacementListener, TileListener {
	protected GameBoard board;

	// interact with touch, get info about game state
	protected GameScene view;

	protected String tag = "GameLogic";

	public static int boardRows;
	public static int boardCols;

	protected int[] lastMove = {-1, -1};

	private int countdownStart = 3;
	private int countdown;

    protected boolean roundStarted;
    protected boolean isAnimating;
    protected boolean roundOver;
	
	public GameController(GameScene screen) {
		view = screen;

		Seed player1;
		Seed player2;

		// The chosen side becomes player1; player2, which GameBoard gives to the AI strategy, gets
		// the other seed.
		if (GameSettings.getInstance().getSide() == PlayerSide.CROSS) {
			player1 = Seed.CROSS;
			player2 = Seed.NOUGHT;
		}
		else {
			player1 = Seed.NOUGHT;
			player2 = Seed.CROSS;
		}

		board = new GameBoard(player1, player2);

		roundStarted = false;
		isAnimating = false;
		roundOver = false;

		// Must follow the GameBoard constructor, which is what sets GameBoard.rows and cols from
		// settings.
		boardRows = GameBoard.rows;
		boardCols = GameBoard.cols;

		if (AppLog.enabled)
			AppLog.logDebugTagged(tag, "diff: " +  GameSettings.getInstance().getDifficulty() + ", firstStep = " + GameSettings.getInstance().getFirstStep());
	}

	public abstract void setInputEnabled(boolean enable);

	protected abstract void startNewRound();

	public abstract void placeMove(int column); 

	// counts down on the start timer and starts a new round when it runs out
	protected void autoStartNewRound() {
        AppLog.logDebugTagged(tag, "GameLogic autoStartNewRound");

        // One more than countdownStart because the final tick only starts the round: with 3, the
        // task shows 3, 2, 1 at 0.5, 1.5 and 2.5 seconds and starts the round at 3.5.
        countdown = countdownStart + 1;

        // Repeats every second after a half-second delay until it clears the timer itself.
        Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                if(countdown == 1) {
                	view.hideStartTimer();
                	
                	// Clears every task on the shared Timer instance, not only this one, which
                	// stops the repeating countdown before the round starts.
                	Timer.instance().clear();
                	startNewRound();
                	return;
                }
                
                view.setStartTimeText(--countdown);
                view.showStartTimer();
            }
        }, 0.5f, 1);
    }

    public void clearCaches() {
    	AppLog.logDebugTagged(tag, "CLEAR!");
    	
    	// Unlike reset(), the Group.clear() call below also removes the group's actions and
    	// listeners, not just its children.
    	BoardState.points.clear();
        BoardState.startGroup.clear();
        BoardState.columnWidths.clear();
        BoardState.tilesByName.clear();
        BoardState.poolTiles.clear();
        BoardState.boardGroup.clear();
    }

    public abstract void onRoundEnd();

    public int[] getScores() {
        // Ordered as cross wins, draws, nought wins.
        int[] scores = new int[3];

        scores[0] = board.crossWins;
        scores[1] = board.drawCount;
        scores[2] = board.noughtWins;

        return scores;
    }

    public TileListener getMoveListener() {
        return this;
    }

    public PlacementListener getRoundListener() {
        return this;
    }

    public boolean isGameOver() { return board.isGameOver; }

    protected void showTurn(Seed seed){
	    // The turn indicator shows when the seed is player1's.
	    view.setPlayerTurnVisible(seed == board.player1);
	    BoardState.tileAnimator.setSeed(seed);
	    
	    // Places the animator over the leftmost column that still has room; when every column is
	    // full it keeps its previous position.
	    int freeCol = board.firstEmptyColumn();
	    
	    if (freeCol != -1) {
	    	BoardState.tileAnimator.setStartPosition(freeCol);
	    }
    }

    protected void markWinningCombination() {
        AppLog.logDebugTagged(tag, "markWinningCombination");

        for (Cell cell : board.winningCells) {
            // Built inside the loop so each tile gets its own action instance; the tile shrinks to
            // 0.8 over one second and grows back over one second.
            SequenceAction zoom = new SequenceAction(
                    Actions.scaleTo(0.8f, 0.8f, 1.0f, Easings.pulse),
                    Actions.scaleTo(1.0f, 1.0f, 1.0f, Easings.pulse)
            );

            // Tiles are keyed by the row and column numbers concatenated, e.g. row 2, column 5
            // gives "25".
            SeedTile seedTile = BoardState.tilesByName.get("" + cell.getRow() + cell.getColumn());
            
            if (seedTile != null) {
                // Drops earlier actions so the forever pulse does not run on top of them.
                seedTile.clearActions();
                seedTile.addAction(Actions.forever(zoom));
            }
        }
    }

    public void refreshScoreLabels() {
        view.txtScoreX.setText("" + board.crossWins);
        view.txtScoreTie.setText("" + board.drawCount);
        view.txtScoreO.setText("" + board.noughtWins);
    }
}
