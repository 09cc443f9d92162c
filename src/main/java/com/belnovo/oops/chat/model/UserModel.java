/*
 * Snapshot of the sender's name, photo and id, copied into each message and mapped by the database
 * through its public fields.
 */
package com.belnovo.oops.chat.model;

import com.google.firebase.database.Exclude;

/**
 * Author of a chat message, stored inside each ChatModel.
 */
public class UserModel {
    public String name;
    public String photo_profile;
    public String id;

    public UserModel() {
    }

    public UserModel(String name, String photo_profile, String id) {
        this.name = name;
        this.photo_profile = photo_profile;
        this.id = id;
    }

    /**
     * Exclude keeps this alias of id out of stored data.
     */
    @Exclude
    public String getuserid() {
        return id;
    }
}
