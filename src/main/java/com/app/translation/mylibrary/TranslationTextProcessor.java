/*
 * Prepares source text before translation and adjusts the translation afterwards.
 * normalizeAndSegment applies NFKC and trims, lower-cases English, French and Russian input, and
 * for Japanese splits the text into script runs joined by spaces, using the four range checks.
 * censorPoliticianNames acts only on the "en-zh" pair. It shortens four fixed full names in the
 * output to surname forms when the source lacks the matching given name.
 */
package com.app.translation.mylibrary;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

class TranslationTextProcessor {

    /**
     * True for every char below 0x100, including ASCII letters, digits, spaces and punctuation, so
     * all of these join one run.
     */
    private static boolean isLatin1(char ch){
        return ch < 0x100;
    }

    private static boolean isHiragana(char ch){
        return ch >= 0x3040 && ch <= 0x309f;
    }

    private static boolean isKatakana(char ch){
        return ch >= 0x30a0 && ch <= 0x30ff;
    }

    private static boolean isKanji(char ch){
        // Covers the CJK Unified Ideographs block up to 0x9FBF; ideographs outside it fall to the
        // stand-alone branch.
        return ch >= 0x4E00 && ch <= 0x9FBF;
    }

    static String normalizeAndSegment(String raw, String sourceLanguage) {
        // NFKC runs first, so full-width Latin such as "ＡＢ" becomes "AB" and counts as Latin-1 in
        // the Japanese split.
        raw = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim();
        if (sourceLanguage.equals("en") || sourceLanguage.equals("fr") || sourceLanguage.equals("ru")) {
            raw = raw.toLowerCase();
        }
        if (sourceLanguage.equals("ja")) {
            // Split the string into runs of the same script (Latin, hiragana, katakana, kanji);
            // any other character stands alone. The parts are joined with spaces.
            int rawLength = raw.length();
            StringBuilder current = new StringBuilder();
            List<String> segments = new ArrayList<>();
            for (int i = 0; i < rawLength; i++) {
                char c = raw.charAt(i);
                // Each script branch extends current while its last char has the same script;
                // otherwise it closes current as a segment and starts a new one. For example, "A
                // あ" gives the runs "A " and "あ", joined as "A  あ" with two spaces, because the
                // space is Latin-1.
                if (isLatin1(c)) {
                    if (current.length() > 0 && isLatin1(current.charAt(current.length() - 1))) {
                        current.append(c);
                        continue;
                    }
                    if (current.length() > 0) {
                        segments.add(current.toString());
                    }
                    current = new StringBuilder().append(c);
                } else if (isHiragana(c)) {
                    if (current.length() > 0 && isHiragana(current.charAt(current.length() - 1))) {
                        current.append(c);
                        continue;
                    }
                    if (current.length() > 0) {
                        segments.add(current.toString());
                    }
                    current = new StringBuilder().append(c);
                } else if (isKatakana(c)) {
                    if (current.length() > 0 && isKatakana(current.charAt(current.length() - 1))) {
                        current.append(c);
                        continue;
                    }
                    if (current.length() > 0) {
                        segments.add(current.toString());
                    }
                    current = new StringBuilder().append(c);
                } else if (isKanji(c)) {
                    if (current.length() > 0 && isKanji(current.charAt(current.length() - 1))) {
                        current.append(c);
                        continue;
                    }
                    if (current.length() > 0) {
                        segments.add(current.toString());
                    }
                    current = new StringBuilder().append(c);
                } else {
                    if (current.length() > 0) {
                        segments.add(current.toString());
                        current = new StringBuilder();
                    }
                    segments.add(c + "");
                }
            }
            // Flushes the last run, which the loop closes only on a change of script.
            if (current.length() > 0) {
                segments.add(current.toString());
            }
            StringBuilder segmented = new StringBuilder();
            // Joins with single spaces; empty input gives no segments and so an empty string.
            for (int i = 0; i < segments.size(); i++) {
                if (i != 0) {
                    segmented.append(" ");
                }
                segmented.append(segments.get(i));
            }
            raw = segmented.toString();
        }
        return raw;
    }

    static String censorPoliticianNames(String raw, String translation, String language) {
        if (language.equals("en-zh")) {
            // When the source lacks the given name, shorten the full name in the
            // translation to the surname (with "先生" if the source contains "mr").
            String lw = raw.toLowerCase();
            // The four checks are independent, and each replace covers every occurrence. The
            // source test is a plain substring match on the lower-cased text, so "mr" anywhere in
            // it, as in "Mr.", selects the 先生 form.
            if (translation.contains("江泽民") && !lw.contains("zemin")) {
                if (lw.contains("mr"))
                    translation = translation.replace("江泽民", "江先生");
                else
                    translation = translation.replace("江泽民", "江");
            }
            if (translation.contains("胡锦涛") && !lw.contains("jintao")) {
                if (lw.contains("mr"))
                    translation = translation.replace("胡锦涛", "胡先生");
                else
                    translation = translation.replace("胡锦涛", "胡");
            }
            if (translation.contains("习近平") && !lw.contains("jinping")) {
                if (lw.contains("mr"))
                    translation = translation.replace("习近平", "习先生");
                else
                    translation = translation.replace("习近平", "习");
            }
            if (translation.contains("温家宝") && !lw.contains("jiabao")) {
                if (lw.contains("mr"))
                    translation = translation.replace("温家宝", "温先生");
                else
                    translation = translation.replace("温家宝", "温");
            }
        }
        // Any other language pair gets the translation back unchanged.
        return translation;
    }
}
