package com.dralenia.android.routerutility.util;

import android.content.Context;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Finds where each user-perceived character starts, so text can be cut without splitting an emoji;
 * the platform's character BreakIterator tells the boundaries.
 */
public final class EmojiHelper {

    private static EmojiHelper instance = null;

    private EmojiHelper() {
    }

    public static synchronized EmojiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiHelper();
        }
        return instance;
    }

    /**
     * Ascending UTF-16 start index of every user-perceived character; empty for null or "".
     */
    public ArrayList<Integer> createCharIndexArray(String text) {
        ArrayList<Integer> indexes = new ArrayList<>();
        if (text == null) {
            return indexes;
        }
        // The character instance follows the default locale.
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(text);
        // The final boundary equals the text length and is dropped. So "" gives [], and "a👍"
        // (length 3) gives [0, 1].
        for (int i = iterator.first(); i != BreakIterator.DONE && i < text.length(); i = iterator.next()) {
            indexes.add(i);
        }
        return indexes;
    }
}
