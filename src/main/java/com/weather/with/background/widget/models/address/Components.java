/*
 * Holds an address component's long and short names and its type strings, starting as empty
 * strings and an empty list.
 */
package com.weather.with.background.widget.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
