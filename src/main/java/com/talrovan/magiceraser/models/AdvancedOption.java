package com.talrovan.magiceraser.models;

import java.util.List;

/** One advanced prompt option (a title and its values as string resources) with the chosen value. */
public class AdvancedOption {
    private final int name;
    private final List<Integer> values;
    /**
     * -1 means nothing is chosen yet.
     */
    private int selectedIndex = -1;

    public AdvancedOption(int name, List<Integer> values) {
        this.name = name;
        this.values = values;
    }

    /** String resource of the option's title. */
    public int getName() {
        return name;
    }

    public List<Integer> getValues() {
        return values;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /** String resource of the chosen value, or -1 when none is chosen. */
    public int getTitleRes() {
        // An index outside the values, not only -1, gives -1 instead of throwing.
        return selectedIndex < 0 || selectedIndex >= values.size() ? -1 : values.get(selectedIndex);
    }
}
