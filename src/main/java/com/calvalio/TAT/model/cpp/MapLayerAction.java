/*
 * Serializable menu action for a map layer whose arguments come packed in one pipe-delimited
 * string.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MapLayerAction implements Serializable {
    private static final long serialVersionUID = -2352481949475407828L;
    private String id;
    private String title;
    private List<String> args = new ArrayList<>();
    private int menuId;

    public MapLayerAction(String id, String title, String argString) {
        this.id = id;
        this.title = title;
        if (argString != null) {
            // The pipe is escaped because split takes a regex. "a|b" yields ["a","b"], and
            // trailing empty pieces are dropped. A null string leaves args empty.
            Collections.addAll(args, argString.split("\\|"));
        }
    }
}
