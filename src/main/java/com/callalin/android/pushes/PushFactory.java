package com.callalin.android.pushes;

import android.content.Context;
import android.os.Bundle;

import com.callalin.android.pushes.hooks.HooksPushData;
import com.callalin.android.pushes.model.Push;

/**
 * Generates a push object
 */
public class PushFactory {

  private PushFactory() {
  }

  /**
   * Every push is built as HooksPushData from the "data" extra, or from the "com.parse.Data" extra
   * of a push that came through Parse; extras must not be null.
   */
  public static Push getPush(Context context, Bundle extras) throws Exception {
    String jsonData = extras.getString("data", extras.getString("com.parse.Data"));

    return new HooksPushData(context, jsonData, extras);
  }

}
