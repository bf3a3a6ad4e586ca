/*
 * Backs an expandable list where each group is a category and each child is one of its hooks,
 * built from separately supplied category and hook lists. setHooks sorts the hooks by descending
 * relevance, and computeHooks groups them by the category their identifier names. It keeps at most
 * SHOW_MORE_LIMIT hooks per category unless a search narrowed the list, then orders groups by the
 * average relevance of the hooks kept. The filter swaps the working hook list and reruns the
 * grouping. A category's last child row offers a show-more action that loads the rest of that
 * category's hooks.
 */
package com.callalin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.drawables.TimelineBackgroundDrawable;
import com.callalin.android.filters.EntityFilter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.FontHelper;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Hook;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class AlertCategoriesAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Called after each filter result is regrouped, with no null check, so it must be set before
     * any filtering completes.
     */
    private OnFilterResultsListener filteredResultsListener;
    /**
     * Hooks kept per category when not searching; the rest are reached through the show-more row.
     */
    private static final int SHOW_MORE_LIMIT = 3;
    private static final AlertCircleBitmapCache categoryCircleBitmapCache = new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(), Application
            .getApplication().getResources().getDimension(R.dimen.category_image_size));
    /**
     * Created when the class loads and shared by every instance, so the Application must be
     * available by then; child rows ask it for a bitmap of each hook's color at the hook image
     * size.
     */
    private static final AlertCircleBitmapCache hookCircleBitmapCache = new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(), Application
            .getApplication().getResources().getDimension(R.dimen.hooks_image_size));

    /**
     * Lookup source for category identifiers; setCategories fills it but does not regroup, so
     * categories must be set before setHooks for hooks to find their category.
     */
    private List<Category> originalCategoriesList;
    /**
     * Groups in display order, rebuilt by computeHooks.
     */
    private List<Category> categoriesList;
    /**
     * Full hook list in descending relevance, and the source the filter is built over.
     */
    private List<Hook> originalHooksList;
    /**
     * Working list that grouping and show-more counts read: the full list after setHooks, the
     * filter's result after a search.
     */
    private List<Hook> hooksList;
    /**
     * Per category, the hooks currently shown as its children; this can be fewer than hooksList
     * holds for that category.
     */
    private Map<Category, List<Hook>> hooksMap;
    private Context context;
    private Filter hooksFilter;

    private final String showMoreText;

    public AlertCategoriesAdapter(Context context) {
        super();
        originalCategoriesList = new ArrayList<>();
        categoriesList = new ArrayList<>();
        originalHooksList = new ArrayList<>();
        hooksList = new ArrayList<>();
        hooksMap = new HashMap<>();
        this.context = context;
        // Format string read once; the show-more row fills it with the number of hidden hooks.
        this.showMoreText = context.getResources().getString(R.string.show_more);
    }

    public void setOnFilteredResultsListener(OnFilterResultsListener filteredResultsListener) { this.filteredResultsListener = filteredResultsListener; }

    public void setCategories(List<Category> categoriesList) {
        originalCategoriesList.clear();
        originalCategoriesList.addAll(categoriesList);
    }

    public void setHooks(List<Hook> hooksList) {
        originalHooksList.clear();
        this.hooksList.clear();
        // Collections.sort reorders the caller's list in place before its elements are copied
        // here.
        originalHooksList.addAll(sortHooksByRelevance(hooksList));
        this.hooksList.addAll(originalHooksList);

        // section hooks
        computeHooks(false);
    }

    /**
     * Rebuilds groups and children from hooksList in one pass. Because hooksList is in descending
     * relevance after setHooks, the first hooks met for a category are its most relevant. When not
     * searching, a category with hooks of relevance 9, 5, 4 and 1 keeps 9, 5 and 4. With
     * isSearching every match is kept.
     */
    private void computeHooks(boolean isSearching) {
        // Both are cleared first because a group is re-added only on its first hook; otherwise a
        // stale group would stay even when no hook names it.
        categoriesList.clear();
        hooksMap.clear();

            for (Hook h : hooksList) {
                Category c = getCategoryFromIdentifier(h.getCategoryIdentifier());

                // A category's first hook creates its group, so groups start in the order their
                // best hook appears, before the sort below.
                if (!categoriesList.contains(c)) {
                    // add the category as it is not present in the map
                    hooksMap.put(c, new ArrayList<Hook>());
                    hooksMap.get(c).add(h);
                    categoriesList.add(c);
                } else {
                    // category is present in map
                    //check hooks display limit and add them if there is any room left
                    if (isSearching || hooksMap.get(c).size() < SHOW_MORE_LIMIT) {
                        hooksMap.get(c).add(h);
                    }
                }
            }

        // sort
        sortCategoriesByAvgRelevance(categoriesList);
        notifyDataSetChanged();
    }

    /**
     * Linear search of originalCategoriesList by identifier; returns the first match, or null when
     * none matches.
     */
    private Category getCategoryFromIdentifier(String categoryIdentifier) {

        Category category = null;

        for (Category c : originalCategoriesList) {
            if (c.getIdentifier().equals(categoryIdentifier)) {
                category = c;
                break;
            }
        }

        return category;
    }

    /**
     * Collects every hook in hooksList whose category resolves to the given one, ignoring the
     * display limit; the show-more row compares this size with the kept children.
     */
    private List<Hook> getHooksFromCategory(Category category) {
        List<Hook> categoryHooks = new ArrayList<>();
        for (Hook h : hooksList) {
            if (category.equals(getCategoryFromIdentifier(h.getCategoryIdentifier()))) {
                categoryHooks.add(h);
            }
        }
        return categoryHooks;
    }

    /**
     * Replaces a category's kept children with all its hooks from hooksList, as the show-more
     * click requires; groups are not re-sorted afterwards.
     */
    private void updateHooksCategory(Category category) {
        hooksMap.put(category, getHooksFromCategory(category));
        notifyDataSetChanged();
    }

    /**
     * Sorts descending by relevance, in place on the argument, and returns that same list;
     * Collections.sort is stable, so hooks of equal relevance keep their input order.
     */
    private List<Hook> sortHooksByRelevance(List<Hook> hooksList) {

        Collections.sort(hooksList, new Comparator<Hook>() {
            @Override
            public int compare(Hook o1, Hook o2) {
                return (o1.getRelevance() > o2.getRelevance() ? -1 : (o1.getRelevance() < o2.getRelevance() ? 1 : 0));
            }
        });

        return hooksList;
    }

    /**
     * The comparator reads hooksMap, so every listed category needs a map entry first;
     * computeHooks guarantees this by sorting only after grouping.
     */
    private List<Category> sortCategoriesByAvgRelevance(List<Category> categoriesList) {

        Collections.sort(categoriesList, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return (getCategoryAvgRelevance(lhs) > getCategoryAvgRelevance(rhs) ? -1 : (getCategoryAvgRelevance(lhs) < getCategoryAvgRelevance(rhs) ? 1 : 0));
            }
        });

        return categoriesList;
    }

    /**
     * Averages only the hooks kept in hooksMap, not all of the category's hooks, so group order
     * depends on the display limit; an empty entry yields 0. For example, kept relevances 9, 5 and
     * 4 give 18 / 3 = 6.
     */
    private float getCategoryAvgRelevance(Category category) {
        int sumRelevance = 0;

        for (Hook h : hooksMap.get(category)) {
            sumRelevance += h.getRelevance();
        }

        // The sum is divided by the number of this category's kept hooks, as a float, so the
        // fraction stays. For example, with a sum of 7 over 4 hooks the result is 1.75.
        return hooksMap.get(category).size() > 0 ? (float) sumRelevance / hooksMap.get(category).size() : 0;
    }

    /**
     * True when the position is the final child currently shown; with one child, position 0 is
     * both first and last.
     */
    private boolean isLastChild(int groupPosition, int childPosition) {
        return getChildrenCount(groupPosition) - 1 == childPosition;
    }

    /**
     * Created on first call and reused afterwards; it is built over originalHooksList.
     */
    @Override
    public Filter getFilter() {
        if (hooksFilter == null) {
            hooksFilter = new EntityFilter(originalHooksList) {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filter's result becomes the working list that grouping and show-more
                    // counts read.
                    hooksList = (List<Hook>) results.values;

                    // A result shorter than the full list counts as a search, so every matching
                    // hook is shown; a full-length result regroups with the limit, as after
                    // setHooks.
                    if(hooksList.size() < originalHooksList.size()) {
                        computeHooks(true);
                    } else {
                        computeHooks(false);
                    }
                    filteredResultsListener.onComputedFilterResults();
                    // An empty result for a non-empty query is reported to analytics; context is
                    // cast to Activity to name the screen, so the adapter must be built with an
                    // Activity.
                    if(hooksList.isEmpty() && constraint != null && !constraint.equals("")){
                        Pixalytics.get().trackEvent(context, new Event.Builder().name("emptySearchResultsQuery").property("search_query",constraint.toString()).property("referrer",((Activity)context).getClass().getSimpleName()).build(),TrackingPlatform.FLURRY.getId());
                    }
                }
            };
        }

        return hooksFilter;
    }

    @Override
    public int getGroupCount() {
        return categoriesList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up hooksMap by the group's category, so every entry in categoriesList needs a map
        // entry.
        return hooksMap.get(getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoriesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return hooksMap.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Uses the category's hash code as id, falling back to the position for a null group;
        // hasStableIds reports these ids as unstable.
        return getGroup(groupPosition) != null ? getGroup(groupPosition).hashCode() : groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return hooksMap.get(getGroup(groupPosition)).get(childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        try {
            // A recycled row already carries its holder in its tag, so views are looked up only
            // when a row is inflated.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.item_category, null);

                CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
                categoryViewHolder.iconContainer = convertView.findViewById(R.id.category_icon_container);
                categoryViewHolder.background = (ImageView) convertView.findViewById(R.id.category_background);
                categoryViewHolder.icon = (TextView) convertView.findViewById(R.id.category_icon);
                categoryViewHolder.title = (TextView) convertView.findViewById(R.id.category_title);
                categoryViewHolder.separator = convertView.findViewById(R.id.category_separator);
                convertView.setTag(categoryViewHolder);
            }

            CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();
            // The header takes its title and separator color from the group's first child; a group
            // with no children keeps whatever the recycled row last showed.
            if(getChildrenCount(groupPosition) > 0 && getChild(groupPosition, 0) != null) {
                holder.title.setText(((Category) getGroup(groupPosition)).getTitle());
                Hook hook = ((Hook) getChild(groupPosition, 0));
                // Color.parseColor throws on a string it cannot parse; the catch below handles
                // that.
                int circleBackgroundColor = Color.parseColor(hook.getColor());
                holder.iconContainer.setVisibility(View.GONE);
                holder.separator.setBackgroundColor(circleBackgroundColor);

                if(isExpanded) {
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the partly bound row is still returned.
            Timber.w(e, "Skipping getView call");
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_hooks, null);
            // Each inflated child row gets its own timeline drawable once; rebinding reads it back
            // from getBackground and changes only its ordering.
            TimelineBackgroundDrawable backgroundDrawable = new TimelineBackgroundDrawable(context.getResources());
            convertView.setBackground(backgroundDrawable);

            HookViewHolder hookViewHolder = new HookViewHolder();
            hookViewHolder.background = (ImageView) convertView.findViewById(R.id.hook_background);
            hookViewHolder.icon = (TextView) convertView.findViewById(R.id.hook_icon);
            hookViewHolder.title = (TextView) convertView.findViewById(R.id.hook_title);
            hookViewHolder.showMoreText = (TextView) convertView.findViewById(R.id.showMoreTextView);
            hookViewHolder.showMoreLayout = convertView.findViewById(R.id.showMoreLayout);
            hookViewHolder.doNotShowMoreLayout = convertView.findViewById(R.id.doNotShowMoreLayout);
            convertView.setTag(hookViewHolder);
        }

        TimelineBackgroundDrawable backgroundDrawable = (TimelineBackgroundDrawable) convertView.getBackground();
        HookViewHolder holder = (HookViewHolder) convertView.getTag();

        Hook hook = (Hook) getChild(groupPosition, childPosition);

        holder.title.setText(hook.getTitle());

        int color = Color.parseColor(hook.getColor());
        holder.background.setImageBitmap(hookCircleBitmapCache.getBitmapOfColor(color));
        FontHelper.setFontAwesomeIcon(context, (TextAwesome) holder.icon, hook.getIcon(), context.getPackageName());

        // Chooses the timeline segment: a sole child gets none, then first, last and middle rows.
        // Only the last row may show a show-more or do-not-show-more control, and each branch sets
        // both so a recycled row never keeps a stale one.
        if (childPosition == 0 && isLastChild(groupPosition, childPosition)) {
            // orphan hook
            backgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.NONE);
            holder.showMoreLayout.setVisibility(View.GONE);
            holder.doNotShowMoreLayout.setVisibility(View.GONE);
        } else if (childPosition == 0) {
            // first hook
            backgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.FIRST_HOOK);
            holder.showMoreLayout.setVisibility(View.GONE);
            holder.doNotShowMoreLayout.setVisibility(View.GONE);
        } else if (isLastChild(groupPosition, childPosition)) {
            // last hook

            backgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.LAST_HOOK);

            //show more button
            if(hooksMap.get(getGroup(groupPosition)).size() < getHooksFromCategory(((Category) getGroup(groupPosition))).size()) {
                // More hooks match the category than are kept; for example, 5 matching with 3 kept
                // shows a count of 2.
                holder.showMoreLayout.setVisibility(View.VISIBLE);
                holder.doNotShowMoreLayout.setVisibility(View.GONE);
                holder.showMoreText.setText(String.format(showMoreText, getHooksFromCategory(((Category) getGroup(groupPosition))).size() - hooksMap.get(getGroup(groupPosition)).size()));
                // The listener is replaced on every bind, so a recycled row always expands the
                // category it now shows.
                holder.showMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loads all of the category's hooks and redraws; this row becomes a middle
                        // one, and the new last child shows the do-not-show-more control.
                        updateHooksCategory(((Category) getGroup(groupPosition)));
                    }
                });
            } else {
                //no more hooks in category, so show the do not show more button
                holder.showMoreLayout.setVisibility(View.GONE);
                // Every matching hook is already shown, so the other control appears instead.
                holder.doNotShowMoreLayout.setVisibility(View.VISIBLE);
            }
        } else {
            //middle hook
            backgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.MIDDLE_HOOK);
            holder.showMoreLayout.setVisibility(View.GONE);
            holder.doNotShowMoreLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds a group row's views in its tag so rebinding avoids repeated lookups.
     */
    private class CategoryViewHolder {
        ImageView background;
        TextView icon;
        TextView title;
        View separator;
        View iconContainer;
    }

    /**
     * Holds a child row's views, including both end-of-group controls, in the row's tag.
     */
    private class HookViewHolder {
        ImageView background;
        TextView icon;
        TextView title;
        TextView showMoreText;
        View showMoreLayout;
        View doNotShowMoreLayout;
    }
}
