/*
 * Turns one hook's form definition into typed form elements. buildElements reads the list under
 * the form's elements key, and each map becomes a HookElement. Its attributes fall back to
 * defaults when a key is absent, its starting value comes from a saved user parameter or the
 * element's own selected entry, and its view comes from a handler picked by its type. Each element
 * then carries the current value that callers read and overwrite. buildItemsList extracts the item
 * list returned by an item query and can sort it by title.
 */
package com.callalin.android.fragments.configure;

import android.content.Context;
import android.view.View;

import com.callalin.core.entities.Hook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HookElement {

    private static final String TYPE_KEY = "type";
    private static final String NAME_KEY = "name";
    private static final String TITLE_KEY = "title";
    private static final String PLACEHOLDER_KEY = "placeholder";
    private static final String ITEM_TITLE_KEY = "item_title";
    private static final String ITEM_DESCRIPTION_KEY = "item_description";
    private static final String ITEMS_KEY = "items";
    private static final String MULTISELECT_KEY = "multiselect";
    private static final String ENGINE_KEY = "engine";
    private static final String OPRIONAL_KEY = "optional";
    private static final String MODE_KEY = "mode";
    private static final String KEYBOARD_KEY = "keyboard";
    private static final String FIELD_UID_KEY = "field_uid";
    private static final String FORM_ELEMENTS_KEY = "elements";
    private static final String SELECTED_ITEM_KEY = "selected";

    private HookElementType type;
    private String name;
    private String title;
    private String placeholder;
    private String itemTitleKey;
    private String itemDescriptionKey;
    private List<Map<String, String>> items;
    private boolean multiselect;
    private String engine;
    private boolean optional;
    private String mode;
    private KeyboardType keyboard;
    private String fieldUid;

    /**
     * Null until a saved user parameter, a selected entry or setValue supplies one.
     */
    private Object value = null;
    private HookElementViewHandler viewHandler;

    private HookElement(HashMap<String, Object> plainElement, BaseConfigureHookFragment configureFragment, Context context)
            throws HookElementException {
        // An unknown or missing type string throws HookElementException, so one bad element makes
        // buildElements fail as a whole.
        type = HookElementType.get((String) plainElement.get(TYPE_KEY));
        name = (String) plainElement.get(NAME_KEY);
        title = (String) plainElement.get(TITLE_KEY);
        // Absent keys fall back as follows: placeholder, engine and mode to an empty string; item
        // keys, items and fieldUid to null; the two flags to false; the keyboard to DEFAULT. The
        // boolean casts unbox, so a stored value that is not a Boolean throws.
        placeholder = plainElement.containsKey(PLACEHOLDER_KEY) ? (String) plainElement.get(PLACEHOLDER_KEY) : "";
        itemTitleKey = plainElement.containsKey(ITEM_TITLE_KEY) ? (String) plainElement.get(ITEM_TITLE_KEY) : null;
        itemDescriptionKey = plainElement.containsKey(ITEM_DESCRIPTION_KEY) ? (String) plainElement.get(ITEM_DESCRIPTION_KEY) : null;
        items = plainElement.containsKey(ITEMS_KEY) ? (List<Map<String, String>>) plainElement.get(ITEMS_KEY) : null;
        multiselect = plainElement.containsKey(MULTISELECT_KEY) ? (boolean) plainElement.get(MULTISELECT_KEY) : false;
        engine = plainElement.containsKey(ENGINE_KEY) ? (String) plainElement.get(ENGINE_KEY) : "";
        optional = plainElement.containsKey(OPRIONAL_KEY) ? (boolean) plainElement.get(OPRIONAL_KEY) : false;
        mode = plainElement.containsKey(MODE_KEY) ? (String) plainElement.get(MODE_KEY) : "";
        keyboard = plainElement.containsKey(KEYBOARD_KEY) ? KeyboardType.get((String) plainElement.get(KEYBOARD_KEY)) : KeyboardType.DEFAULT;
        fieldUid = plainElement.containsKey(FIELD_UID_KEY) ? (String) plainElement.get(FIELD_UID_KEY) : null;

        // A saved user parameter keyed by fieldUid takes priority over the form's selected
        // default; with neither, value stays null.
        if (fieldUid != null && configureFragment.getUserParametersMap().containsKey(fieldUid)) {
            setValue(configureFragment.getUserParametersMap().get(fieldUid));
        } else if (plainElement.containsKey(SELECTED_ITEM_KEY)) {
            setValue(plainElement.get(SELECTED_ITEM_KEY));
        }

        // The handler is created last, once every field and the starting value are set, because it
        // receives this element.
        viewHandler = type.getNewViewHandler(context, configureFragment, this);
    }

    public static List<HookElement> buildElements(Hook hook, BaseConfigureHookFragment configureFragment, Context context)
            throws HookElementException {
        List<HookElement> elements = new ArrayList<>();
        // Elements keep the order of the form's list; a form without an elements entry makes this
        // loop throw NullPointerException.
        for (HashMap<String, Object> plainElement :
                (ArrayList<HashMap<String, Object>>) hook.getForm().get(FORM_ELEMENTS_KEY)) {
            elements.add(new HookElement(plainElement, configureFragment, context));
        }

        return elements;
    }

    public static List<Map<String, String>> buildItemsList(Object[] results, final String itemTitleKey, boolean sort) {
        // Only the first result is used, and it is sorted in place, so the caller's own list is
        // changed and returned.
        List<Map<String, String>> items = (List<Map<String, String>>) results[0];
        if (items != null && !items.isEmpty() && sort) {
            // We sort the list with the title key
            Collections.sort(items, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                    // Case-insensitive order on the title entry: titles "beta", "Alpha" become
                    // "Alpha", "beta". An item missing that key gives null and throws.
                    return lhs.get(itemTitleKey).compareToIgnoreCase(rhs.get(itemTitleKey));
                }
            });
        }

        return items;
    }

    public HookElementType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getItemTitleKey() {
        return itemTitleKey;
    }

    public String getItemDescriptionKey() {
        return itemDescriptionKey;
    }

    public List<Map<String, String>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public String getEngine() {
        return engine;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getMode() {
        return mode;
    }

    public KeyboardType getKeyboard() {
        return keyboard;
    }

    public String getFieldUid() {
        return fieldUid;
    }

    /**
     * The handler builds the view on the first call and returns the same view afterwards.
     */
    public View getView() {
        return viewHandler.getView();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
