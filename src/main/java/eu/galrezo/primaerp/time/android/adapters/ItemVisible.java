package eu.galrezo.primaerp.time.android.adapters;

/**
 * Swipe state of a list row: which record the row shows, where it is and whether its actions are
 * slid open.
 */
public class ItemVisible {

    /**
     * The id of the record shown in the row, which is kept apart from the row's position.
     */
    private String id;
    private boolean isVisible;
    private int position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
