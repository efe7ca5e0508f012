package com.norvezo.tasknotes.NoteCompare;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.util.LinkedList;

public class NoteDiffer {

    public diff_match_patch differ = new diff_match_patch();

    // [EXAMPLE]
    // Hello, brave [+new][-old] world!
    public String toMarkedText(LinkedList<com.norvezo.tasknotes.NoteCompare.Diff> diffs) {
        StringBuilder sb = new StringBuilder();
        for (com.norvezo.tasknotes.NoteCompare.Diff diff : diffs) {
            switch (diff.operation) {
                case INSERT:
                    sb.append("[+");
                    sb.append(diff.text);
                    sb.append("]");
                    break;
                case DELETE:
                    sb.append("[-");
                    sb.append(diff.text);
                    sb.append("]");
                    break;
                case EQUAL:
                    sb.append(diff.text);
                    break;
                default:
                    break;
            }
        }

        return sb.toString();
    }

    public SpannableStringBuilder highlightDiff(SpannableString left, SpannableString right) {
        LinkedList<com.norvezo.tasknotes.NoteCompare.Diff> diffs = differ.diff_main(left.toString(), right.toString());
        differ.e(diffs);
        // Spans go on a copy of the right text, so the caller's string is left unstyled.
        SpannableStringBuilder out = new SpannableStringBuilder(right);
        int currentWordIndexStart = 0;
        for (com.norvezo.tasknotes.NoteCompare.Diff diff : diffs) {
            // The offset advances by every diff's length, whatever its operation; e.g. EQUAL "ab"
            // then INSERT "c" spans 2 to 3.
            int currentWordIndexEnd = currentWordIndexStart + diff.text.length();
            switch (diff.operation) {
                case INSERT:
                    out.setSpan(new BackgroundColorSpan(Color.parseColor("#9fffc1")), currentWordIndexStart, currentWordIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case DELETE:
                    out.setSpan(new BackgroundColorSpan(Color.parseColor("#ffc9c9")), currentWordIndexStart, currentWordIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    break;
            }
            currentWordIndexStart = currentWordIndexEnd;
        }
        return out;
    }
}
