/*
 * Posted to the main thread by AwaitMoveTask once a move exists. It passes the move to the waiting
 * callback as a Cell, then calls moveInStartArea with that move's column.
 */
package app.ai;

import com.veldenix.shared.sam.CallbackResult;

class DeliverResultTask implements Runnable {
   final AwaitMoveTask awaitTask;

   DeliverResultTask(AwaitMoveTask awaitTask) {
      this.awaitTask = awaitTask;
   }

   @Override
   public void run() {
      AwaitMoveTask task = this.awaitTask;
      CallbackResult result = task.result;
      int[] move = task.logic.lastMove;
      result.onResult(new Cell(move[0], move[1]));
      BoardState.tileAnimator.moveInStartArea(this.awaitTask.logic.lastMove[1]);
   }
}
