/*
 * Feeds an expandable list from a JSON array of sections, each with a title and an items array,
 * plus one trailing built-in group of legal links. A group position past the end of the array, or
 * any position when no sections are set, gives a null section. getGroupView and getChildView draw
 * a null section as the legal title and two fixed children. getTitle picks a title for the device
 * language from a per-language object, falls back to the first key, or uses a plain string.
 * getIconResource maps item image names to drawables.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutAdapter extends BaseExpandableListAdapter
{
    private JSONArray sections;
    private Context context;

    public AboutAdapter(Context context)
    {
        this.context = context;
    }

    public void setSections(JSONArray sections)
    {
        this.sections = sections;
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount()
    {
        // The extra group after the sections holds the legal entries; with no sections it is the
        // only group.
        return (this.sections == null) ? 1 : this.sections.length() + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        JSONObject section = this.getGroupObject(groupPosition);

        if (section != null) {
            JSONArray sectionItems = section.optJSONArray("items");

            if (sectionItems != null) {
                return sectionItems.length();
            }
        }
        // A count of two matches the data attribution and privacy policy children drawn for a null
        // item. A real section with no items array also reports two and draws those same entries.
        return 2;
    }

    public JSONObject getGroupObject(int groupPosition)
    {
        // optJSONObject returns null for an index past the end, which is how the trailing legal
        // group ends up with a null section.
        return this.sections != null
                ? this.sections.optJSONObject(groupPosition)
                : null;
    }

    public JSONObject getChildObject(int groupPosition, int childPosition)
    {
        JSONObject section;

        if (this.sections != null) {
            section = this.sections.optJSONObject(groupPosition);
            if (section != null) {
                JSONArray sectionItems = section.optJSONArray("items");

                if (sectionItems != null) {
                    return sectionItems.optJSONObject(childPosition);
                }
            }
        }
        return null;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.getGroupObject(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        JSONObject section;

        if (this.sections != null) {
            section = this.sections.optJSONObject(groupPosition);
            if (section != null) {
                JSONArray sectionItems = section.optJSONArray("items");

                if (sectionItems != null) {
                    return sectionItems.optJSONObject(childPosition);
                }
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids repeat across groups, which hasStableIds reflects by returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent)
    {
        // Inflate a new cell when none can be reused
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.cell_about_title, parent, false);
        }

        JSONObject jso = this.getGroupObject(groupPosition);
        final TextView aboutTitleView = (TextView) convertView.findViewById(R.id.about_title);
        final View aboutSeparator = convertView.findViewById(R.id.about_separator);
        String title;

        // A null section is the legal group, so the header falls back to the localized legal
        // string.
        if (jso != null) {
            title = this.getTitle(jso);
        } else {
            title = this.context.getString(R.string.legal).toUpperCase();
        }
        // An empty title hides both the header text and its separator, for example for a section
        // whose title object has no keys.
        if (!CharSequenceUtils.isEmpty(title)) {
            aboutTitleView.setText(title.toUpperCase());
            aboutTitleView.setVisibility(View.VISIBLE);
            aboutSeparator.setVisibility(View.VISIBLE);
        } else {
            aboutTitleView.setVisibility(View.GONE);
            aboutSeparator.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Inflate a new cell when none can be reused
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.cell_about_item, parent, false);
        }

        JSONObject jso = getChildObject(groupPosition, childPosition);
        TextView aboutTextView = (TextView) convertView.findViewById(R.id.about_button);

        // A null item draws the legal entries: position 0 shows data attribution and position 1
        // the privacy policy. The left icon is cleared so a recycled cell does not keep an old
        // one.
        if (jso == null) {
            if (childPosition == 0) {
                aboutTextView.setText(this.context.getString(R.string.data_attribution));
            } else if (childPosition == 1) {
                aboutTextView.setText(this.context.getString(R.string.privacy_policy));
            }
            aboutTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            aboutTextView.setText(this.getTitle(jso));
            // An unknown image name gives 0, which clears the left icon.
            aboutTextView.setCompoundDrawablesWithIntrinsicBounds(getIconResource(jso), 0, 0, 0);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Matches the item's image name ignoring case; an unmatched or missing name gives 0.
     */
    private int getIconResource(JSONObject jso)
    {
        int icon = 0;
        String imageName = jso.optString("image");

        if ("icon-phone".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_phone;
        } else if ("icon-email".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_mail;
        } else if ("icon-twitter".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_twitter;
        } else if ("icon-facebook".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_facebook;
        } else if ("icon-website".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_web;
        } else if ("icon-dollar".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_fares;
        } else if ("icon-info".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_info;
        } else if ("icon-review".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_review;
        } else if ("icon-share".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_share;
        } else if ("icon-lost".equalsIgnoreCase(imageName)) {
            icon = R.drawable.whitelabel_icon_faqs;
        }

        return icon;
    }

    private String getTitle(JSONObject jso)
    {
        String title;
        JSONObject titles;
        JSONObject action = jso.optJSONObject("action");

        // A review action ignores the JSON title and uses the app's own string.
        if (action != null
                && action.optString("type", "").equals("review")) {
            title = this.context.getString(R.string.review_google_play);
        } else {
            // Example: the title {"en":"Fares","fr":"Tarifs"} shows "Tarifs" on a French device;
            // for a language with no key, the first key from the iterator is used.
            String lang = Locale.getDefault().getLanguage();
            Object obj = jso.opt("title");

            if (obj != null) {
                if (obj instanceof JSONObject) {
                    titles = jso.optJSONObject("title");
                    if (titles.has(lang)) {
                        title = titles.optString(lang);
                    } else {
                        Iterator<String> it = titles.keys();

                        if (it.hasNext()) {
                            title = titles.optString(it.next());
                        } else {
                            title = "";
                        }
                    }
                } else if (obj instanceof String) {
                    // A plain string title is used as is, whatever the device language.
                    title = jso.optString("title");
                } else {
                    title = "";
                }
            } else {
                title = "";
            }
        }
        return title;
    }

}
