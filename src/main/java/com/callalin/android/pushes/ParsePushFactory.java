/*
 * Builds the app's push model from a Parse push Bundle by passing the JSON string under the
 * com.parse.Data key, along with the whole bundle, to HooksPushData.
 */
package com.callalin.android.pushes;

import android.content.Context;
import android.os.Bundle;

import com.callalin.android.pushes.hooks.HooksPushData;
import com.callalin.android.pushes.model.Push;

public class ParsePushFactory {

    private ParsePushFactory() {
        //no-op
    }

    public static Push getPush(Context context, Bundle bundle) throws Exception {
        String extraData = bundle.getString("com.parse.Data");
        return new HooksPushData(context, extraData, bundle);
    }

}
