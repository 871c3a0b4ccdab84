/*
 * Holds one row of TransitModeAdapter: header title, name, subtitle, checked state, the backing
 * value and nested child rows, with accessors and equality generated by Lombok.
 */
package com.calvalio.TAT.adapter;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality covers every field except owner, children included, so two items compare their whole
 * subtrees.
 */
@EqualsAndHashCode(exclude = "owner")
public class TransitModeItem {

    @Getter @Setter private String title;
    /**
     * Package-private; the adapter reads a child's name field directly.
     */
    @Getter @Setter String name;
    @Getter @Setter private String subtitle;
    @Getter private List<TransitModeItem> children;

    @Getter @Setter private boolean checked;

    @Setter
    @Getter
    private Object value;

    final TransitModeAdapter owner;

    public TransitModeItem(TransitModeAdapter owner) {
        this.owner = owner;
        // The title starts empty so the adapter's title comparison and toUpperCase work before
        // setTitle is called.
        this.title = "";
        this.children = new ArrayList<TransitModeItem>();
    }

    @Override
    public String toString() {
        return "OptionsAdapter.Item(title=" + getTitle() + ", name=" + getName() + ", subtitle=" + getSubtitle()
                + ", childs=" + getChildren() + ", checked=" + isChecked() + ", value=" + getValue() + ")";
    }

}
