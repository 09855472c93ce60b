/*
 * Carries one int count of accepted coins, zero until setAccepted_coins is called.
 */
package com.weltario.extremspeedup.http.model;

public class BindPromoCodeResponse {

    private int accepted_coins;

    public int getAccepted_coins() {
        return accepted_coins;
    }

    public void setAccepted_coins(int accepted_coins) {
        this.accepted_coins = accepted_coins;
    }
}
