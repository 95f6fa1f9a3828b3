/*
 * Binds a list of achievement records to list rows and reuses inflated rows through a holder kept
 * in each row's tag. Every layout, view id, string and drawable is looked up by name at runtime in
 * the host app's package, so those resource names must exist there. Each row shows a title, a
 * description and a points caption, then branches on the completion percentage. Exactly 100 shows
 * the earned layout and may load a remote icon through the shared image fetcher. Any other value
 * shows a progress ring, a truncated percentage and the default icon.
 */
package com.calrolin.bdarenaconnector.modules.achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.ui.BDRingImageView;
import com.calrolin.bdarenaconnector.ui.BDRoundedImageView;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.List;

public class BDAchievementsAdapter extends ArrayAdapter<BDArenaAchievementData>{
	
	/**
	 * This is the list the constructor receives; the fragment mutates it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<BDArenaAchievementData> values;	
	
    /**
     * Shared image loader whose loading image and target size are set again on every earned row
     * before each load, so those settings follow whichever row was bound last.
     */
    private ImageFetcher fetcher;
    
    /**
     * Caches one row's child views, so findViewById and the typeface and colour setup run only
     * when a row is first inflated.
     */
    private class ViewHolder {
        public TextView nameTextView;
        public TextView descriptionTextView;
        public BDRoundedImageView photoImageView;//this is the main icon
        public ImageView backgroundImageView;//this is the transparent icon when the ring exists
        public ImageView topAchievementImageView;//this is the possible colored icon for 100% achievements
        public BDRingImageView ringachievementIV;
        public TextView achievementPercTV;
        public TextView pointTextView;
    }
        
