package com.veldenix.connect4fourinarowfourinaline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameApp;
import com.badlogic.gdx.Gdx;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AndroidLauncherTest {
    @Test
    public void firstStartShowsTheAgeChoice() {
        Phone phone = Phone.launch(null);
        try {
            // Launching sets Gdx.app, so afterwards the listener it holds must be the game itself.
            // With no age stored yet, the first scene is the age choice.
            assertTrue(Gdx.app.getApplicationListener() instanceof GameApp);
            assertEquals("AgeChoiceScene", phone.scene());
        } finally {
            phone.stop();
        }
    }
}
