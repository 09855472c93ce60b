/*
 * Declares a public class with no fields or methods.
 */
package com.weltario.extremspeedup.utils;

public class VibrationUtils {

}
