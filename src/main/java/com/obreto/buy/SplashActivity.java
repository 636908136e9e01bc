/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.obreto.buy;

public class SplashActivity{}
