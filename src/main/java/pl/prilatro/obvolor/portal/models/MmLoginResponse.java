/*
 * Holds a user profile made of an id, email, login, first and last names, two timestamps and a
 * list of roles. It is built through the nested builder, whose chained setters each fill one field
 * before build passes them all to the package-private constructor. Getters expose each field, and
 * getRoleNames flattens the roles into their name strings, treating a missing list as empty.
 * toString delegates to ToStringHelper.toJson.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

/**
 * mm/login response
 */
public class MmLoginResponse {

    /**
     * The fields are package-private, so other classes in this package can read or change them
     * without going through the getters.
     */
    int id;
    String email;
    String login;
    String firstName;
    String lastName;
    Date createdAt;
    Date lastLoggedAt;
    List<Role> roles;

    MmLoginResponse(int id, String email, String login, String firstName, String lastName, Date createdAt, Date lastLoggedAt, List<Role> roles) {
        this.id = id;
        this.email = email;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.createdAt = createdAt;
        this.lastLoggedAt = lastLoggedAt;
        this.roles = roles;
    }

    public static MmLoginResponseBuilder builder() {
        return new MmLoginResponseBuilder();
    }

    public int getId() {
        return this.id;
    }

    public String getEmail() {
        return this.email;
    }

    public String getLogin() {
        return this.login;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getLastLoggedAt() {
        return this.lastLoggedAt;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it affect this response.
     */
    public List<Role> getRoles() {
        return this.roles;
    }

    /**
     * Builds a new ArrayList on each call. Null roles give an empty list; otherwise each Role is
     * mapped to its name in the original order, so roles named admin and editor yield [admin,
     * editor]. The Guava transform is a lazy view, and copying it into the list evaluates it at
     * once, so later changes to roles do not show up in the result.
     */
    public List<String> getRoleNames() {
        if (this.roles == null) {
            return Lists.newArrayList();

        } else {
            return Lists.newArrayList(Iterables.transform(this.roles, new Function<Role, String>() {
                public String apply(Role role) {
                    return role.name;
                }
            }));
        }
    }

    public String toString() {
        return ToStringHelper.toJson(this);
    }

    public static class MmLoginResponseBuilder {
        private Date createdAt;
        private String email;
        private String firstName;
        private int id;
        private Date lastLoggedAt;
        private String lastName;
        private String login;
        private List<Role> roles;

        MmLoginResponseBuilder() {
        }

        public MmLoginResponse build() {
            return new MmLoginResponse(this.id, this.email, this.login, this.firstName, this.lastName, this.createdAt, this.lastLoggedAt, this.roles);
        }

        public MmLoginResponseBuilder createdAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public MmLoginResponseBuilder email(String email) {
            this.email = email;
            return this;
        }

        public MmLoginResponseBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public MmLoginResponseBuilder id(int id) {
            this.id = id;
            return this;
        }

        public MmLoginResponseBuilder lastLoggedAt(Date lastLoggedAt) {
            this.lastLoggedAt = lastLoggedAt;
            return this;
        }

        public MmLoginResponseBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public MmLoginResponseBuilder login(String login) {
            this.login = login;
            return this;
        }

        public MmLoginResponseBuilder roles(List<Role> roles) {
            this.roles = roles;
            return this;
        }

        public String toString() {
            return "MmLoginResponse.MmLoginResponseBuilder(id=" + this.id + ", email=" + this.email + ", login=" + this.login + ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", createdAt=" + this.createdAt + ", lastLoggedAt=" + this.lastLoggedAt + ", roles=" + this.roles + ")";
        }
    }

    /**
     * Declared as an inner, non-static class, so creating one in code needs an enclosing
     * MmLoginResponse; it holds only the role's name, which getRoleNames reads.
     */
    public class Role {
        String name;
    }
}
