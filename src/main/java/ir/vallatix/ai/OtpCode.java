/*
 * Pulls exactly one six-digit code out of an SMS body, accepting Arabic-Indic and Persian digits.
 */
package ir.vallatix.ai;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OtpCode {
    private static final Pattern CODE = Pattern.compile("(?<![0-9A-Za-z])[0-9]{6}(?![0-9A-Za-z])");

    static String extract(String message) {
        // Null or bodies over 1,024 characters yield no code.
        if (message == null || message.length() > 1_024) return null;

        final StringBuilder normalized = new StringBuilder(message.length());

        for (char c : message.toCharArray()) {
            // Maps U+06F0–U+06F9 and U+0660–U+0669 to ASCII digits; for example, 0x06F5 minus
            // 1,728 gives '5'.
            if (c >= 0x06F0 && c <= 0x06F9) c -= 1_728;
            else if (c >= 0x0660 && c <= 0x0669) c -= 1_584;
            normalized.append(c);
        }

        final String withoutOpaqueTokens = normalized
                .toString()
                .replaceAll("(?m)^[\\t ]*[A-Za-z0-9+/]{11}[\\t ]*$", "");
        final Matcher matcher = CODE.matcher(withoutOpaqueTokens);
        if (!matcher.find()) return null;

        final String code = matcher.group();
        // A second match makes the result null, so "123456 or 654321" yields nothing.
        return matcher.find() ? null : code;
    }
}
