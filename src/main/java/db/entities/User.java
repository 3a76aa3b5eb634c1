/*
 * Holds a signed-in account's profile and credentials as a Parcelable, with save, update and
 * delete delegated to UserDataHelper. The string constants are field keys and API paths used
 * elsewhere with this entity. getUnitPrice turns the stored unit_price text into a number with a
 * fallback default.
 */
package db.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable
{
    public static final String EMAIL_ADDRESS = "email_address";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PASSWORD = "password";
    public static final String UNIT_PRICE = "unit_price";
    public static final String API_LOGIN_URL = "/users/profile";
    public static final String API_CREATE_URL = "/users/create";
    public static final String API_NOTIFICATION_SUBSCRIBE = "/notifications/subscribe";
    public static final String API_NOTIFICATION_UNSUBSCRIBE = "/notifications/unsubscribe";
    /**
     * Recreates users through the private Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    public long _id;
    public long user_id;
    public String api_key;
    public String email_address;
    public String password_hash;
    public String first_name;
    public String last_name;
    public String unit_price;

    public User() { }

    public void save() { UserDataHelper.saveUser(this); }
    public void update() { UserDataHelper.updateUser(this); }
    public void delete() { UserDataHelper.deleteUser(this); }

    /**
     * Reads fields in the same order writeToParcel writes them: the two ids, then email, api_key,
     * unit_price, first name, last name and password hash. Changing one method without the other
     * scrambles the fields.
     */
    private User(Parcel in)
    {
        _id = in.readLong();
        user_id = in.readLong();
        email_address = in.readString();
        api_key = in.readString();
        unit_price = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        password_hash = in.readString();
    }

    public static User getUserByUserId(long userId)
    {
        return UserDataHelper.getUserByUserId(userId);
    }

    /**
     * unit_price must be a numeric string or empty, or Float.valueOf throws. An empty or stored 0
     * falls back to 0.12; for example, "0" gives 0.12 and "0.15" gives 0.15.
     */
    public float getUnitPrice()
    {
        // unit_price must also be non-null, because isEmpty is called on it before anything else.
        float unitPrice = unit_price.isEmpty() ? 0 : Float.valueOf(unit_price);
        return unitPrice == 0 ? 0.12f : unitPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(user_id);
        dest.writeString(email_address);
        dest.writeString(api_key);
        dest.writeString(unit_price);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(password_hash);
    }
}
