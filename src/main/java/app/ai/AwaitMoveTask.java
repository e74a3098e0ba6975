/*
 * Timer task that polls OnePlayerLogic.lastMove until the background search has replaced both -1
 * markers. It then posts DeliverResultTask to the main thread and cancels itself, so the move is
 * delivered only once.
 */
package app.ai;

import app.platform.Logger;

import com.veldenix.shared.sam.CallbackResult;

import java.util.TimerTask;

class AwaitMoveTask extends TimerTask {
   final OnePlayerLogic logic;
   final CallbackResult result;

   AwaitMoveTask(OnePlayerLogic logic, CallbackResult result) {
      this.logic = logic;
      this.result = result;
   }

   @Override
   public void run() {
      if (Logger.platform.getDebugLevel() != 0) {
         Logger platform = Logger.platform;
         int[] cell = this.logic.lastMove;
         platform.log("xo", "GameLogic, compTurn getUserHintNextPosition cell: " + cell[0] + ", " + cell[1]);
      }

      int[] move = this.logic.lastMove;
      if (move[0] != -1 && move[1] != -1) {
         Logger.platform.runOnMain(new DeliverResultTask(this));
         this.cancel();
      }

   }
}
