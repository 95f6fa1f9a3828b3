/*
 * Shows the local player's achievements in a pull-to-refresh list under an "earned of total"
 * header, and drives the host console activity's title and close button. Data arrives
 * asynchronously. Loads are requested from the connector's achievements module, and results come
 * back through an observer registered in onActivityCreated and removed in onDestroyView. That
 * observer refills the list shared with the adapter and clears the loading state. The loaded list,
 * the header text and a retrieved flag are saved across recreation, so a restored fragment can
 * skip reloading.
 */
package com.calrolin.bdarenaconnector.modules.achievements;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDRefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class BDAchievementsFragment extends Fragment implements BDRefreshableListView.OnRefreshListener{
	
	private ProgressBar progressBar;
	/**
	 * True only between a pull-to-refresh and the next load result, so completeRefreshing is
	 * called only for loads the user started by pulling.
	 */
	private boolean refreshing;
	
	/**
	 * Set when a load succeeds and cleared when one fails; it decides whether restoration and auth
	 * callbacks request a new load.
	 */
	private boolean achievementsAlreadyRetrieved;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place rather than
	 * replaced, so the adapter keeps seeing the same list.
	 */
	private ArrayList<BDArenaAchievementData> achievementsArray;
	 
	private TextView  centerText, offlineLabel, achievementsInfo;
	
	private BDRefreshableListView listView;
	
	private BDAchievementsAdapter adapter;
	
	/**
	 * Created once through getObserver, so unregistering removes the same instance that was
	 * registered.
	 */
	private Observer observer;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int resID = getResources().getIdentifier("bdarenaconnector_achievements_layout", "layout", getActivity().getPackageName());
		RelativeLayout mainview = (RelativeLayout)inflater.inflate(resID, container, false);
		
		//Set upper bar layout
		resID = getResources().getIdentifier("upperbar", "id", getActivity().getPackageName());
		RelativeLayout upperLayout = (RelativeLayout)mainview.findViewById(resID);
		// A value of -1 means no custom base colour was set, so the colour resource is used
		// instead.
		if(BDArenaUISettings.getBaseColor() != -1){
			upperLayout.setBackgroundColor(BDArenaUISettings.getBaseColor());
        }
        else{
        	upperLayout.setBackgroundColor(getResources().getColor(BDArenaUISettings.getBaseColorResource()));
        }

		resID = getResources().getIdentifier("centerText", "id", getActivity().getPackageName());
		centerText = (TextView) mainview.findViewById(resID);
		centerText.setTypeface(BDArenaUISettings.getBoldTypeface());
 		centerText.setTextColor(getResources().getColor(android.R.color.white));
 		
 		((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.VISIBLE);
		// The title goes into the host activity's shared centre text view, which onDestroy hides
		// and empties again.
		resID = getResources().getIdentifier("console_tabbar_item_caption_achievements", "string", getActivity().getPackageName());
		((BDArenaConsoleActivity)getActivity()).getCenterTV().setText(getString(resID));
		
		achievementsArray = new ArrayList<BDArenaAchievementData>();
		
		// Casts the host to BDArenaConsoleActivity to reuse its image fetcher, so this fragment
		// only works inside that activity.
		adapter = new BDAchievementsAdapter(getActivity(), ((BDArenaConsoleActivity)getActivity()).mImageFetcher, achievementsArray);
		
		resID = getResources().getIdentifier("list", "id", getActivity().getPackageName());
		listView = (BDRefreshableListView)mainview.findViewById(resID);
		listView.setAdapter(adapter);
		
		resID = getResources().getIdentifier("offlineTextView", "id", getActivity().getPackageName());
		offlineLabel = (TextView)mainview.findViewById(resID);
		offlineLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
        
        int color = 0;
        if(BDArenaUISettings.getUITextColor() != -1){
        	color = BDArenaUISettings.getUITextColor();
		}
		else{
			color = getResources().getColor(BDArenaUISettings.getTextColorResource());
		}
        offlineLabel.setTextColor(color);
		
        resID = getResources().getIdentifier("achievementsInfo", "id", getActivity().getPackageName());
		achievementsInfo = (TextView)mainview.findViewById(resID);
		achievementsInfo.setTypeface(BDArenaUISettings.getNormalTypeface());
		achievementsInfo.setTextColor(getResources().getColor(android.R.color.white));
		
		resID = getResources().getIdentifier("progressBar", "id", getActivity().getPackageName());
		progressBar = (ProgressBar)mainview.findViewById(resID);
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())));
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
			// Close finishes the whole host activity, not just this fragment.
			@Override
			public void onClick(View v) {
				getActivity().finish();	
			}
		});
		
		return mainview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registered here, before onViewStateRestored may request a load, so the result callback
		// cannot be missed.
		observer = getObserver();
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		
		listView.setOnRefreshListener(this);
	}
	
	/**
	 * Runs after onActivityCreated and chooses between restoring saved data and requesting a fresh
	 * load.
	 */
	@Override
	public void onViewStateRestored (Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		
		if(savedInstanceState != null){
			achievementsAlreadyRetrieved = savedInstanceState.getBoolean("achievementsAlreadyRetrieved");
			
			final List<BDArenaAchievementData> data = savedInstanceState.getParcelableArrayList("data");
			
			// Adds onto the new empty list created in onCreateView, so restored entries are not
			// duplicated.
			if (data != null) {
				achievementsArray.addAll(data);
				adapter.notifyDataSetChanged();
			}
		}
		else{
			achievementsAlreadyRetrieved = false;
		}
		
		// This flag can be true here only when it was read from savedInstanceState, so the else
		// branch may safely read the saved header text.
		if(!achievementsAlreadyRetrieved){
			BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
		}
		else{
			progressBar.setVisibility(View.INVISIBLE);
			achievementsInfo.setText(savedInstanceState.getString("earned_string"));
		}
	}
	
	/**
	 * Saves exactly the values onViewStateRestored reads back; the list is stored as parcelables.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("achievementsAlreadyRetrieved", achievementsAlreadyRetrieved);
		outState.putParcelableArrayList("data", achievementsArray);
		outState.putString("earned_string", achievementsInfo.getText().toString());
	}
	
	/**
	 * Resets the host activity's bar: the right button stays visible and the centre title is
	 * hidden and cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// get access to navigation bar items
	    ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
	    ((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.INVISIBLE);
	    ((BDArenaConsoleActivity)getActivity()).getCenterTV().setText("");
		
	}
	
	/**
	 * The observer is removed along with the view, so its callbacks, which touch the views, do not
	 * run after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BDArenaConnector.getInstance().unregisterEventsObserver(this.observer);
	}
	
	/*
	* Observer
	* */
	
	private Observer getObserver() {
		// Lazily creates the single observer instance.
		if (observer == null) {
			observer = new Observer();
		}

		return observer;
	}
	
	/*
	* Refreshing
	* */
	
	@Override
    public void onRefresh(BDRefreshableListView listView) {
    	// This flag lets the result callbacks end the pull-to-refresh animation.
    	this.refreshing = true;
    	progressBar.setVisibility(View.VISIBLE);
    	BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
    }
	
	/**
	 * Receives connector events and only updates the enclosing fragment's views and fields.
	 */
	private class Observer extends BDArenaConnectorAdapter{
				
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData localPlayerData, boolean alreadyMet, boolean isOffline) {
			// Online: hide the offline notice and load only if nothing has been retrieved yet;
			// offline: stop the spinner and show the notice.
			if(!isOffline){
				offlineLabel.setVisibility(View.GONE);
				if(!achievementsAlreadyRetrieved){
					BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
				}
			}
			else{// if we are offline show offline label
				progressBar.setVisibility(View.INVISIBLE);
				offlineLabel.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievementsArray){
			// Counts entries at exactly 100 percent; for example, 3 complete out of 10 gives "3
			// <of> 10 <earned>", built from two string resources.
			int numberAchievementsEarned = 0;
			for(int i=0; i<achievementsArray.size(); i++){
				if(achievementsArray.get(i).getPercentComplete() == 100.0f)
					numberAchievementsEarned++;
			}
			
			String text = numberAchievementsEarned + " " + getString(getResources().getIdentifier("achievements_header_of", "string", getActivity().getPackageName())) + " " + achievementsArray.size() + " " + getString(getResources().getIdentifier("achievements_header_achievements_earned", "string", getActivity().getPackageName()));
			achievementsInfo.setText(text);
			// The parameter shadows the field, hence the qualified name; the field list is
			// refilled in place so the adapter's reference stays valid.
			BDAchievementsFragment.this.achievementsArray.clear();
			BDAchievementsFragment.this.achievementsArray.addAll(achievementsArray);
			BDAchievementsFragment.this.adapter.notifyDataSetChanged();
			
			// Marks the data as present so later auth callbacks and restores skip reloading.
			achievementsAlreadyRetrieved = true;
			
			progressBar.setVisibility(View.INVISIBLE);
			if(refreshing) {
				listView.completeRefreshing();
				refreshing = false;
			}
		}
		
		@Override
		public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error){
			// Empties the list and clears the flag, so the next online auth callback loads again;
			// the offline label also serves as the failure notice.
			achievementsAlreadyRetrieved = false;
			BDAchievementsFragment.this.achievementsArray.clear();
			adapter.notifyDataSetChanged();
			
			if(refreshing) {
				listView.completeRefreshing();
				refreshing = false;
			}
			
			progressBar.setVisibility(View.INVISIBLE);
			offlineLabel.setVisibility(View.VISIBLE);
		}
	}
	
}
