/*
 * Read-only model of a logged-in subscriber: it has no setters or constructor, so its fields are
 * only read here, and toString renders it as JSON through ToStringHelper.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class Subscriber {
	private Date createdAt;
	private String email;
	private String firstName;
	private int id;
	private String lastName;
	private List<Role> roles;
	private String token;

	public String getToken() {
		return token;
	}

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * Copies the role names into a new list on each call, because Iterables.transform alone
	 * returns a lazy view; a null roles list gives an empty list.
	 */
	public List<String> getRoleNames() {
		if (roles == null) return Lists.newArrayList();
		return Lists.newArrayList(Iterables.transform(roles, new Function<Role, String>() {
			@Override public String apply(Role input) {
				return input.name;
			}
		}));
	}

	@Override public String toString() {
		return ToStringHelper.toJson(this);
	}

	public class Role {
		String name;
	}
}
