/*
 * Checks the language bundles and how the screen uses them. One test switches the settings panel
 * through every language and compares its labels with the bundle texts, turning right-to-left
 * shown text back into reading order first. Another checks that the language box keeps the
 * language in use. Two read the bundle files directly: one for the keys the source code asks for,
 * one for where right-to-left bundles put their sentence marks. The @After step resets the shared
 * settings object, so each test starts at the age choice.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ads.ResourcesManager;
import device.Phone;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The thirteen languages: their bundles, and how the menu shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LangTest {

    /** The next test starts as a first run: the settings object outlives the test's app. */
    @After
    public void firstRunAgain() {
        GameSettings.getInstance().setAge(0);
        GameSettings.getInstance().setLanguage(null);
    }

    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     * Loading through a UTF-8 Reader keeps non-Latin letters intact; the InputStream overload of
     * Properties.load would read ISO-8859-1.
     */
    private static Properties bundle(Lang.Language language) throws IOException {
        Properties texts = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream("src/main/assets/" + language.getBundlePath() + ".properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        }
        return texts;
    }

    /** A shown text in reading order: right-to-left texts are drawn last letter first, Arabic letters joined. */
    private static String reading(String shown, Lang.Language language) {
        if (!Lang.isRtl(language)) return shown;
        // Reversing gives the reading order back. NFKC then folds the joined Arabic presentation
        // forms into their base letters, so the result compares equal to the bundle text.
        return Normalizer.normalize(new StringBuilder(shown).reverse(), Normalizer.Form.NFKC);
    }

    @Test
    public void everyLanguageSwitchesTheSettingsTextsAndRightToLeftOnesMirrorTheMenu() throws IOException {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            Lang.Language[] order = Lang.Language.values();
            for (int i = 1; i <= order.length; i++) {
                // Starting at 1 and wrapping with i % length visits each language once and ends on
                // the first. With n languages, the pass with i = n takes order[0].
                Lang.Language language = order[i % order.length];
                // The language box is the first shown "select" item; tapping its current text
                // opens the list.
                phone.tap(phone.shown().stream().filter(s -> s.kind.equals("select")).findFirst().get().text);
                phone.tap(language.getDisplayName());
                phone.waitSeconds(0.5);
                Properties texts = bundle(language);
                for (String key : new String[] {"lang", "sound", "music"}) {
                    // Hebrew is stored as drawn.
                    String text = language == Lang.Language.HE
                            ? new StringBuilder(texts.getProperty(key)).reverse().toString() : texts.getProperty(key);
                    // Spaces are removed on both sides, so spacing before the colon, as in
                    // "Sprache :", does not matter.
                    String label = (text + ":").replace(" ", "");
                    assertTrue(language + " " + key, phone.shown().stream()
                            .anyMatch(s -> reading(s.text, language).replace(" ", "").equals(label)));
                }
                // Right-to-left: the settings button takes the right corner.
                assertEquals(language.toString(), Lang.isRtl(language), phone.find("[menuCancel]").x > 540);
                // The switch texture must be flipped horizontally exactly when the language is
                // right-to-left.
                assertEquals(language.toString(), Lang.isRtl(language), ResourcesManager.getInstance().classicSwitchOff.isFlipX());
            }
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theLanguageBoxShowsTheLanguageInUseSoOpeningItKeepsIt() {
        Locale.setDefault(new Locale("de", "US"));
        Phone phone = Phone.launch(null);
        try {
            Phone.Shown box = phone.shown().stream().filter(s -> s.kind.equals("select")).findFirst().get();
            assertEquals("German", box.text);
            phone.tapAt(box.x, box.y);
            phone.waitSeconds(0.3);
            assertNotNull(phone.find("Wie alt bist du?"));
            phone.tapAt(box.x, box.y);
            phone.tap("13");
            phone.tap("Weiter");
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            box = phone.shown().stream().filter(s -> s.kind.equals("select")).findFirst().get();
            assertEquals("German", box.text);
            phone.tapAt(box.x, box.y);
            phone.waitSeconds(0.3);
            assertNotNull(phone.find("Sprache :"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void everyBundleHoldsEveryKeyTheCodeAsksForInItsLanguage() throws IOException {
        Set<String> asked = new TreeSet<>();
        // Only calls whose first argument is a literal of lowercase letters, digits and
        // underscores are caught. Keys built at run time or passed in variables are not collected.
        Pattern call = Pattern.compile("(?:getString|Lang\\.get|getEng|getRawString|getFittedText|createItemLabel|showErrorToast)\\(\\s*\"([a-z0-9_]+)\"");
        try (Stream<Path> sources = Files.walk(Paths.get("src/main/java"))) {
            // The cast turns the stream into an Iterable for the for-each loop. The
            // try-with-resources closes the stream, which Files.walk needs in order to release its
            // directory handles.
            for (Path source : (Iterable<Path>) sources.filter(Files::isRegularFile)::iterator) {
                Matcher m = call.matcher(Files.readString(source));
                while (m.find()) asked.add(m.group(1));
            }
        }
        // PlayerProfile.getString reads the achievement ids, not texts.
        asked.removeIf(key -> key.startsWith("achievement"));
        Properties english = bundle(Lang.Language.EN);
        assertTrue(english.keySet().containsAll(asked));
        for (Lang.Language language : Lang.Language.values()) {
            Properties texts = bundle(language);
            // Each bundle must have exactly English's keys, so a missing or extra key fails and
            // names the language.
            assertEquals(language.toString(), english.keySet(), texts.keySet());
            if (language == Lang.Language.EN) continue;
            long asInEnglish = english.stringPropertyNames().stream()
                    .filter(key -> english.getProperty(key).equals(texts.getProperty(key))).count();
            // Up to ten texts may equal the English ones; an eleventh fails.
            assertTrue(language + " has " + asInEnglish + " English texts", asInEnglish <= 10);
        }
    }

    /**
     * Lang shows Hebrew texts as stored and turns Arabic and Persian ones from reading order into
     * drawing order: Hebrew is stored as drawn, so a sentence's final mark comes first; Arabic and
     * Persian are stored as read.
     */
    @Test
    public void rightToLeftBundlesAreStoredInTheOrderLangExpects() throws IOException {
        for (Lang.Language language : new Lang.Language[] {Lang.Language.HE, Lang.Language.AR, Lang.Language.FA}) {
            Properties texts = bundle(language);
            for (String key : texts.stringPropertyNames()) {
                String text = texts.getProperty(key);
                // In storage, a Hebrew sentence's final mark sits first, so a mark at the end
                // means the text was stored in reading order. Arabic and Persian keep the mark at
                // the end, so one at the start means the text was reversed.
                char mark = language == Lang.Language.HE ? text.charAt(text.length() - 1) : text.charAt(0);
                // The marks checked are the full stop, question mark, exclamation mark and Arabic
                // question mark.
                assertFalse(language + " " + key + ": " + text, ".?!\u061F".indexOf(mark) >= 0);
            }
        }
    }
}
