/*
 * Holds the title and body of a context push, read from the alert_title and alert_body entries of
 * a parsed map; missing entries become null and non-string values fail the cast.
 */
package com.callalin.android.pushes.hooks;

import java.util.Map;

public class HooksContextObject {

  public static final String ALERT_TITLE = "alert_title";
  public static final String ALERT_BODY = "alert_body";

  private final String title;
  private final String body;

  public HooksContextObject(Map<String, Object> contextObjectMap) {
    this.title = (String) contextObjectMap.get(ALERT_TITLE);
    this.body = (String) contextObjectMap.get(ALERT_BODY);
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }
}
