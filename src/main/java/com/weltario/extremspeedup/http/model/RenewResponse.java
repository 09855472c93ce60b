package com.weltario.extremspeedup.http.model;

/**
 * 续费 (/api/client/v1/users/renew)
 * No caller reads this payload; only the envelope's success and message are used.
 */
public class RenewResponse {
}
