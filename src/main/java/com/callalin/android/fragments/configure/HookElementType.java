/*
 * Maps the type string in a form element to the view handler class that renders it, and creates
 * handlers by reflection. get resolves a string to a constant, and getNewViewHandler then builds a
 * new handler for one element.
 */
package com.callalin.android.fragments.configure;

import android.content.Context;

public enum HookElementType {

    TEXT_TYPE("text", TextViewHandler.class),
    COMBO_BOX_TYPE("combobox", ComboBoxViewHandler.class),
    SEARCH_TYPE("search", SearchViewHandler.class),
    AUTO_COMPLETER_TYPE("autocompleter", AutoCompleterViewHandler.class),
    DATE_TIME_TYPE("datetime", DateTimeViewHandler.class);

    private String type;
    private Class<?> clazz;

    HookElementType(String type, Class<?> clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    public HookElementViewHandler getNewViewHandler(Context context,
                                                    BaseConfigureHookFragment configureFragment,
                                                    HookElement element)
            throws HookElementException {
        try {
            // Each handler class needs a public constructor taking Context,
            // BaseConfigureHookFragment and HookElement; any failure to find or run it is rethrown
            // as HookElementException with the cause kept.
            return (HookElementViewHandler) clazz.getConstructor(Context.class,
                    BaseConfigureHookFragment.class,
                    HookElement.class)
                    .newInstance(context, configureFragment, element);
        } catch (Throwable t) {
            throw new HookElementException("Can't instantiate class " + clazz.getName(), t);
        }
    }

    public static HookElementType get(String type) {
        for (HookElementType hookElementType : values()) {
            // Matching is exact and case-sensitive; null or an unmatched string reaches the throw.
            if (hookElementType.type.equals(type)) {
                return hookElementType;
            }
        }
        throw new HookElementException("Unknown element type " + type);
    }
}