	/**
	 * The item layout id passed to super is resolved by name, and the list is kept both here and
	 * in ArrayAdapter.
	 */
	public BDAchievementsAdapter(Context context, ImageFetcher fetcher, List<BDArenaAchievementData> values) {
		super(context, context.getResources().getIdentifier(
				"bdarenaconnector_achievements_item_layout", "layout",
				context.getPackageName()), values);
		
		this.values = values;
		this.fetcher = fetcher;
	}
	
	
	/**
	 * Reuses convertView when one is given; only a null convertView pays for inflation and view
	 * lookup, and every call then rebinds all content, sizes and visibility for the entry at
	 * position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		
		BDArenaAchievementData entry = getItem(position);
		if (row == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resID = getContext().getResources().getIdentifier("bdarenaconnector_achievements_item_layout", "layout", getContext().getPackageName());
			// Inflated without a parent, so the list view attaches the row itself.
			row = inflater.inflate(resID, null);
			
			resID = getContext().getResources().getIdentifier("nameTextView", "id", getContext().getPackageName());
	        holder.nameTextView = (TextView) row.findViewById(resID);
	        holder.nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
	        // A value of -1 means no custom text colour was set, so the colour resource from the
	        // UI settings is used instead; the same check repeats for the description and points
	        // views.
	        int color = 0;
	        if(BDArenaUISettings.getUITextColor() != -1){
	        	color = BDArenaUISettings.getUITextColor();
			}
			else{
				color = getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
			}
	        holder.nameTextView.setTextColor(color);
	        
	        resID = getContext().getResources().getIdentifier("descriptionTextView", "id", getContext().getPackageName());
	        holder.descriptionTextView = (TextView) row.findViewById(resID);
	        holder.descriptionTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
	        if(BDArenaUISettings.getUITextColor() != -1){
        		color = BDArenaUISettings.getUITextColor();
        	}
        	else{
        		color = getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
        	}
	        holder.descriptionTextView.setTextColor(color);
	        
	        resID = getContext().getResources().getIdentifier("pointsTextView", "id", getContext().getPackageName());
	        holder.pointTextView = (TextView) row.findViewById(resID);
	        holder.pointTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
	        if(BDArenaUISettings.getUITextColor() != -1){
        		color = BDArenaUISettings.getUITextColor();
        	}
        	else{
        		color = getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
        	}
	        holder.pointTextView.setTextColor(color);
	        
	        resID = getContext().getResources().getIdentifier("achievementPercTV", "id", getContext().getPackageName());
	        holder.achievementPercTV = (TextView) row.findViewById(resID);
	        holder.achievementPercTV.setTypeface(BDArenaUISettings.getNormalTypeface());
	        
	        resID = getContext().getResources().getIdentifier("achievementIV", "id", getContext().getPackageName());
			holder.photoImageView = (BDRoundedImageView) row.findViewById(resID);
			// The main icon is drawn without a ring border because the separate ring view shows
			// progress.
			holder.photoImageView.setRingborder(false);
			
			resID = getContext().getResources().getIdentifier("ringachievementIV", "id", getContext().getPackageName());
			holder.ringachievementIV = (BDRingImageView) row.findViewById(resID);
			
			resID = getContext().getResources().getIdentifier("borderachievementIV", "id", getContext().getPackageName());
			holder.backgroundImageView = (ImageView) row.findViewById(resID);
			
			resID = getContext().getResources().getIdentifier("topachievementIV", "id", getContext().getPackageName());
			holder.topAchievementImageView = (ImageView) row.findViewById(resID);
			
			// Stores the holder so a recycled row skips all the lookups above.
			row.setTag(holder);
		}
		else {
	           // Recycled row: its cached views are reused, so the code below must reset any state
	           // a previous entry left on them.
	           holder = (ViewHolder) row.getTag();
	    }		
		
		holder.nameTextView.setText(entry.getAchievementTitle());
		// The points caption is a fixed string resource, not a value taken from the entry.
		int resID = getContext().getResources().getIdentifier("achievements_points", "string", getContext().getPackageName());
		holder.pointTextView.setText(getContext().getResources().getString(resID));
		holder.descriptionTextView.setText(entry.getAchievementDescription());
		
		resID = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon", "drawable", getContext().getPackageName());
		holder.photoImageView.setImageResource(resID);
		
		// The ring always receives the percentage, even when it is hidden for completed entries.
		float perc = entry.getPercentComplete();
		holder.ringachievementIV.setPerc(perc);

		int iconResID;
		// Exact float comparison: only a value of exactly 100 counts as earned, so 99.99 takes the
		// in-progress branch.
		if(perc == 100.0f){
			holder.achievementPercTV.setVisibility(View.INVISIBLE);
			holder.ringachievementIV.setVisibility(View.INVISIBLE);
				
			// Earned rows enlarge the overlay and background views to 64 dp, and in-progress rows
			// set them back to 60 dp; this matters because a recycled row keeps the last size it
			// was given.
			holder.topAchievementImageView.getLayoutParams().height = (int) BDUtils.convertDpToPixel(64.0f, getContext());
			holder.topAchievementImageView.getLayoutParams().width = (int) BDUtils.convertDpToPixel(64.0f, getContext());
			
			holder.backgroundImageView.getLayoutParams().height = (int) BDUtils.convertDpToPixel(64.0f, getContext());
			holder.backgroundImageView.getLayoutParams().width = (int) BDUtils.convertDpToPixel(64.0f, getContext());
				
			holder.topAchievementImageView.setVisibility(View.VISIBLE);
			holder.backgroundImageView.setVisibility(View.INVISIBLE);
				
				// With an image URL, the fetcher loads it into the main icon at 60 dp and shows
				// the earned drawable until it arrives; without a URL, only the background view,
				// hidden just above, gets the earned drawable.
				if(entry.getAchievementImageUrl() != null){
					iconResID = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon_earned", "drawable", getContext().getPackageName());
					fetcher.setLoadingImage(iconResID);
					fetcher.setImageSize((int) BDUtils.convertDpToPixel(60.0f, getContext()));
					fetcher.loadImage(entry.getAchievementImageUrl(), holder.photoImageView);
					holder.photoImageView.setVisibility(View.VISIBLE);
				}
				else{
					resID = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon_earned", "drawable", getContext().getPackageName());
					holder.backgroundImageView.setImageResource(resID);
				}	
		}
		else{
			// The cast truncates, so 73.6 is shown as "73 %".
			holder.achievementPercTV.setText((int)perc + " %");
			
			holder.achievementPercTV.setVisibility(View.VISIBLE);
			holder.ringachievementIV.setVisibility(View.VISIBLE);			
			
			holder.topAchievementImageView.setVisibility(View.INVISIBLE);
			holder.backgroundImageView.setVisibility(View.VISIBLE);
				
			holder.topAchievementImageView.getLayoutParams().height = (int) BDUtils.convertDpToPixel(60.0f, getContext());
			holder.topAchievementImageView.getLayoutParams().width = (int) BDUtils.convertDpToPixel(60.0f, getContext());
				
			holder.backgroundImageView.getLayoutParams().height = (int) BDUtils.convertDpToPixel(60.0f, getContext());
			holder.backgroundImageView.getLayoutParams().width = (int) BDUtils.convertDpToPixel(60.0f, getContext());
			
			// In-progress rows show the default icon in the visible background view.
			iconResID = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon", "drawable", getContext().getPackageName());
			holder.backgroundImageView.setImageResource(iconResID);
		}

		return row;
	}
	
	/**
	 * Appends straight to the backing list without notifying, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	@Override
	public void add(BDArenaAchievementData achievement){
		values.add(achievement);
	}
}
