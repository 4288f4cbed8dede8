// Stand-in for the Recruits mod's CommandCategoryManager (a stand-in, not the real class): the
// categories of the command screen.
package com.talhanation.recruits.client.events;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.client.gui.commandscreen.ICommandCategory;

public class CommandCategoryManager {
    private static final List<ICommandCategory> CATEGORIES = new ArrayList<>();

    public static void register(ICommandCategory category) {
        CATEGORIES.add(category);
    }

    /** Host helper. */
    public static List<ICommandCategory> getCategories() {
        return CATEGORIES;
    }
}
