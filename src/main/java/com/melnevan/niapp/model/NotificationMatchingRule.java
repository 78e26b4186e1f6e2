/*
 * Plain mutable holder: package name, match-all flag and string-to-string map.
 */
package com.melnevan.niapp.model;

import java.util.HashMap;

public class NotificationMatchingRule {

    public String pkgName;

    public boolean isMatchingAll = false;

    public HashMap<String, String> regexes;

}
