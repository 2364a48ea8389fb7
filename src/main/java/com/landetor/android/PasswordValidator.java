package com.landetor.android;

import java.util.regex.Pattern;

/**
 * Checks the password rule: at least 6 characters, with at least one digit, one lower case
 * letter, one upper case letter and one special symbol of '@#$%'.
 */
public class PasswordValidator {

    private static final Pattern PASSWORD_PATTERN =
            Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{6,})");

    public boolean validate(final String password) {
        return PASSWORD_PATTERN.matcher(password).matches();
    }
}
