/*
 * Shows question and answer pairs in a list, each row built from a map whose "titolo" and "testo"
 * values fill the question and the answer. Tapping the question hides or shows the answer through
 * a listener bound to that row's answer view. getView fills the row itself and does not use the
 * from and to mappings passed to the superclass.
 */
package com.veldanex.schoolworld.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.utils.CustomTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaqListAdapter  extends SimpleAdapter
{
    private Context context;

    public FaqListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new faq_item row is inflated on each call, so a toggled answer is not carried over to
        // other positions and starts as the layout defines it.
        View v = LayoutInflater.from(context).inflate(R.layout.faq_item, null);

        final CustomTextView title = (CustomTextView) v.findViewById(R.id.faq_title);
        final CustomTextView content = (CustomTextView) v.findViewById(R.id.faq_content);

        // Items must be HashMap instances with String values under "titolo" and "testo", or the
        // casts fail.
        HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
        String titolo = (String)map.get("titolo");
        String contenuto = (String)map.get("testo");

        title.setOnClickListener(new OnClickFaq(content));

        title.setText(titolo);
        content.setText(contenuto);

        return v;
    }

    // Toggles the visibility of the answer when the question is tapped
    private class OnClickFaq implements View.OnClickListener
    {
        private CustomTextView contentView;

        public OnClickFaq(CustomTextView contentView)
        {
            this.contentView = contentView;
        }

        public void onClick(View v)
        {
            // Any state other than GONE, INVISIBLE included, counts as shown, so a tap hides it.
            if (contentView.getVisibility() == View.GONE)
            {
                contentView.setVisibility(View.VISIBLE);
            }
            else
            {
                contentView.setVisibility(View.GONE);
            }
        }
    }
}
