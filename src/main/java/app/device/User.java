package app.device;

/**
 * The signed-in account as stored in the users table. id is the server's user id, rowId the local
 * row.
 */
public class User {
    public long rowId;
    public long id;
    public String emailAddress;
    public String apiKey;
    public String unitPrice;
    public String firstName;
    public String lastName;
    public String passwordHash;

    /**
     * Looks the user up by the server's user id; null when not stored.
     */
    public static User findById(long id) {
        return UserTable.getByUserId(id);
    }

    public void save() {
        UserTable.insert(this);
    }
}
