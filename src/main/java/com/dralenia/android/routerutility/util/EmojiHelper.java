package com.dralenia.android.routerutility.util;

import android.content.Context;

import java.util.ArrayList;

/**
 * Finds where each user-perceived character starts, so text can be cut without splitting an emoji
 * (surrogate pairs, combining marks, variation selectors, skin tones, ZWJ sequences, flags,
 * keycaps and tag sequences stay together).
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
        int previous = -1;
        boolean unpairedFlag = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            boolean flag = cp >= 0x1F1E6 && cp <= 0x1F1FF;
            boolean joins = previous == 0x200D
                    || cp == 0x200D
                    || (cp >= 0xFE00 && cp <= 0xFE0F)
                    || (cp >= 0x1F3FB && cp <= 0x1F3FF)
                    || (cp >= 0xE0020 && cp <= 0xE007F)
                    || (flag && unpairedFlag);
            if (!joins) {
                int type = Character.getType(cp);
                joins = type == Character.NON_SPACING_MARK
                        || type == Character.ENCLOSING_MARK
                        || type == Character.COMBINING_SPACING_MARK;
            }
            if (!joins || indexes.isEmpty()) {
                indexes.add(i);
            }
            unpairedFlag = flag && !(joins && unpairedFlag);
            previous = cp;
            i += Character.charCount(cp);
        }
        return indexes;
    }
}
