package app.phone;

import android.text.Editable;

/**
 * Inserts dashes into Japanese phone numbers, editing the text in place: mobile and IP numbers
 * (070/080/090/050) as 3-4-4, Tokyo and Osaka (03/06) as 2-4-4, free dial (0120/0800) as 4-3-3,
 * other area codes as 3-3-4. A leading +81 is kept and the trunk 0 is then absent. Anything
 * that is not digits and dashes, or has the wrong length, is left as it was.
 */
public final class JapaneseNumberFormatter {
    private JapaneseNumberFormatter() {
    }

    public static void format(Editable text) {
        String original = text.toString();
        String prefix = "";
        String digits = original.replace("-", "");
        if (digits.startsWith("+81")) {
            prefix = "+81-";
            digits = "0" + digits.substring(3);
        }
        if (!digits.matches("0[0-9]{9,10}")) {
            return;
        }
        int[] groups;
        if (digits.length() == 11 && digits.matches("0[5789]0.*")) {
            groups = new int[]{3, 4, 4};
        } else if (digits.length() == 10 && digits.matches("0(120|800).*")) {
            groups = new int[]{4, 3, 3};
        } else if (digits.length() == 10 && digits.matches("0[36].*")) {
            groups = new int[]{2, 4, 4};
        } else if (digits.length() == 10) {
            groups = new int[]{3, 3, 4};
        } else {
            return;
        }
        StringBuilder out = new StringBuilder(prefix);
        int start = prefix.isEmpty() ? 0 : 1;
        int at = 0;
        for (int i = 0; i < groups.length; i++) {
            if (i > 0) {
                out.append('-');
            }
            out.append(digits, Math.max(at, start), at + groups[i]);
            at += groups[i];
        }
        text.replace(0, text.length(), out);
    }
}
