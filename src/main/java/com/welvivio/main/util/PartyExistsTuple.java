package com.welvivio.main.util;

/**
 * The outcome of a party lookup: whether it timed out, and whether the party was found.
 */
public class PartyExistsTuple {

    private boolean timeout;
    private boolean foundParty;

    public PartyExistsTuple(boolean timeout, boolean foundParty) {
        this.timeout = timeout;
        this.foundParty = foundParty;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public boolean isFoundParty() {
        return foundParty;
    }

    public void setFoundParty(boolean foundParty) {
        this.foundParty = foundParty;
    }
}
