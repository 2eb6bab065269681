/*
 * Holds one activation record (user id, device id, expiration, provider, user name and a
 * credentials flag) and implements Android's Parcelable so it can be written to and rebuilt from a
 * Parcel. The user name is stored lowercased, which lets equals(String, String) match it without
 * regard to case.
 */
package com.rennevio.gvreader.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ActivationItem implements Parcelable {
    private String userId;
    private String deviceId;
    private long expiration;
    private String provider;
    private String user;
    private boolean hasCredentials;

    public ActivationItem(String userId, String deviceId, long expiration, String provider, String user, boolean hasCredentials) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.expiration = expiration;
        this.provider = provider;
        // toString with no argument lowercases using the default locale, and a null user stays
        // null.
        this.user = user != null ? user.toLowerCase() : null;
        this.hasCredentials = hasCredentials;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side
     * misaligns every later field.
     */
    private ActivationItem(Parcel in) {
        this.userId = in.readString();
        this.deviceId = in.readString();
        this.expiration = in.readLong();
        this.provider = in.readString();
        this.user = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        this.hasCredentials = in.readByte() != 0;
    }

    public static final Creator<ActivationItem> CREATOR = new Creator<ActivationItem>() {
        public ActivationItem createFromParcel(Parcel in) {
            return new ActivationItem(in);
        }

        public ActivationItem[] newArray(int size) {
            return new ActivationItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(deviceId);
        dest.writeLong(expiration);
        dest.writeString(provider);
        dest.writeString(user);
        dest.writeByte((byte) (hasCredentials ? 1 : 0));
    }

    public String getProvider() {
        return provider;
    }

    public String getUserId() {
        return userId;
    }

    public String getUser() {
        return user;
    }

    /**
     * Provider must match exactly, while the user matches after lowercasing the argument, so a
     * stored "ann" matches "Ann". A null argument returns false. This overload does not override
     * Object.equals, so collections and hashing ignore it.
     */
    public boolean equals(String provider, String user) {
        return provider != null && user != null && provider.equals(this.provider) && user.toLowerCase().equals(this.user);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "userId: %s deviceId:%s expiration: %d provider: %s user: %s hasCredentials: %b", userId, deviceId, expiration, provider, user, hasCredentials);
    }
}
