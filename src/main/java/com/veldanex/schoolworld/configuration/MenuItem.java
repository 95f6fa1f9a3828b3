/*
 * Plain holder that pairs a category id with its display label and icon resource id.
 */
package com.veldanex.schoolworld.configuration;

public class MenuItem
{
    public String id;
    public String label;
    public int image_id;

    public MenuItem(String id, String label, int image_id)
    {
        this.id = id;
        this.label = label;
        this.image_id = image_id;
    }
}
