/*
 * Holds a picked image's Uri together with a folder name and an image name, which are set
 * separately through setters. The Uri is parcelled with writeValue and readValue, so a null Uri
 * survives the round trip.
 */
package com.lorrenix.subscriber.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageAnswer implements Parcelable {

    private Uri imageUri;
    private String folderName;
    private String imageName;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public ImageAnswer() {

    }

    public ImageAnswer(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    protected ImageAnswer(Parcel in) {
        // readValue reads the type tag that writeValue stored before the Uri, which is why a null
        // Uri is restored as null. The result must be cast back to Uri.
        imageUri = (Uri) in.readValue(Uri.class.getClassLoader());
        folderName = in.readString();
        imageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue handles Uri as a Parcelable and prefixes it with a type tag; the constructor
        // must use readValue to match.
        dest.writeValue(imageUri);
        dest.writeString(folderName);
        dest.writeString(imageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageAnswer> CREATOR = new Creator<ImageAnswer>() {
        @Override
        public ImageAnswer createFromParcel(Parcel in) {
            return new ImageAnswer(in);
        }

        @Override
        public ImageAnswer[] newArray(int size) {
            return new ImageAnswer[size];
        }
    };
}
