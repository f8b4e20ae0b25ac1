/*
 * Validates password, user name and verification code input, and maps each failing result to a
 * string resource for the error message. Each validate method runs its checks in a fixed order and
 * returns the first failure, so one call reports one problem. The matching resource-id method
 * turns that result into an id and returns -1 for SUCCESS.
 */
package travel.opas.client.util;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import travel.opas.client.R;

/**
 * Utility class for validation. Method takes the raw string and returns
 * the verdict for the validation.
 */
public final class AwsValidationUtils {

    public enum AwsPasswordValidationResult {
        SUCCESS,
        ERROR_EMPTY,
        ERROR_LENGTH,
        ERROR_LENGTH_OVERFLOW,
        ERROR_CONTAINS_SPACES,
        ERROR_NO_DIGIT,
        ERROR_NO_CHARACTER,
        ERROR_NO_LATIN
    }

    /**
     * This shared US-ASCII encoder is used only by the last password check.
     */
    private static CharsetEncoder asciiCharsetEncoder = Charset.forName("US-ASCII").newEncoder();

    /**
     * Checks run in this order: empty, length 6 to 256 inclusive, no space, a lowercase a-z
     * letter, a digit, all ASCII. For example, "ab c" fails on length before the space check,
     * "PASS12" gives ERROR_NO_CHARACTER, "abcdef" gives ERROR_NO_DIGIT, and "pässw0rd" passes
     * everything up to ERROR_NO_LATIN.
     */
    public static AwsPasswordValidationResult validatePassword(String password) {

        if (TextUtils.isEmpty(password)) {
            return AwsPasswordValidationResult.ERROR_EMPTY;
        }

        // Length counts UTF-16 chars, not visible characters.
        if (password.length() < 6) {
            return AwsPasswordValidationResult.ERROR_LENGTH;
        }

        if (password.length() > 256) {
            return AwsPasswordValidationResult.ERROR_LENGTH_OVERFLOW;
        }

        if (password.contains(" ")) {
            return AwsPasswordValidationResult.ERROR_CONTAINS_SPACES;
        }

        // The lookahead needs at least one lowercase a-z letter, so uppercase letters alone do not
        // satisfy it.
        if (!password.matches("^(?=.*[a-z]).+$")) {
            return AwsPasswordValidationResult.ERROR_NO_CHARACTER;
        }

        if (!password.matches(".*\\d+.*")) {
            return AwsPasswordValidationResult.ERROR_NO_DIGIT;
        }

        // canEncode is false as soon as any character lies outside ASCII, such as an accented
        // letter.
        if(!asciiCharsetEncoder.canEncode(password)) {
            return AwsPasswordValidationResult.ERROR_NO_LATIN;
        }

        return AwsPasswordValidationResult.SUCCESS;
    }

    /**
     * SUCCESS has no case, so it falls through to -1. A null result throws NullPointerException in
     * the switch.
     */
    public static int getPasswordValidationErrorResourceId(AwsPasswordValidationResult result) {
        switch (result) {
            case ERROR_EMPTY:
                return R.string.password_validation_empty;
            case ERROR_LENGTH:
                return R.string.password_validation_length;
            case ERROR_LENGTH_OVERFLOW:
                return R.string.password_validation_length_overflow;
            case ERROR_CONTAINS_SPACES:
                return R.string.password_validation_spaces;
            case ERROR_NO_DIGIT:
                return R.string.password_validation_no_digit;
            case ERROR_NO_CHARACTER:
                return R.string.password_validation_no_character;
            case ERROR_NO_LATIN:
                return R.string.password_validation_no_latin;

        }

        return -1;
    }

    public enum AwsUserNameValidationResult {
        SUCCESS,
        ERROR_EMPTY,
        ERROR_LENGTH,
        ERROR_LENGTH_OVERFLOW
    }

    /**
     * Null counts as empty, and the remaining checks use the trimmed name. So "  abc  " is
     * measured as 3 characters and gives ERROR_LENGTH. Accepted lengths are 4 to 250 inclusive.
     */
    public static AwsUserNameValidationResult validateUserName(String userName) {
        if(userName == null) {
            return AwsUserNameValidationResult.ERROR_EMPTY;
        }

        String trimmedName = userName.trim();

        if (TextUtils.isEmpty(trimmedName)) {
            return AwsUserNameValidationResult.ERROR_EMPTY;
        }

        if (trimmedName.length() < 4) {
            return AwsUserNameValidationResult.ERROR_LENGTH;
        }

        if (trimmedName.length() > 250) {
            return AwsUserNameValidationResult.ERROR_LENGTH_OVERFLOW;
        }

        return AwsUserNameValidationResult.SUCCESS;
    }

    public static int getUserNameValidationErrorResourceId(AwsUserNameValidationResult result) {
        switch (result) {
            case ERROR_EMPTY:
                return R.string.username_validation_empty;
            case ERROR_LENGTH:
                return R.string.username_validation_length;
            case ERROR_LENGTH_OVERFLOW:
                return R.string.username_validation_length_overflow;
        }

        return -1;
    }

    public enum AwsVerificationCodeValidationResult {
        SUCCESS,
        ERROR_EMPTY,
        ERROR_LENGTH_OVERFLOW,
        ERROR_CONTAINS_SPACES
    }

    /**
     * Allows up to 2048 characters. Only the plain space character is rejected, so tabs and other
     * whitespace pass.
     */
    public static AwsVerificationCodeValidationResult validateVerificationCode(String code) {

        if (TextUtils.isEmpty(code)) {
            return AwsVerificationCodeValidationResult.ERROR_EMPTY;
        }

        if (code.length() > 1024 * 2) {
            return AwsVerificationCodeValidationResult.ERROR_LENGTH_OVERFLOW;
        }

        if (code.contains(" ")) {
            return AwsVerificationCodeValidationResult.ERROR_CONTAINS_SPACES;
        }

        return AwsVerificationCodeValidationResult.SUCCESS;
    }

    public static int getVerificationCodeValidationErrorResourceId(AwsVerificationCodeValidationResult result) {
        switch (result) {
            case ERROR_EMPTY:
                return R.string.verification_code_validation_empty;
            case ERROR_LENGTH_OVERFLOW:
                return R.string.verification_code_validation_length_overflow;
            case ERROR_CONTAINS_SPACES:
                return R.string.verification_code_validation_spaces;
        }

        return -1;
    }
}
