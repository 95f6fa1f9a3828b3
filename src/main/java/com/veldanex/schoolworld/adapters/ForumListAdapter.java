/*
 * Lays out forum posts in a list, mixing a big and a small row layout in a fixed pattern by
 * position. Each row reads the post JSON from its AsyncItem: the title and text become one line
 * with the title part bold and blue, the post image or the app logo fills the picture, and the
 * author's name and avatar come from the nested "utente" object. Images load through Picasso.
 * appendItems and setItems change the backing list and then refresh the view.
 */
package com.veldanex.schoolworld.adapters;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.utils.AsyncItem;
import com.veldanex.schoolworld.utils.BitmapTransform;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.CustomTypefaceSpan;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class ForumListAdapter extends ArrayAdapter<AsyncItem> implements ListAdapter
{
    private final LayoutInflater layoutInflater;

    public ForumListAdapter(Context context, List<AsyncItem> items)
    {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    public ForumListAdapter(Context context)
    {
        super(context, 0);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final AsyncItem item =  (AsyncItem)getItem(position);
        // The first item and every third one use the big layout
        final boolean isSingle = (position == 0) || (position % 3 == 0);

        // A recycled view can be used as it is because getItemViewType applies the same position
        // rule, so the list hands back only a view of the matching layout.
        final View v;
        if (convertView == null)
        {
            v = layoutInflater.inflate(isSingle?R.layout.forum_item_big:R.layout.forum_item_small, parent, false);
        }
        else
        {
            v = convertView;
        }

        final JSONObject content = item.getContent();

        CustomTextView titleView = (CustomTextView) v.findViewById(R.id.titolo);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        CustomTextView nomeUtente = (CustomTextView) v.findViewById(R.id.user_name);
        RoundedImageView avatar = (RoundedImageView) v.findViewById(R.id.user_avatar);

        // Title and text are joined with ": ", so "Gita" and "partenza alle 8" give "Gita:
        // partenza alle 8".
        final String desc = content.optString("titolo") + ": " + content.optString("testo");

        titleView.setText(desc);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(desc);
        // Both spans run from index 0 to the title's length, so with "Gita" characters 0 to 4 turn
        // bold and blue while ": " and the text keep the default style.
        stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Bold", Configuration.getBoldTypeface(getContext())), 0, content.optString("titolo").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.common_blue)), 0, content.optString("titolo").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Replaces the plain text set just above with the styled version.
        titleView.setText(stringBuilder);

        // The post image loads only when "immagine" is present and not JSON null; otherwise the
        // logo is shown centred without cropping.
        if (!content.isNull("immagine") &&  (content.optString("immagine") != null))
        {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getContext())
                    .load(content.optString("immagine"))
                    .transform(new BitmapTransform(1280, 768))
                    .into(image);
        }
        else
        {
            image.setImageResource(R.drawable.sw_logo);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }


        // A post without a "utente" object shows no name and the default avatar.
        final JSONObject autore = content.optJSONObject("utente") != null ? content.optJSONObject("utente") : new JSONObject();
        // Missing names come out as empty strings, so a post with no author shows a single space.
        nomeUtente.setText(autore.optString("nome") + " " + autore.optString("cognome"));

        if (!autore.isNull("avatarUrl") &&  (autore.optString("avatarUrl") != null))
        {
            Picasso.with(getContext())
                    .load(autore.optString("avatarUrl"))
                    .fit()
                    .centerCrop()
                    .into(avatar);
        }
        else
        {
            // Cancelling first stops an earlier avatar load for this recycled view from replacing
            // the default image later.
            Picasso.with(getContext()).cancelRequest(avatar);
            avatar.setImageResource(R.drawable.user_default_image);
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the big layout and 0 the small one; positions 0, 3, 6 and so on give 1 because
        // their remainder by 3 is 0.
        return (position == 0) || (position % 3 == 0) ? 1 : 0;
    }


    /**
     * Adds the new items after the current ones and then redraws the list.
     */
    public void appendItems(List<AsyncItem> newItems) {
        addAll(newItems);
        notifyDataSetChanged();
    }

    public void setItems(List<AsyncItem> moreItems) {
        // Clearing first makes setItems replace the list instead of adding to it.
        clear();
        appendItems(moreItems);
    }
}
