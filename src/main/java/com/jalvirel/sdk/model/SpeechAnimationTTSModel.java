/*
 * Mutable bean pairing a file path with a word list; its getters and setters store and return
 * values unchanged, with no checks.
 */
package com.jalvirel.sdk.model;

import java.util.ArrayList;

public class SpeechAnimationTTSModel {
    String saveHumanMouthFilePath;
    ArrayList<SpeechAnimationTTSWordModel> words;

    public String getSaveHumanMouthFilePath() {
        return saveHumanMouthFilePath;
    }

    public void setSaveHumanMouthFilePath(String saveHumanMouthFilePath) {
        this.saveHumanMouthFilePath = saveHumanMouthFilePath;
    }

    /**
     * Returns the stored list itself rather than a copy, so edits made by the caller change this
     * model.
     */
    public ArrayList<SpeechAnimationTTSWordModel> getWords() {
        return words;
    }

    public void setWords(ArrayList<SpeechAnimationTTSWordModel> words) {
        this.words = words;
    }
}
