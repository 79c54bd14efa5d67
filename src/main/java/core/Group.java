package core;

/** A named group of the contact list. */
public class Group {
    /**
     * The store keys groups by this name, so equal names are one group.
     */
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
