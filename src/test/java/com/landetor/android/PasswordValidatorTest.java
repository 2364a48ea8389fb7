/*
 * Pins what PasswordValidator.validate accepts: six or more characters with a digit, lower- and
 * upper-case letters and a symbol, where @ and $ count but ! does not; "Ab1$cd" shows six is
 * enough.
 */
package com.landetor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordValidatorTest {

    @Test
    public void passwordNeedsSixCharactersDigitLowerUpperAndSymbol() {
        PasswordValidator validator = new PasswordValidator();
        assertFalse(validator.validate("Ab1@"));
        assertFalse(validator.validate("Abcdef@"));
        assertFalse(validator.validate("ABCDE1@"));
        assertFalse(validator.validate("abcde1@"));
        assertFalse(validator.validate("Abcde12"));
        assertFalse(validator.validate("Abcde1!"));
        assertTrue(validator.validate("Samsung@30"));
        assertTrue(validator.validate("Ab1$cd"));
    }
}
