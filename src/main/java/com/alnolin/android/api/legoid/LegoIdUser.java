/*
 * Holds a username and an authentication flag behind ILegoIdUser, set only through the constructor
 * since there are no setters.
 */
package com.alnolin.android.api.legoid;

public class LegoIdUser implements ILegoIdUser {
    private String username = null;
    /**
     * A Boolean wrapper, so a null passed in comes back null.
     */
    private Boolean isAuthenticated = null;

    public LegoIdUser(String username, Boolean isauthenticated){
        this.username = username;
        this.isAuthenticated = isauthenticated;
    }

    @Override
    public String getUserName() {
        return this.username;
    }

    @Override
    public Boolean userIsAuthenticated() {
        return this.isAuthenticated;
    }
}
