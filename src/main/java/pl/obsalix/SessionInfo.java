package pl.obsalix;

import java.io.Serializable;

/**
 * Request data for one download: cookie and userAgent go into the request headers, and url names
 * the file. The email and password setters turn null into an empty string.
 */
public final class SessionInfo implements Serializable {

    String cookie = "";
    String userAgent = "";
    String email = "";
    String password = "";
    String url = "";

    /**
     * Sets the account's address handling null strings
     * @param anEmail Address to be set
     */
    public final void setEmail(String anEmail) {
        if (anEmail == null) this.email = "";
        else
            this.email = anEmail;
    }

    /**
     * Sets the account's password and handles null strings
     * @param aPassword Password of the account
     */
    public final void setPassword(String aPassword) {
        if (aPassword == null)
            this.password = "";
        else
            this.password = aPassword;
    }

}
