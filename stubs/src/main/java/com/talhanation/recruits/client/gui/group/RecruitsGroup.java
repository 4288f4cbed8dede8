// Stand-in for the Recruits mod's RecruitsGroup (a stand-in, not the real class).
package com.talhanation.recruits.client.gui.group;

public class RecruitsGroup {
    public int id;
    private final boolean disabled;

    public RecruitsGroup(int id, boolean disabled) {
        this.id = id;
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
