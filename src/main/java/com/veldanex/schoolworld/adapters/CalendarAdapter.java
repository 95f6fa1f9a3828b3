/*
 * Feeds a list view with a calendar built from one mixed list: String entries in yyyy-MM-dd form
 * become date header rows, and JSONObject entries become item rows. getItemViewType tells the two
 * apart, and getView inflates the matching layout and then fills the title, subtitle, icon and
 * colour from the object's "tipo_calendario" value. Content rows take their icon from
 * Configuration.itemIstitutoById, so their "tipo" must match an id in wallIstitutoItems. The list
 * is kept by reference and read on every call, so its order is the order on screen.
 */
package com.veldanex.schoolworld.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.configuration.MenuItem;
import com.veldanex.schoolworld.utils.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CalendarAdapter extends BaseAdapter
{
    /**
     * View type codes; getItemViewType returns the same values as literals, so they must stay 0
     * and 1, below the count of 2 from getViewTypeCount.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Mixed rows of String date headers and JSONObject entries; any other element type fails the
     * cast in getView.
     */
    private ArrayList<Object> data;
    private LayoutInflater mInflater;
    private Context context;

    public CalendarAdapter (Context context, ArrayList<Object> data)
    {
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.context =  context;
    }

    // String entries are date headers, everything else is a calendar item
    public int getItemViewType(int position)
    {
        // 0 and 1 equal TYPE_ITEM and TYPE_SEPARATOR, which getView compares against.
        int type = 0;

        if (data.get(position) instanceof String)
        {
            type = 1;
        }

        return type;
    }

    public int getViewTypeCount()
    {
        // Two layouts, item and header, so the list keeps a separate pool of recycled views for
        // each.
        return 2;
    }

    public int getCount()
    {
        return data.size();
    }

    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        int rowType = getItemViewType(position);

        // The holder only groups the views looked up during this call; it is not attached to the
        // row view.
        ViewHolder holder = new ViewHolder();
        if (rowType == TYPE_ITEM)
        {
            v = mInflater.inflate(R.layout.calendar_item, null);

            holder.titleView = (CustomTextView) v.findViewById(R.id.titolo);
            holder.subtitleView = (CustomTextView) v.findViewById(R.id.testo);
            holder.testoMiniView = (CustomTextView) v.findViewById(R.id.testo_mini);
            holder.image = (ImageView) v.findViewById(R.id.icon);

            JSONObject obj = (JSONObject)data.get(position);

            // Picks the row style from "contenuto", "evento", "avviso_classe" or "regalo";
            // optString gives "" when the key is missing, so any other value just leaves the
            // layout's own text and icon.
            String tipoCalendario = obj.optString("tipo_calendario");

            // Only event rows show the small time and place line; the event branch turns it back
            // on.
            holder.testoMiniView.setVisibility(View.GONE);

            if (tipoCalendario.equals("contenuto"))
            {
                // The icon comes from the school wall category whose id equals the item's "tipo".
                final MenuItem cat = Configuration.itemIstitutoById(obj.optString("tipo"));
                holder.image.setImageResource(cat.image_id);
                holder.titleView.setText(obj.optString("titolo"));
                holder.subtitleView.setText(obj.optString("denominazione_scuola"));

                holder.titleView.setTextColor(context.getResources().getColor(R.color.common_red));
            }
            else if (tipoCalendario.equals("evento"))
            {
                // The class object feeds the subtitle: school "X", class "3" and section "B" give
                // "X - 3 B".
                final JSONObject classe = obj.optJSONObject("classe");

                // Birthdays get their own icon and a prefixed title, so a titolo of "X" reads
                // "Compleanno di X".
                if (obj.optString("tipo").equals("compleanno"))
                {
                    holder.image.setImageResource(R.drawable.ico_compleanni);
                    holder.titleView.setText("Compleanno di " + obj.optString("titolo"));
                }
                else
                {
                    holder.image.setImageResource(R.drawable.ico_eventi);
                    holder.titleView.setText(obj.optString("titolo"));
                }

                holder.subtitleView.setText(obj.optString("denominazione_scuola") + " - " + classe.optString("classe") + " " + classe.optString("sezione"));
                // Keeps the first five characters of the time, so "08:30:00" shows as "08:30"; a
                // shorter value shows as it is.
                holder.testoMiniView.setText(obj.optString("ora").substring(0, Math.min(5, obj.optString("ora").length())) + " - " + obj.optString("luogo"));

                holder.titleView.setTextColor(context.getResources().getColor(R.color.common_blue));
                holder.testoMiniView.setVisibility(View.VISIBLE);
            }
            else if (tipoCalendario.equals("avviso_classe"))
            {
                holder.image.setImageResource(R.drawable.ico_avvisi);
                holder.titleView.setText(obj.optString("titolo"));

                final JSONObject classe = obj.optJSONObject("classe");
                holder.subtitleView.setText(obj.optString("denominazione_scuola") + " - " + classe.optString("classe") + " " + classe.optString("sezione"));

                holder.titleView.setTextColor(context.getResources().getColor(R.color.common_blue));

            }
            else if (tipoCalendario.equals("regalo"))
            {
                holder.image.setImageResource(R.drawable.ico_regali);
                holder.titleView.setText(obj.optString("titolo"));

                final JSONObject classe = obj.optJSONObject("classe");
                holder.subtitleView.setText(obj.optString("denominazione_scuola") + " - " + classe.optString("classe") + " " + classe.optString("sezione"));

                holder.titleView.setTextColor(context.getResources().getColor(R.color.common_blue));
            }

        }
        else
        {
            // Header rows parse the string as yyyy-MM-dd and show the day, the Italian month name
            // and the year.
            final String dataEvento = (String)data.get(position);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            try
            {
                Date d = format.parse(dataEvento);
                Calendar dCal = Calendar.getInstance();
                dCal.setTime(d);

                // The month name is taken in Italian and its first letter raised, so "marzo"
                // becomes "Marzo" and day 5 shows as "5 Marzo, " followed by the year.
                String month = dCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ITALIAN);
                month = month.substring(0, 1).toUpperCase() + month.substring(1);
                String strData = dCal.get(Calendar.DAY_OF_MONTH) + " " + month + ", " + dCal.get(Calendar.YEAR);

                // The header layout is inflated only after the parse succeeds; on a ParseException
                // v keeps the convertView that was passed in.
                v = mInflater.inflate(R.layout.calendar_header_item, null);
                holder.titleView = (CustomTextView) v.findViewById(R.id.titolo);
                holder.titleView.setText(strData);
            }
            catch (ParseException e)
            {
            }
        }

        return v;
    }

    public Object getItem(int i)
    {
        return data.get(i);
    }

    /**
     * Holds the views looked up in one row; header rows fill only titleView.
     */
    public static class ViewHolder
    {
        public CustomTextView titleView;
        public CustomTextView subtitleView;
        public CustomTextView testoMiniView;
        public ImageView image;
    }
}
