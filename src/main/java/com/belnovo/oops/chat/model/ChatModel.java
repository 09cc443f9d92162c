/*
 * Holds a message's author, text, time string and optional media. The database reads and writes it
 * through its public fields, and the no-argument constructor lets the database build it when
 * reading.
 */
package com.belnovo.oops.chat.model;

import com.google.firebase.database.Exclude;

/**
 * One chat message under channel/<uid>/<room>/messages; file is null for a text message. The key
 * is the database key, set by the adapter and not stored.
 */
public class ChatModel {
    public UserModel userModel;
    public String message;
    public String timeStamp;
    public FileModel file;
    private String key;

    public ChatModel() {
    }

    public ChatModel(UserModel userModel, String message, String timeStamp, FileModel file) {
        this.userModel = userModel;
        this.message = message;
        this.timeStamp = timeStamp;
        this.file = file;
    }

    /**
     * Exclude on both accessors keeps the database mapper from reading or writing key.
     */
    @Exclude
    public String getkey() {
        return key;
    }

    @Exclude
    public void setkey(String key) {
        this.key = key;
    }
}
