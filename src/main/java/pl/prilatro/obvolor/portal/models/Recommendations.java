/*
 * A list of Product usable anywhere an ArrayList<Product> is, adding nothing.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.ArrayList;

public class Recommendations extends ArrayList<Product> {
}
