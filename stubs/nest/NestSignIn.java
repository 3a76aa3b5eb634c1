// Stand-in for Nest's account sign-in, an outside sign-in service that can't be had here: the
// person "signs in" at once and the service hands back a new access token for the account.
package nest;

import java.util.UUID;

public class NestSignIn {

    public static String signIn() {
        return "nest-" + UUID.randomUUID();
    }
}
