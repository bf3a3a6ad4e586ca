/*
 * Decides whether a category can be shared by comparing its text, ignoring case, with five fixed
 * category titles.
 */
package com.callalin.android.util;

public class ShareAlertHelper {

  private static final String[] shareCategoriesTitles = {"Events", "TV/Movies", "Sports", "News", "Music"};

  /**
   * Example: "sports" returns true and "Weather" returns false; categoryText must be non-null
   * because equalsIgnoreCase is called on it.
   */
  public static boolean isShareableCategory(String categoryText) {
    boolean isShareCategory = false;
    for (String title : shareCategoriesTitles) {
      if (categoryText.equalsIgnoreCase(title)) {
        isShareCategory = true;
        break;
      }
    }

    return isShareCategory;
  }

}
