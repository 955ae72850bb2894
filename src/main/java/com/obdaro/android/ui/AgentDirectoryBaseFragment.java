/*
 * Shows agents in an alphabetical list with letter headers and a fast-scroll index. The adapter
 * merges ListingAgent rows with single-letter header strings into one list, sorted by a shared
 * comparator on last name then first name, so each header sorts ahead of its agents. When only
 * part of the total result is loaded, a note string is added at the very end. onCreateView builds
 * the list and adapter and then lets subclasses configure it. setAgents replaces the data and
 * updateAgents appends to it, and both look up the list through parentView, so they need
 * onCreateView to have run first.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.search.agents.AgentResult;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class AgentDirectoryBaseFragment extends BaseFragment implements DoAppFragmentInterface {

    /**
     * The view type for the ListingAgent agent rows.
     */
    private static final int                     ITEM_VIEW_TYPE_AGENT     = 0;
    /**
     * The view type for the separator rows.
     */
    private static final int                     ITEM_VIEW_TYPE_SEPARATOR = 1;
    /**
     * The view type for the windowed results message row.
     */
    private static final int                     ITEM_VIEW_TYPE_NOTE      = 2;
    /**
     * The extra key for a listing agent.
     */
    public static final String                   EXTRA_LISTING_AGENT      = "listing_agent";
    /**
     * The number of different view types.
     */
    private static final int                     ITEM_VIEW_TYPE_COUNT     = 3;
    /**
     * Agent rows, headers and the note each get their own type value from 0 to 2. The adapter
     * requires every type to stay below ITEM_VIEW_TYPE_COUNT.
     */
    private static final String                  TAG                      = AgentDirectoryBaseFragment.class
                                                                              .getSimpleName();
    /**
     * The parentView that contains our list.
     */
    private View parentView;

    @SuppressLint("NewApi")
    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                          final ViewGroup container,
                                          final Bundle savedInstanceState)
    {
        // Enabling the options menu here lets subclasses contribute menu items for the directory.
        setHasOptionsMenu(true);
        parentView = inflater.inflate(R.layout.agent_directory, container,
                false);

        final ListView list = (ListView) parentView
                .findViewById(R.id.agent_list);
        // The adapter is installed before onConfigureView runs, so subclasses can fetch it from
        // the list and set flags such as multi-select.
        final AgentListAdapter adapter = new AgentListAdapter(
                inflater.getContext());
        list.setAdapter(adapter);
        list.setDivider(getActivity().getResources().getDrawable(
                R.drawable.list_separator));
        // setDividerHeight takes pixels, so the separator drawable is drawn 2 pixels tall
        // regardless of density.
        list.setDividerHeight(2);

        onConfigureView(list);
        return parentView;
    }

    public void setAgents(final AgentResult agentResult)
    {
        final ListView list = (ListView) parentView
                .findViewById(R.id.agent_list);
        final AgentListAdapter adapter = (AgentListAdapter) list.getAdapter();
        // A result with no agent list is shown as an empty list with the default total, which
        // means no windowed note is added.
        if (agentResult.getAgents() != null) {
            adapter.setAgents(agentResult.getAgents(),
                    agentResult.getTotal());
        } else {
            adapter.setAgents(new ArrayList<ListingAgent>(), AgentResult.DEFAULT_TOTAL_AGENTS);
        }
    }

    public void updateAgents(final AgentResult agentResult,
                             final int iTotalAgents)
    {
        final ListView list = (ListView) parentView
                .findViewById(R.id.agent_list);
        final AgentListAdapter adapter = (AgentListAdapter) list.getAdapter();
        // Appends the new page and takes the total from the argument rather than from agentResult.
        // A null agent list leaves both the rows and the stored total unchanged.
        if (agentResult.getAgents() != null) {
            adapter.addAgents(agentResult.getAgents(), iTotalAgents);
        }
    }

    /**
     * The hosting activity is cast to BaseActivity here and in hideLoading, so these calls need an
     * activity of that type.
     */
    public void showLoading()
    {
        ((BaseActivity)getDoAppActivity()).setActivityProgress(0);
    }

    public void hideLoading()
    {
        ((BaseActivity)getDoAppActivity()).setActivityProgress(100);
    }

    /**
     * Called from onCreateView to let subclasses configure the agent list.
     *
     * @param iListView
     *            The list to be configured.
     */
    protected abstract void onConfigureView(ListView iListView);

    protected final View getParentView()
    {
        return parentView;
    }

    private static String getCompareString(final Object obj)
    {
        // Builds the sort key from the last word followed by the first word, and drops any middle
        // words; for example, "Jane Q Doe" becomes "DoeJane". Strings such as header letters or
        // the note pass through toString, and null gives "".
        String compareString = "";
        if (obj == null) {
            compareString = "";
        } else {
            final String objStr;
            if (obj instanceof ListingAgent) {
                final String name = ((ListingAgent) obj).getName();
                objStr = (name != null) ? name : "";
            } else {
                objStr = obj.toString();
            }

            final String[] names = objStr.split(" ");
            if (names.length > 1) {
                // order by last/first, else first/last
                compareString = names[names.length - 1] + names[0];
            } else {
                compareString = names[0];
            }
        }
        return compareString;
    }

    /**
     * The section is the uppercased first letter of the sort key, so "Jane Doe" files under "D".
     * An empty key, such as an agent with a null name, is put under "A".
     */
    private static String getSection(final Object agent)
    {
        final String alphaLookupName = getCompareString(agent);
        if ((alphaLookupName == null) || (alphaLookupName.length() == 0)) {
            return "A";
        } else {
            return alphaLookupName.substring(0, 1).toUpperCase();
        }
    }

    /**
     * Maps each section letter to the index of its first agent. Because i only increases, Math.min
     * keeps the earliest index.
     */
    private static HashMap<String, Integer> createMap(final List<ListingAgent> iAgents) {
        final HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0, l = iAgents.size(); i < l; i++) {
            final Object obj = iAgents.get(i);
            final String section = getSection(obj);
            if (map.containsKey(section)) {
                map.put(section, Math.min(i, map.get(section)));
            } else {
                map.put(section, i);
            }
        }
        return map;
    }

    /**
     * For example, agents "John Smith" and "Ann Adams" with a total of 10 give "A", Ann Adams,
     * "S", John Smith and then the note built from 2 and 10. The note is added after sorting, so
     * it always comes last.
     */
    private static List<Object> createAdapterItems(final Context iContext,
                                                   final List<ListingAgent> iAgents,
                                                   final int iTotalAgents)
    {
        final List<Object> ret = new ArrayList<Object>();
        ret.addAll(iAgents);
        final HashMap<String, Integer> map = createMap(iAgents);
        ret.addAll(map.keySet());
        Collections.sort(ret, new ListingAgentComparator());
        // No note is added when the total is the default value or when every agent is already
        // loaded.
        if ((AgentResult.DEFAULT_TOTAL_AGENTS != iTotalAgents) && (iAgents.size() != iTotalAgents)) {
            final String windowMessage = iContext.getString(
                R.string.agent_directory_windowed_results, iAgents.size(),
                iTotalAgents);
            ret.add(windowMessage);
        }
        return ret;
    }

    // Comparator that can order both ListingAgent and Strings (used for Section
    // names)
    private static final class ListingAgentComparator implements
    Comparator<Object> {

        @Override
        public int compare(final Object lhs, final Object rhs)
        {
            final String compareStringLhs = AgentDirectoryBaseFragment
                    .getCompareString(lhs);

            final String compareStringRhs = AgentDirectoryBaseFragment
                    .getCompareString(rhs);
            return compareStringLhs.compareToIgnoreCase(compareStringRhs);
        }
    }

    protected final class AgentListAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * Agents are held in sorted order, and the adapter's rows are always rebuilt from this
         * list rather than edited in place.
         */
        private final List<ListingAgent>   agents;
        private final LayoutInflater       inflater;
        /**
         * The keys of this map are the section letters. add checks membership here to decide
         * whether the index must be rebuilt.
         */
        private HashMap<String, Integer>   map;
        private String[]                   sections;
        /**
         * These are the rows the ListView actually shows: agents, header strings and the optional
         * trailing note, in display order.
         */
        private List<Object>               adapterItems;
        private boolean                    showArrow;
        private boolean                    multiSelect;
        /**
         * Compared against AgentResult.DEFAULT_TOTAL_AGENTS to decide whether a trailing string is
         * the note or a header.
         */
        private int                        totalAgents;

        /**
         * TextView.setTextSize(float) reads these as scaled pixels, so both sizes follow the
         * user's font scale.
         */
        private final float textSizeSmall = 14f;
        private final float textSizeLarge = 22f;

        /**
         * Constructor.
         *
         * @param context
         *            Context.
         */
        public AgentListAdapter(final Context context)
        {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            agents = new ArrayList<ListingAgent>();
            showArrow = false;
            multiSelect = false;
            totalAgents = AgentResult.DEFAULT_TOTAL_AGENTS;
            // Building here makes adapterItems, map and sections non-null before the list first
            // asks for a count.
            refreshMap();
        }

        /**
         * Sets agents for the list.
         *
         * @param newAgents
         *            List of agents.
         * @param iTotalAgents
         *            Number of agents available.
         */
        public void setAgents(final List<ListingAgent> newAgents,
                              final int iTotalAgents)
        {
            agents.clear();
            // Clearing first turns the append path into a full replacement, so both paths share
            // the same sort, refresh and notify steps.
            addAgents(newAgents, iTotalAgents);
        }

        /**
         * adds agents to the list.
         *
         * @param newAgents
         *            Agents to add.
         * @param iTotalAgents
         *            Number of agents available.
         */
        public void addAgents(final List<ListingAgent> newAgents,
                              final int iTotalAgents)
        {
            agents.addAll(newAgents);
            // The agent list is kept sorted with the same comparator the rows use, so the agent
            // order matches the displayed order.
            Collections.sort(agents, new ListingAgentComparator());
            totalAgents = iTotalAgents;
            refreshMap();
            // The list redraws only after the rows and the index have both been rebuilt.
            notifyDataSetChanged();
        }

        public void add(final ListingAgent newAgent)
        {
            agents.add(newAgent);
            // Rebuild the section map only when the agent's section is new.
            if (!map.containsKey(AgentDirectoryBaseFragment.getSection(newAgent))) {
                // A new letter changes the sections array, so the full refresh is needed. A known
                // letter only needs the rows rebuilt.
                refreshMap();
            } else {
                adapterItems = AgentDirectoryBaseFragment.createAdapterItems(getActivity(),
                        agents, totalAgents);
            }
        }

        public void refreshMap()
        {
            adapterItems = AgentDirectoryBaseFragment.createAdapterItems(getActivity(), agents,
                    totalAgents);
            map = AgentDirectoryBaseFragment.createMap(agents);
            final List<String> sectionList = new ArrayList<String>(
                    map.keySet());
            Collections.sort(sectionList);

            // Sorted keys become the fast-scroll labels. For example, keys D, A and S become A, D,
            // S, and getPositionForSection uses the same order.
            sections = new String[sectionList.size()];
            for (int i = 0, l = sections.length; i < l; i++) {
                // This is here to uppercase any lowercase important keys
                // to the map.
                final String section = "" + sectionList.get(i).charAt(0);
                sections[i] = section.toUpperCase();
            }
        }

        @Override
        public int getViewTypeCount()
        {
            return AgentDirectoryBaseFragment.ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Header letters and the note are Strings and every agent is a ListingAgent, so the
            // runtime type alone separates agent rows from the rest.
            final boolean isString = (adapterItems.get(position) instanceof String);
            int viewType;
            if (isString) {
                // If this is string they could be one of two things section
                // header or windowed agent message. The only one that needs
                // special handling is windowed agent message. For it to show we
                // must: (1) be windowed and (2) be at the item at the end of
                // the list.It is the size + 1 because count here is zero based
                // and the agent list size is 1 based since it is a size.
                if ((totalAgents == AgentResult.DEFAULT_TOTAL_AGENTS) || ((position + 1) != getCount())) {
                    viewType = ITEM_VIEW_TYPE_SEPARATOR;
                } else {
                    viewType = ITEM_VIEW_TYPE_NOTE;
                }
            } else {
                viewType = ITEM_VIEW_TYPE_AGENT;
            }
            return viewType;
        }

        /*
         * All types enabled, except section headers.
         */
        @Override
        public boolean isEnabled(final int position)
        {
            // Separators report themselves disabled, so taps on header rows are not delivered as
            // item clicks. The note and agent rows stay clickable.
            return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
        }

        @Override
        public View getView(final int position,
                            final View convertViewIn,
                            final ViewGroup parent)
        {
            View v;
            ImageView icon;

            // A freshly inflated row starts with its icon hidden. A recycled row keeps whatever
            // visibility it had, and the switch below sets it again for each type.
            if (convertViewIn == null) {
                v = inflater.inflate(R.layout.agent_directory_row, parent,
                        false);
                icon = (ImageView) v.findViewById(R.id.agent_directory_row_icon);
                icon.setVisibility(View.GONE);
            } else {
                v = convertViewIn;
                icon = (ImageView) v.findViewById(R.id.agent_directory_row_icon);
            }

            final int viewType = getItemViewType(position);
            final TextView textView = (TextView) v
                    .findViewById(R.id.agent_directory_row_name);

            final CheckedTextView checkbox = (CheckedTextView) v
                    .findViewById(R.id.check);

            // take care of the checkbox stuff -- ensure it matches displayed
            // selections
            final ListView lv = (ListView) parent;
            // Rows are recycled, so the check mark is reset from the list's own checked state on
            // every bind instead of being kept from the previous row.
            checkbox.setChecked(lv.isItemChecked(position));

            switch (viewType) {

                // taking care of display for the windowed results note.
                case ITEM_VIEW_TYPE_NOTE:
                    textView.setText(getItem(position).toString());
                    textView.setTextSize(textSizeSmall);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(null, Typeface.ITALIC);
                    textView.setPadding(4, 4, 4, 4);
                    icon.setVisibility(View.GONE);
                    break;
                // taking care of display for the section header
                case ITEM_VIEW_TYPE_SEPARATOR:
                    // The light background and zero minimum height make header rows compact and
                    // distinct from agent rows.
                    v.setBackgroundColor(0xfff7f7f7);
                    v.setMinimumHeight(0);
                    textView.setText(getItem(position).toString());
                    textView.setTextSize(textSizeLarge);
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setPadding(0, 0, 0, 0);
                    icon.setVisibility(View.GONE);
                    break;
                default:
                    final ListingAgent agent = (ListingAgent) getItem(position);
                    final String nameStr = agent.getName();
                    CharSequence span = "";
                    if (nameStr != null) {
                        // The text from the last space onward is bold, so "Jane Doe" shows "Jane"
                        // normal and " Doe" bold. A name with no space is shown plain.
                        final int spaceLoc = nameStr.lastIndexOf(' ');
                        if (spaceLoc == -1) {
                            span = nameStr;
                        } else {
                            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                                    nameStr);
                            final CharacterStyle normal = new StyleSpan(
                                    Typeface.NORMAL);
                            final CharacterStyle bold = new StyleSpan(
                                    Typeface.BOLD);
                            stringBuilder.setSpan(normal, 0, spaceLoc, 0);
                            stringBuilder.setSpan(bold, spaceLoc,
                                    nameStr.length(), 0);
                            span = stringBuilder;
                        }
                    }
                    textView.setText(span);
                    if (multiSelect) {
                        checkbox.setVisibility(View.VISIBLE);
                    }
                    textView.setTextSize(textSizeLarge);
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setPadding(0, 0, 0, 0);
                    // The icon becomes visible only when loading completes and is hidden again on
                    // failure or cancel, so rows never show a half-loaded image. Agents without a
                    // URL keep no icon.
                    if (agent.getImageUrl() != null) {
                        ImageLoader.getInstance().displayImage(
                                agent.getImageUrl(), icon,
                                new ImageLoadingCompleteListener()
                        {

                            @Override
                            public void onLoadingComplete(final String iImgUri,
                                    final View iView,
                                    final Bitmap iLoadedImage)
                            {
                                iView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(final String iImgUri,
                                    final View iView,
                                    final FailReason iFailReason)
                            {
                                iView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(
                                    final String iImgUri,
                                    final View iView)
                            {
                                iView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                    break;
            }

            return v;
        }

        @Override
        public int getPositionForSection(final int section)
        {
            // Negative section indexes and sections missing from the list give position 0.
            int pos = 0;
            if (section >= 0) {
                // An index past the end returns sections.length - 1; for example, 5 sections and
                // an index of 7 give position 4.
                if (section >= sections.length) {
                    pos = sections.length - 1;
                } else {
                    // The header row is found by equality between the section letter and the
                    // header string in the rows.
                    final int p = adapterItems.indexOf(sections[section]);
                    if (p >= 0) {
                        pos = p;
                    }
                }
            }
            return pos;
        }

        @Override
        public int getSectionForPosition(final int position)
        {
            return 0;
        }

        @Override
        public Object[] getSections()
        {
            return sections;
        }

        @Override
        public int getCount()
        {
            return adapterItems.size();
        }

        @Override
        public boolean isEmpty()
        {
            return adapterItems.isEmpty();
        }

        @Override
        public Object getItem(final int position)
        {
            return adapterItems.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            // Positions double as ids, so ids change whenever rows are inserted or re-sorted.
            return position;
        }

        /**
         * sets whether the arrow should show for each List Item.
         *
         * @param show
         */
        public void setShowArrow(final boolean show)
        {
            showArrow = show;
        }

        /**
         * sets whether the multi-select checkbox should show for each List Item.
         *
         * @param multi
         */
        public void setMultiSelect(final boolean multi)
        {
            // When true, agent rows make their checkbox visible as they are bound. Header and note
            // rows are not affected.
            multiSelect = multi;
        }
    }
}
