/*
 * Holds app-wide constants and helpers: ordering codes, the default page size, the category tables
 * for the school wall and the class wall, font loading from assets, and a way to open the photo
 * screen. Each category table pairs an id with a label and an icon. The by-id lookups scan these
 * tables in order, so callers such as the list adapters can map an item's type string to its icon.
 */
package com.veldanex.schoolworld.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.activities.PhotoViewActivity;

public class Configuration
{
	public static int ORDER_TYPE_DATA_PUBBLICAZIONE = 0;
	public static int ORDER_TYPE_DATA_RIFERIMENTO = 1;

    public static int DEFAULT_LIST_LIMIT = 10;

    public static MenuItem[] wallIstitutoItems = {
            new MenuItem("avvisi_orario", "Avvisi Orario", R.drawable.ico_avvisi_orario),
            new MenuItem("festivita", "Festività", R.drawable.ico_festivita),
            new MenuItem("colloqui", "Colloqui", R.drawable.ico_colloqui),
            new MenuItem("assemblee", "Assemblee", R.drawable.ico_assemblee),
            new MenuItem("mensa", "Mensa", R.drawable.ico_mensa),
            new MenuItem("altre_comunicazioni", "Altre Comunicazioni", R.drawable.ico_altre),
    };

    public static MenuItem[] wallClasseItems = {
            new MenuItem("avvisi", "Avvisi", R.drawable.ico_avvisi),
            new MenuItem("programmi_e_libri", "Programmi e libri", R.drawable.ico_programma),
            new MenuItem("regali", "Regali", R.drawable.ico_regali),
            new MenuItem("compleanni", "Compleanni", R.drawable.ico_compleanni),
            new MenuItem("eventi", "Eventi", R.drawable.ico_eventi),
            new MenuItem("forum", "Forum", R.drawable.ico_forum),
    };

	public static Typeface getDefaultTypeface(Context context)
	{
		// A new Typeface is created from the asset file on every call; the path must match a file
		// under assets/fonts.
		return Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");
	}

    public static Typeface getLightTypeface(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Light.otf");
    }

    public static Typeface getBoldTypeface(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Bold.ttf");
    }

    public static void openPhoto(Activity fromActivity, String imageUrl)
    {
        Intent showPhoto = new Intent(fromActivity, PhotoViewActivity.class);
        // The URL is passed under the "picture_url" extra key.
        showPhoto.putExtra("picture_url", imageUrl);

        fromActivity.startActivity(showPhoto);
    }

    public static MenuItem itemIstitutoById(String id)
    {
        // Scans the table in order and returns the first item whose id equals the given string, or
        // null when none matches, including when id is null.
        MenuItem result = null;

        for (MenuItem item: Configuration.wallIstitutoItems)
        {
            if (item.id.equals(id))
            {
                result = item;
                break;
            }
        }

        return result;
    }

    public static MenuItem itemClasseById(String id)
    {
        // Same lookup over the class wall table, so an id from the school table such as "mensa"
        // finds nothing and gives null.
        MenuItem result = null;

        for (MenuItem item: Configuration.wallClasseItems)
        {
            if (item.id.equals(id))
            {
                result = item;
                break;
            }
        }

        return result;
    }
}
