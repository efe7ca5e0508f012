package com.norvezo.tasknotes;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String Formatter that supports formatting placeholders with Spanned text.
 * Handles preserves any inner spans and creates a unified Spanned output.
 */
public class SpannableFormatter {

    /**
     * Group 1 is "n$" for an explicit 1-based index, "<" to reuse the previous argument, or empty.
     * Group 3 is one conversion letter or %, except t/T, which take a second letter as in %tY.
     */
    private static final Pattern placeholderPattern =
            Pattern.compile("%([0-9]+\\$|<?)([^a-zA-z%]*)([[a-zA-Z%]&&[^tT]]|[tT][a-zA-Z])");

    private CharSequence  text = "";


    private SpannableFormatter() {

    }

    /**
     * Format a Spanned string using placeholders (same placeholders as String.format)
     * @param format The format for the output String
     * @param args Array of objects to be formatted in placeholder slots.
     *             Spanned objects will have their spans preserved in the final result.
     * @return Spanned string containing all spans and appropriate format
     */
    public static SpannedString format(CharSequence format, Object... args) {
        return formatWithLocale( Utility.getCurrentLocale(), format, args);
    }

    public static SpannedString formatWithLocale(Locale locale, CharSequence format, Object... args) {
        if(format == null)
            return null;
        SpannableStringBuilder ssb = new SpannableStringBuilder(format);
        try {
            int pos = 0;
            int last = -1;
            for (int i = 0; i < ssb.length(); ) {
                boolean found = false;
                // A new matcher is made on each pass because every replace changes the builder's
                // length.
                Matcher m = placeholderPattern.matcher(ssb);
                if (m.find(i)) {
                    found = true;
                    int start = m.start();
                    i = m.end();

                    String index = m.group(1);
                    String modifiers = m.group(2);
                    String type = m.group(3);

                    Object replacement;
                    switch (type) {
                        case "%":
                            replacement = "%";
                            break;
                        case "n":
                            replacement = "\n";
                            break;
                        default:
                            if (index.length() == 0) {
                                replacement = args[pos];
                                last = pos;
                                ++pos;
                            } else if (index.charAt(0) == '<') {
                                // Re-use last argument without changing pos
                                replacement = args[last];
                            } else {
                                // "2$" drops the '$' and reads args[1]; explicit indexes never
                                // advance pos.
                                last = Integer.parseInt(index.substring(0, index.length() - 1)) - 1;
                                replacement = args[last];
                            }

                            // Spanned arguments under %s are inserted unformatted, so width and
                            // other modifiers do not apply to them.
                            if (type.equals("s") && replacement instanceof Spanned) {
                                // Special case: insert Spanned objects instead of converting to a string
                            } else {
                                // General case: format the argument first (i.e. %d, %.2f)
                                replacement = String.format(locale, "%" + modifiers + type, replacement);
                            }
                            break;
                    }

                    ssb.replace(start, i, (CharSequence) replacement);
                    // Scanning resumes after the inserted text, so a % that comes from an argument
                    // or from %% is never read as a new placeholder.
                    i = start + ((CharSequence) replacement).length();
                }
                if (!found)
                    break;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return new SpannedString(ssb);
    }

    public static SpannableFormatter create() {
        return new SpannableFormatter();
    }

    public SpannableFormatter append(CharSequence builder) {
       // Each append rebuilds the whole text, and spans from both parts are kept.
       this.text = format("%1$s%2$s" , this.text,builder);
       return this;
    }

    public SpannableFormatter appendNewline() {
        this.text = format("%1$s%2$s" , this.text,"\n");
        return this;
    }

    public SpannableFormatter appendSpace() {
        this.text = format("%1$s%2$s" , this.text," ");
        return this;
    }
    public CharSequence getText() {
       return this.text;
    }
}
