package com.lanvevan.tracker.model;

import java.io.Serializable;

/**
 * One choice of OptionCheckActivity: its id, the text shown and whether it is checked.
 */
public class OptionCheckEntry implements Serializable {
    private int id;
    private String name;
    private boolean checked;

    public OptionCheckEntry(int id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
