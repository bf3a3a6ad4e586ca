// Stand-in for material-dialogs' GravityEnum (the library can't be had here): where the title sits.
package com.afollestad.materialdialogs;

/**
 * The library also has START and END.
 */
public enum GravityEnum {
    CENTER
}
