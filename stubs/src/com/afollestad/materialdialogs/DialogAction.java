// Stand-in for material-dialogs' DialogAction (the library can't be had here): the dialog's buttons.
package com.afollestad.materialdialogs;

/**
 * The library also has NEUTRAL.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
