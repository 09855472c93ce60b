/*
 * Carries one boolean flag, false until setAuto_renew sets it, read through isAuto_renew.
 */
package com.weltario.extremspeedup.http.model;

public class AutoRenewResponse {

    private boolean auto_renew;

    public boolean isAuto_renew() {
        return auto_renew;
    }

    public void setAuto_renew(boolean auto_renew) {
        this.auto_renew = auto_renew;
    }
}
