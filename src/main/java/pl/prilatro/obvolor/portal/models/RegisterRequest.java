/*
 * Holds an e-mail, a password and a list of agreement ids, built through the Lombok builder. The
 * package-private constructor is the one the builder calls, and toString delegates to the JSON
 * helper.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

@Builder
public class RegisterRequest {
    String email;
    String password;
    /**
     * With Singular, the builder collects agreements one at a time and passes the finished list to
     * the constructor.
     */
    @Singular
    List<Agreement> agreements;

    public static class Agreement {
        final int id;

        public Agreement(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "RegisterRequest.Agreement(" +
                    "id=" + id +
                    ")";
        }
    }

    RegisterRequest(String email, String password, List<Agreement> agreements) {
        this.email = email;
        this.password = password;
        this.agreements = agreements;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return ToStringHelper.toJson(this);
    }
}
