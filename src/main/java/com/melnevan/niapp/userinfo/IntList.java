/*
 * An ArrayList of Integer under a shorter name; it adds no members of its own.
 */
package com.melnevan.niapp.userinfo;

import java.util.ArrayList;

class IntList extends ArrayList<Integer> {
}
