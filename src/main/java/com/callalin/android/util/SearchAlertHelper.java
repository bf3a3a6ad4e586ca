/*
 * Finds a stored alert whose title exactly equals the given text by reading all stored alerts and
 * scanning them, and reports the outcome through SearchAlertCallback.
 */
package com.callalin.android.util;

import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for searching a stored alert by its exact title.
 */

public class SearchAlertHelper {

  /**
   * onSearchFails receives both "not found" and storage errors, so callers can tell them apart
   * only by the exception.
   */
  public interface SearchAlertCallback {
    void onSearchSuccess(Alert alert);
    void onSearchFails(Exception error);
  }

  private SearchAlertHelper() {
  }

  public static void searchAlert(final String alertText, final SearchAlertCallback callback) {
    Storage.Request request = new Storage.Request(Alert.class);
    HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
      @Override public void onInteractionCompletion(Object[] results) {
        List<Alert> alertsList = new ArrayList(Arrays.asList(results));
        Alert searchedAlert = null;
        for (Alert a : alertsList) {
          // The match is case-sensitive and the first matching alert wins if titles repeat.
          if (a.getTitle().equals(alertText)) {
            searchedAlert = a;
            break;
          }
        }

        if (searchedAlert != null) {
          callback.onSearchSuccess(searchedAlert);
        } else {
          callback.onSearchFails(new Exception ("No alert found!"));
        }
      }

      @Override public void onInteractionException(Exception exception) {
        callback.onSearchFails(exception);
      }
    });
  }
}
