/*
 * Stand-in for the esafirm image picker's picked image (the library is not served here): where it
 * is (a content or file uri) and its path, or for a picked document its display name, whose
 * extension tells the type.
 */
package com.esafirm.imagepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Image implements Parcelable, Serializable {

    private final String uri;
    private final String path;

    public Image(Uri uri, String path) {
        this.uri = uri.toString();
        this.path = path;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(path);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(Uri.parse(source.readString()), source.readString());
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
