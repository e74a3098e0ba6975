/*
 * Picks a move for the AI's seed, using scripted or random openings, direct win-or-block checks
 * later in the game, and otherwise a depth-limited alpha-beta search. The search places and
 * removes seeds directly in logic.cells and calls the subclass's evaluateBoard at the leaves;
 * evaluateBoard can build on scoreLine to rate four-cell lines. In easy mode, isRandomLastMove
 * carries state between calls, so the call right after a random pick from the early or late branch
 * always searches.
 */
package app.ai;

import app.debug.AppLog;
import app.game.GameSettings;
import com.veldenix.shared.multiplayer.data.Seed;
import app.util.RandomSource;

import java.util.List;

/**
 * Shared search and scoring for the board-size strategies. Subclasses supply evaluateBoard,
 * updateDepthAndScores and the random-move hooks. Scores are from mySeed's side: positive favours it,
 * negative favours opponentSeed.
 */
public abstract class MinimaxAi extends BaseAiStrategy {
	protected int depth;
	
	/**
	 * With these values, chainValue steps a run from 1 to 10 to 20 to 80 as more cells of one seed
	 * are found.
	 */
	protected int scoreSingle = 1;
	protected int scoreDouble = 10;
	protected int scoreTriple = 20;
	protected int scoreQuad = 80;
	protected int scoreNone = 0;
	
	protected boolean isRandomLastMove = false;

	public MinimaxAi(GameBoard logic, int depth, int[][] priorityTable) {
		super(logic, priorityTable);
		
		this.depth = depth;
	}

	private int chainValue(Seed seed, int score) {
	    // Empty cells keep the running score, so gaps do not break a run: mine, empty, mine gives
	    // 1, 1, 10.
	    if (seed == Seed.EMPTY) return score;

	    int sign = (seed == mySeed) ? 1 : -1;
	    int next = scoreSingle;

	    int abs = Math.abs(score);
	    // Moves the magnitude up one rung and applies the seed's sign; from 0 the chain starts at
	    // scoreSingle, and isBlocked is checked first so the sign never flips here.
	    if (abs == scoreSingle) next = scoreDouble;
	    else if (abs == scoreDouble) next = scoreTriple;
	    else if (abs == scoreTriple) next = scoreQuad;

	    return next * sign;
	}

	private boolean isBlocked(Seed seed, int score) {
	    // A line holding both seeds is blocked, while a zero score (only empties so far) is never
	    // blocked.
	    return (seed == mySeed && score < 0) || (seed == opponentSeed && score > 0);
	}

	protected int scoreLine(int r1, int c1, int r2, int c2, int r3, int c3, int r4, int c4) {
	    // Returns 0 for a mixed line and otherwise a signed run value, e.g. opponent, empty,
	    // opponent, opponent gives -1, -1, -10, -20, so the result is -20.
	    int score = 0;

	    if (logic.cells[r1][c1].seed == mySeed) score = scoreSingle;
	    else if (logic.cells[r1][c1].seed == opponentSeed) score = -scoreSingle;

	    if (isBlocked(logic.cells[r2][c2].seed, score)) return 0;
	    score = chainValue(logic.cells[r2][c2].seed, score);

	    if (isBlocked(logic.cells[r3][c3].seed, score)) return 0;
	    score = chainValue(logic.cells[r3][c3].seed, score);

	    if (isBlocked(logic.cells[r4][c4].seed, score)) return 0;
	    score = chainValue(logic.cells[r4][c4].seed, score);

	    return score;
	}

	protected abstract int evaluateBoard();

	// Alpha-beta search; returns {score, row, col}, where score is the final alpha (own turn) or beta (opponent's turn)
	protected int[] minimax(int depth, Seed player, int alpha, int beta) {
	    List<int[]> moves = getCandidateMoves();

	    // A position with no candidates or no depth left is scored directly and carries no move.
	    if (moves.isEmpty() || depth == 0) {
	        return new int[] { evaluateBoard(), -1, -1 };
	    }

	    int bestRow = -1, bestCol = -1;

	    if (player == mySeed) {
	        for (int[] move : moves) {
	            // Each move is applied to the real cells and undone before any cutoff break, so
	            // the board is unchanged when the search returns.
	            logic.cells[move[0]][move[1]].seed = player;

	            int score = minimax(depth - 1, opponentSeed, alpha, beta)[0];
	            // Only a strict improvement records a move, so if no child beats the incoming
	            // alpha the row and column stay -1; at the root alpha starts at Integer.MIN_VALUE.
	            if (score > alpha) {
	                alpha = score;
	                bestRow = move[0];
	                bestCol = move[1];
	            }

	            logic.cells[move[0]][move[1]].seed = Seed.EMPTY;

	            // Cutoff: the minimizing caller already has a reply no higher than beta, so the
	            // remaining moves here cannot be chosen.
	            if (alpha >= beta) break;
	        }
	    } else {
	        for (int[] move : moves) {
	            logic.cells[move[0]][move[1]].seed = player;

	            int score = minimax(depth - 1, mySeed, alpha, beta)[0];
	            if (score < beta) {
	                beta = score;
	                bestRow = move[0];
	                bestCol = move[1];
	            }

	            logic.cells[move[0]][move[1]].seed = Seed.EMPTY;

	            if (alpha >= beta) break;
	        }
	    }

	    // After a cutoff the returned score is a bound rather than an exact value; callers only
	    // use the row and column at the root.
	    return new int[] { (player != mySeed) ? beta : alpha, bestRow, bestCol };
	}
	
