/*
 * Checks CharUtils on a few characters: the type lookup, the identifier test and the conversion to
 * a string.
 */
package text.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharUtilsTest {

    @Test
    public void classifiesAndConvertsChars() {
        assertEquals(Character.UPPERCASE_LETTER, CharUtils.getCodePointType('A'));
        // 0x1F600 lies above 0xFFFF, so getCodePointType has to accept full code points, not only
        // char values.
        assertEquals(Character.OTHER_SYMBOL, CharUtils.getCodePointType(0x1F600));
        assertTrue(CharUtils.isIdentifierChar('_'));
        assertFalse(CharUtils.isIdentifierChar('-'));
        assertEquals("x", CharUtils.charToString('x'));
    }
}
