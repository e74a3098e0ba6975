/*
 * Goes through the first start with an English-language German-region locale, picks age 8 and
 * agrees to consent. It then reads the AdMob network extras of the request that AdManager last
 * built. Next it answers the consent question again with a refusal from the preferences screen and
 * builds a new request, so the non-personalised flag is seen to change.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher;
import com.veldenix.lib.ads.AdManager;
import device.Phone;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's consent answer and age in the AdMob requests, as a child in the European Union starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdRequestProviderTest {

    /**
     * The AdMob adapter's extras bundle is where npa and max_ad_content_rating travel.
     */
    private static Bundle admobExtras(AdRequest request) {
        return request.getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void theConsentAnswerAndTheAgeReachTheAdRequest() {
        // The region DE is set before launch, so the first-start flow sees a player in the
        // European Union.
        Locale.setDefault(new Locale("en", "DE"));
        Phone phone = Phone.launch(null);
        try {
            phone.waitSeconds(1);
            phone.tap("8");
            phone.tap("Continue");
            phone.waitSeconds(1);
            phone.tap("I agree");
            phone.waitSeconds(1);
            AdManager ads = ((AndroidLauncher) phone.activity()).adManager;
            AdRequest loaded = ads.getLastRequest();
            // npa "0" allows personalised ads after agreeing, and the age of 8 caps content at PG.
            assertEquals("0", admobExtras(loaded).getString("npa"));
            assertEquals("PG", admobExtras(loaded).getString("max_ad_content_rating"));

            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            phone.tap("[icGdpr]");
            phone.waitSeconds(0.5);
            phone.tap("I do not agree");
            phone.waitSeconds(0.5);
            // buildRequest makes a new request rather than returning the last loaded one, so the
            // answer given just now is read without another ad load.
            assertEquals("1", admobExtras(ads.buildRequest()).getString("npa"));
        } finally {
            phone.stop();
        }
    }
}
