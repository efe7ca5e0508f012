package com.norvezo.tasknotes;

import android.text.SpannableString;

// The two note texts CompareNotesActivity compares, set before it is started.
public class CompareNotesData {
    public static class Holder {
        public static SpannableString first;
        public static SpannableString second;
    }
}
