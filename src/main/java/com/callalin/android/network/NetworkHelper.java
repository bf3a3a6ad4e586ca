/*
 * Supplies the fixed User-Agent string that ReadabilityClient sends with its HTTP requests.
 */
package com.callalin.android.network;

public class NetworkHelper {

  public static String getUserAgent() {
    return "Hooks - android";
  }
}
