// Stand-in for com.google.api.translate.Translate (google-api-translate-java; no registry serves
// it, and the web service it called is gone): it cannot translate, so execute returns the text
// unchanged, which the callers take as "no translation" (SEALUtility adds the result to a seed
// set, where an unchanged seed adds nothing; FetchSEAL drops the result).
package com.google.api.translate;

public class Translate {
    public static final Translate DEFAULT = new Translate();

    public String execute(String text, Language from, Language to) throws Exception {
        return text;
    }
}
