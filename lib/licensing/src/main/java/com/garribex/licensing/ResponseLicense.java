package com.garribex.licensing;

import java.time.LocalDate;

/**
 * The licence server's answer to a licence check. A new object means "no licence": type None,
 * not validated, no date and an empty message.
 */
public class ResponseLicense {

    /** The server message of an answer that did not come in time (or at all). */
    public static final String TIMED_OUT = "Timed Out";

    private LicenseType type = LicenseType.None;
    /**
     * null when the server sent no date.
     */
    private LocalDate validUntil;
    private boolean validated;
    private boolean over;
    /**
     * Never null, because setServerMessage turns null into an empty string.
     */
    private String serverMessage = "";

    public LicenseType getType() {
        return type;
    }

    public void setType(LicenseType type) {
        // null becomes None, so getType never returns null.
        this.type = type == null ? LicenseType.None : type;
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(LocalDate validUntil) {
        this.validUntil = validUntil;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    /** @return true when the licence period has ended */
    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage == null ? "" : serverMessage;
    }
}
