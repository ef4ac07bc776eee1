/*
 * Maps a file element's offline state through Gson, using SerializedName keys: a flag, the list of
 * files, and the url and method of the upload request. FileDetails describes one file by its media
 * string, type, extension and size, and by whether it was compressed and whether it is still
 * local. setMedia is the only setter in the file, so the media reference is the one value that can
 * change after deserialization.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The value that a card interaction keeps for a file element while offline: the upload request
 * and the files, local ones still to be uploaded.
 */
public class FileUploadOfflineFilesModel {

    /**
     * This field has no accessor; Gson fills it and writes it by reflection.
     */
    @SerializedName("upload_file_element_has_offline_upload_files")
    private boolean uploadFileElementHasOfflineUploadFiles;

    /**
     * Stays null when the key is absent from the JSON, and the getter returns it as is, with no
     * empty-list fallback.
     */
    @SerializedName("upload_file_element_with_offline_upload_files")
    private ArrayList<FileDetails> uploadFileElementWithOfflineUploadFiles;

    @SerializedName("upload_url")
    private String uploadUrl;

    @SerializedName("upload_url_method")
    private String uploadUrlMethod;

    public ArrayList<FileDetails> getUploadFileElementWithOfflineUploadFiles() {
        return uploadFileElementWithOfflineUploadFiles;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUploadUrlMethod() {
        return uploadUrlMethod;
    }

    /**
     * A static nested class, so Gson can create it without an enclosing instance.
     */
    public static class FileDetails {
        /**
         * There is no SerializedName here, so the JSON key is the field name itself.
         */
        private String media;
        @SerializedName("media_type")
        private String mediaType;
        @SerializedName("media_ext")
        private String mediaExt;
        /**
         * Kept as a string, so any arithmetic on the size must parse it first.
         */
        @SerializedName("media_size")
        private String mediaSize;
        @SerializedName("media_compressed")
        private boolean mediaCompressed;
        @SerializedName("media_local")
        private boolean mediaLocal;

        public String getMedia() {
            return media;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getMediaExt() {
            return mediaExt;
        }

        public String getMediaSize() {
            return mediaSize;
        }

        public boolean getMediaCompressed() {
            return mediaCompressed;
        }

        public boolean isMediaLocal() {
            return mediaLocal;
        }
    }
}
