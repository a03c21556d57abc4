/*
 * Rewrites a language code to the hyphen form, turning "zh-cn" into "zh" and underscores into
 * hyphens, e.g. "pt_BR" becomes "pt-BR".
 */
package com.app.translation.mylibrary;

import android.util.Log;

public class LanguageCodeNormalizer {

    public static String normalizeLanguageCode(String languageCode){
        // The match is case-sensitive, so "zh-CN" is kept.
        String s = languageCode.replaceAll("zh-cn","zh");
        Log.e("zh",s);
        s = s.replaceAll("_","-");
        Log.e("s",s);
        return s;
    }
}
