/*
 * Declares an empty abstract class with no members.
 */
package com.quasarel.wifiinfo.gui;

public abstract class PlaceholderBaseD {
}
