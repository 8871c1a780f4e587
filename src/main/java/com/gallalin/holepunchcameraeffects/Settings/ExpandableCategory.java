/*
 * A setting whose view is a category_view row with the title shown in both its header and title
 * texts. The views of the child settings go into the expandable container when the row is built.
 * Tapping the header shows or hides that container.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.R;

import java.util.List;

/**
 * A titled group of settings that opens and closes in place when its title is tapped.
 */
public class ExpandableCategory extends Setting {

    public List<Setting> settings;
    /** The group's own row; expandable_layout lives in its `main` while not shown elsewhere. */
    public View parent;
    public ViewGroup expandable_layout;

    public ExpandableCategory(Context context, String title, List<Setting> settings) {
        super(context, NONE, null, title, null);
        this.settings = settings;
    }

    @Override
    View createView() {
        parent = LayoutInflater.from(context).inflate(R.layout.category_view, null);
        ((TextView) parent.findViewById(R.id.header)).setText(title);
        ((TextView) parent.findViewById(R.id.title)).setText(title);
        expandable_layout = parent.findViewById(R.id.expandable);
        // Child views are added once, when the row is built; settings added to the list later do
        // not appear.
        for (Setting setting : settings) {
            expandable_layout.addView(setting.getView());
        }
        parent.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClicked();
            }
        });
        return parent;
    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE; GONE also frees the space
     * the children took.
     */
    void onHeaderClicked() {
        expandable_layout.setVisibility(expandable_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
