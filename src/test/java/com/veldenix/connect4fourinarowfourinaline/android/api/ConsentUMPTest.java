/*
 * Checks consent through ConsentUMP under a German locale, where the GDPR applies. One test
 * reaches the privacy entry from the preferences menu and expects the agreed flag in GameSettings
 * to flip. The other two call ConsentUMP directly with a listener and expect exactly one answer,
 * true, after a short wait.
 */
package com.veldenix.connect4fourinarowfourinaline.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.game.GameSettings;
import com.google.android.ump.ConsentInformation;
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher;
import device.Phone;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Consent through the UMP stand-in, for a player where the GDPR applies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w360dp-h640dp-xxhdpi")
public class ConsentUMPTest {

    @Test
    public void thePrivacyEntryAsksUmpAndStoresTheConsent() {
        // An adult player who chose the age on an earlier run.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.veldenix.connect4fourinarowfourinaline.settings",
                Context.MODE_PRIVATE).edit().putInt("age", 30).commit();
        Phone phone = Phone.launch(null);
        try {
            // The flag is off before the privacy entry is used, so the later true comes from it.
            assertFalse(GameSettings.getInstance().isUserAgreedFlag());
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1);
            // tap must report true; the test fails if the privacy icon cannot be tapped.
            assertTrue(phone.tap("[icGdpr]"));
            phone.waitSeconds(1);
            assertTrue(GameSettings.getInstance().isUserAgreedFlag());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void thePrivacyOptionsFormAnswersOnceItIsClosed() {
        Phone phone = Phone.launch(null);
        try {
            List<Boolean> results = new ArrayList<>();
            // The options form answers once it is closed; within 0.2 seconds exactly one answer,
            // true, must arrive.
            new ConsentUMP().showConsentUpdateOptionsUMP((AndroidLauncher) phone.activity(), results::add);
            phone.waitSeconds(0.2);
            assertEquals(List.of(true), results);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aConsentStoredOnAnEarlierRunIsAnsweredOnce() {
        // This consent status is stored before launch, so no form is needed and the listener still
        // hears true, once.
        RuntimeEnvironment.getApplication().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)
                .edit().putInt("consentStatus", ConsentInformation.ConsentStatus.NOT_REQUIRED).commit();
        Phone phone = Phone.launch(null);
        try {
            List<Boolean> results = new ArrayList<>();
            new ConsentUMP().showConsentUMP((AndroidLauncher) phone.activity(), results::add);
            phone.waitSeconds(0.5);
            assertEquals(List.of(true), results);
        } finally {
            phone.stop();
        }
    }
}
