// Stand-in for com.google.api.translate.Language (google-api-translate-java; no registry serves
// it): the languages the project names.
package com.google.api.translate;

public enum Language {
    ENGLISH, FRENCH, GERMAN, ITALIAN, PORTUGUESE, SPANISH
}
