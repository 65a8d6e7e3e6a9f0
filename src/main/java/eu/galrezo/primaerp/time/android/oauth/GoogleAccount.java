package eu.galrezo.primaerp.time.android.oauth;

/**
 * The Google user that an OAuth token belongs to.
 */
public class GoogleAccount {
    /**
     * Only the id has a getter; email and name are not read here.
     */
    private String id;
    private String email;
    private String name;

    public String getId() {
        return id;
    }
}
