/*
 * Compares two note texts with the diff-match-patch library and renders the resulting diff list.
 * toMarkedText writes a diff as plain text, with insertions wrapped in [+...] and deletions in
 * [-...]. highlightDiff diffs two strings and merges the raw diff into readable chunks. It then
 * builds one styled string that keeps both the removed and the added text in diff order, each kind
 * with its own background colour.
 */
package com.norvezo.tasknotes.NoteCompare;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import java.util.LinkedList;

public class NoteDiffer {

    public DiffMatchPatch differ = new DiffMatchPatch();

    // [EXAMPLE]
    // Hello, brave [+new][-old] world!
    public String toMarkedText(LinkedList<DiffMatchPatch.Diff> diffs) {
        StringBuilder sb = new StringBuilder();
        for (DiffMatchPatch.Diff diff : diffs) {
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
        LinkedList<DiffMatchPatch.Diff> diffs = differ.diffMain(left.toString(), right.toString());
        // Semantic cleanup edits the list in place, merging tiny scattered edits into whole-word
        // chunks so the highlights are readable.
        differ.diffCleanupSemantic(diffs);
        // The text of every diff is appended in order, deleted and inserted parts marked, so the
        // caller's strings are left unstyled.
        SpannableStringBuilder out = new SpannableStringBuilder();
        int currentWordIndexStart = 0;
        for (DiffMatchPatch.Diff diff : diffs) {
            // Offsets count positions in the output, not in either input: for EQUAL "Hello ",
            // DELETE "old", INSERT "new", the spans cover 6 to 9 and 9 to 12.
            int currentWordIndexEnd = currentWordIndexStart + diff.text.length();
            // The text is appended before setSpan because the span range must already exist in the
            // builder. Exclusive ends keep the span from spreading over the next appended diff.
            out.append(diff.text);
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
