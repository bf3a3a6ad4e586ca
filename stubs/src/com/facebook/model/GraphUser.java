// Stand-in for the Facebook SDK 3.x GraphUser (Facebook can't be reached from here): the user's fields
// (id, name, email) as a map.
package com.facebook.model;

import java.util.Map;

/**
 * Only asMap: the SDK's getters, such as getId, are absent.
 */
public interface GraphUser {

    Map<String, Object> asMap();
}
