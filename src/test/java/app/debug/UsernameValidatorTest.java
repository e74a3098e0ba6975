/*
 * Pins the name rules by example: validate accepts or rejects a typed name and throws for a blank
 * one, and normalize gives the shown form.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a name typed in the profile must meet. */
public class UsernameValidatorTest {

    @Test
    public void aNameHasThreeToTwelveLettersDigitsOrJoinersWithALetter() {
        assertTrue(UsernameValidator.validate(" Ann-2 "));
        // Twelve characters, the upper bound, still pass.
        assertTrue(UsernameValidator.validate("Jo.Ann_Li 12"));
        assertFalse(UsernameValidator.validate("Al"));
        // Fourteen characters, over twelve, so it fails on length alone.
        assertFalse(UsernameValidator.validate("Annabelle Lee1"));
        assertFalse(UsernameValidator.validate("12345"));
        assertFalse(UsernameValidator.validate("Ann!"));
        assertThrows(IllegalArgumentException.class, () -> UsernameValidator.validate("   "));
    }

    @Test
    public void theShownNameIsTrimmedWithSingleSpacesAndCut() {
        assertEquals("Ann Lee", UsernameValidator.normalize("  Ann \t Lee "));
        // Thirteen characters are cut to the first twelve.
        assertEquals("Annabelle Le", UsernameValidator.normalize("Annabelle Lee"));
    }
}
