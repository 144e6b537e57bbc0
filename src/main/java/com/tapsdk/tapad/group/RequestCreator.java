/*
 * Parcelable creator that rebuilds a DirichletAdRequest through its Parcel constructor and makes
 * typed arrays of the requested size.
 */
package com.tapsdk.tapad.group;

import android.os.Parcel;
import android.os.Parcelable;

public final class RequestCreator implements Parcelable.Creator<DirichletAdRequest> {
    @Override
    public DirichletAdRequest createFromParcel(Parcel source) {
        return new DirichletAdRequest(source);
    }

    @Override
    public DirichletAdRequest[] newArray(int size) {
        return new DirichletAdRequest[size];
    }
}
