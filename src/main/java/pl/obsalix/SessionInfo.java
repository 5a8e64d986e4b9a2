package pl.obsalix;

import java.io.Serializable;

public final class SessionInfo implements Serializable {

    String sender = "";
    String recipient = "";
    String subject = "";
    String body = "";
    String folder = "";

    /**
     * Sets the mesage subject (topic) handling null strings
     * @param aSubject Subject to be set
     */
    public final void setSubject(String aSubject) {
        if (aSubject == null) this.subject = "";
        else
            this.subject = aSubject;
    }

    /**
     * Sets the message body and handles null strings
     * @param aBody Content of message body
     */
    public final void setBody(String aBody) {
        if (aBody == null)
            this.body = "";
        else
            this.body = aBody;
    }

}
