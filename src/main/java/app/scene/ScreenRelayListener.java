/*
 * Relays an unlock dialog result to the pre-game screen it was built with, passing both arguments
 * through unchanged.
 */
package app.scene;

import app.unlock.UnlockDialog;

import java.util.Set;

public final class ScreenRelayListener implements UnlockDialog.UnlockedStatusListener {
    public final PreGameScreen screen;

    public ScreenRelayListener(PreGameScreen screen) { this.screen = screen; }

    @Override
    public final void onUnlockResult(boolean unlocked, Set unlockedSizes) {
        screen.onDialogUnlockResult(unlocked, unlockedSizes);
    }
}
