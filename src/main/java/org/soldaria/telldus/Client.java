/*
 * A client filled by Gson from JSON and passed between Android components as a Parcelable.
 * writeToParcel and CREATOR must read and write id, name and editable in the same order, or the
 * fields come back shifted. isEditable is also offered as a Guava Predicate for filtering
 * collections of clients.
 */
package org.soldaria.telldus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Predicate;

/**
 * One controller on the account, as read from clients/list. The field names are the JSON keys.
 */
public class Client implements Parcelable {

    public int id;
    public String name;
    /**
     * 1 means editable; any other value reads as not editable.
     */
    private int editable;

    /**
     * One shared, stateless instance; apply calls isEditable, so a null input throws a
     * NullPointerException.
     */
    public static final Predicate<Client> isEditable = new Predicate<Client>() {
        @Override
        public boolean apply(Client input) {
            return input.isEditable();
        }
    };

    /**
     * For Gson.
     */
    public Client() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable == 1;
    }

    @Override
    public String toString() {
        // Returns the name alone, or null if the name was never set.
        return name;
    }

    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel source) {
            // Reads id, name, then editable: the same order writeToParcel writes them.
            Client client = new Client();
            client.id = source.readInt();
            client.name = source.readString();
            client.editable = source.readInt();
            return client;
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or reordered here must be changed in createFromParcel too.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(editable);
    }
}