	public int[] getMove() {
	    // Always takes the medium path.
	    return chooseMediumMove();
	}	

	protected int[] chooseEasyMove() {
	    int moveCount = logic.moveCount;

	    // 1st move
	    if (moveCount < 2) {
	        AppLog.logDebug("AICompMinimax moveForEasyDiff countXO < 2");

	        // When random(1) returns 0, the first move is random even if firstMoves is set.
	        if (RandomSource.random(1) == 0) {
	            return makeRandomFirstMove();
	        }

	        return (firstMoves != null) ? makePreservedFirstMove() : makeRandomFirstMove();
	    }

	    // Early/mid game
	    if (moveCount < GameSettings.getInstance().getWinLength() * 2 - 3
	            && !isRandomLastMove && RandomSource.random(1) == 1) {

	        // The threshold is winLength * 2 - 3, e.g. 5 moves for winLength 4; setting the flag
	        // makes the next call skip both random branches and search.
	        AppLog.logDebug("AICompMinimax moveForEasyDiff countXO < 5");
	        isRandomLastMove = true;

	        return pickRandomMove(getCandidateMoves());
	    }

	    // Late game
	    if (!isRandomLastMove && RandomSource.random(1) == 1) {
	        AppLog.logDebug("AICompMinimax moveForEasyDiff stage 3, isRandomLastMove=false");

	        List<int[]> moves = getCandidateMoves();
	        // Looks for the AI's own win first, then for a block of the opponent; -1 in either
	        // coordinate means nothing was found.
	        int[] move = findWinningOrBlockingMove(moves, mySeed);

	        if (move[0] == -1 || move[1] == -1) {
	            move = findWinningOrBlockingMove(moves, opponentSeed);
	            if (move[0] == -1 || move[1] == -1) {
	                isRandomLastMove = true;
	                return pickRandomMove(moves);
	            } else {
	                isRandomLastMove = false;
	                return move;
	            }
	        } else {
	            isRandomLastMove = false;
	            return move;
	        }
	    } else {
	        AppLog.logDebug("AICompMinimax moveForEasyDiff stage 3, isRandomLastMove=true");
	        // Reached after a random pick or when the random draw says no; clearing the flag lets
	        // the next call go random again.
	        isRandomLastMove = false;

	        // Depth and scores are picked before each search so minimax works on the current position.
	        updateDepthAndScores();
	        int[] m = minimax(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        return new int[] { m[1], m[2] };
	    }
	}

	protected int[] chooseMediumMove() {
	    int moveCount = logic.moveCount;

	    // 1st move
	    if (moveCount == 0) {
	        return (firstMoves != null) ? makePreservedFirstMove() : makeRandomFirstMove();
	    }

	    // 2nd move
	    if (moveCount == 1) {
	        // On the reply move, uses a subclass-supplied random move if one exists, otherwise the
	        // preserved opening.
	        return hasRandomMove() ? randomMove() : makePreservedFirstMove();
	    }

	    // Early game
	    if (moveCount < GameSettings.getInstance().getWinLength() * 2 - 3) {
	        updateDepthAndScores();
	        int[] m = minimax(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        return new int[] { m[1], m[2] };
	    }

	    // Late game
	    List<int[]> moves = getCandidateMoves();
	    int[] move = findWinningOrBlockingMove(moves, mySeed);

	    // Only the row is checked before trying a block; the combined check below decides whether
	    // to fall back to the search.
	    if (move[0] == -1) {
	        move = findWinningOrBlockingMove(moves, opponentSeed);
	    }

	    if (move[0] == -1 || move[1] == -1) {
	        updateDepthAndScores();
	        int[] m = minimax(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        return new int[] { m[1], m[2] };
	    } else {
	        return move;
	    }
	}
	
	protected int[] chooseHardMove() {
	    int moveCount = logic.moveCount;

	    // First move
	    if (moveCount == 0) {
	        return (firstMoves != null) ? makePreservedFirstMove() : makeRandomFirstMove();
	    }

	    // Second move
	    if (moveCount == 1 && RandomSource.random(1) == 0) {
	        // Happens only when random(1) returns 0; otherwise the second move falls through to
	        // the early-game search whenever 1 is below winLength * 2 - 3.
	        return makePreservedOnFreeRandomMove();
	    }

	    // Early game
	    if (logic.moveCount < GameSettings.getInstance().getWinLength() * 2 - 3) {
	        updateDepthAndScores();
	        int[] m = minimax(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        return new int[] { m[1], m[2] };
	    }

	    // Late game
	    List<int[]> moves = getCandidateMoves();
	    int[] move = findWinningOrBlockingMove(moves, mySeed);

	    if (move[0] == -1) {
	        move = findWinningOrBlockingMove(moves, opponentSeed);
	    }

	    if (move[0] == -1 || move[1] == -1) {
	        updateDepthAndScores();
	        int[] m = minimax(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        return new int[] { m[1], m[2] };
	    } else {
	        return move;
	    }
	}

	
	abstract int[] randomMove();
	abstract boolean hasRandomMove();
	
	/**
	 * Called before every search so the subclass can set depth and the score ladder for the
	 * current position.
	 */
	protected abstract void updateDepthAndScores();
}
