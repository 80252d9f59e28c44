/*
 * Gson maps the "client" JSON array into the clients list.
 */
package org.soldaria.telldus;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Clients {
    @SerializedName("client")
    public ArrayList<Client> clients;
}
