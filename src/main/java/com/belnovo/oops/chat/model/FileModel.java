/*
 * Plain value holder for a message's media, stored inside ChatModel.file. The database maps it by
 * its public fields and needs the no-argument constructor to read it back.
 */
package com.belnovo.oops.chat.model;

/**
 * Media attached to a chat message: its type ("img" or "video") and download URLs.
 */
public class FileModel {
    public String type;
    public String url_file;
    public String url_thumbfile;
    public String name_file;
    public String size_file;

    public FileModel() {
    }

    public FileModel(String type, String url_file, String url_thumbfile, String name_file, String size_file) {
        this.type = type;
        this.url_file = url_file;
        this.url_thumbfile = url_thumbfile;
        this.name_file = name_file;
        this.size_file = size_file;
    }
}
