/*
 * Stand-in for Google Play in-app billing (a billing service that can't be had here): a product's
 * store details. The stand-in IabHelper never makes one, since billing is unavailable.
 */
package com.weltario.extremspeedup.utils.googleplayutils;

public class SkuDetails {
}
