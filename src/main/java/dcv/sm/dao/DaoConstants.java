package dcv.sm.dao;

public final class DaoConstants {

    /**
     * Next Token Attribute Key
     */
    public static final String NEXT_TOKEN_LAST_ID = "lastId";

    private DaoConstants() {}
}
