/*
 * Persists the logged-in user and app flags in one private SharedPreferences file whose name comes
 * from a string resource. A user counts as logged in while the serialized user JSON is stored, and
 * logout removes it. The same file also holds the selected school, the push setup flag read by
 * PushManager, the last push id and the vote-alert schedule, kept in Unix seconds. Every setter
 * commits its change synchronously before returning.
 */
package com.veldanex.schoolworld.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldanex.schoolworld.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	
	private static final String SW_USER_DATA = "schoolworld_user_data";
	private static final String SW_PUSH_INITIALIZATION_MADE = "ws_push_made";
	private static final String SW_SELECTED_ISTITUTO = "schoolworld_selected_istituto";
	private static final String SW_PUSH_LAST_ARENA_ID = "ws_last_arena_push_id";
	private static final String SW_NOT_SHOW_ALERT = "sw_not_show_alert";
	private static final String SW_NEXT_SHOW_ALERT_DATE = "sw_next_show_alert_date";
	
	/**
	 * Checks only that a string is stored, not that it parses, so getUserData can still return
	 * null while this returns true.
	 */
	public static boolean isUserLogged(Context cx){
		
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		String userData = sharedPref.getString(SW_USER_DATA, null);
		
		if(userData!=null){
			return true;
		}
		
		return false;
	}
	
	public static void setUserData(Context cx,JSONObject data){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Putting null removes the key, which is how logout makes isUserLogged return false.
		editor.putString(SW_USER_DATA, (data==null ? null : data.toString()));
		editor.commit();
	}
	
	public static JSONObject getUserData(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		String userData = sharedPref.getString(SW_USER_DATA, null);
		
		// Stored text that does not parse gives null, the same result as no user at all.
		if(userData!=null){
			JSONObject data = null;
			try{
				data = new JSONObject(userData);
			}catch(JSONException e){}
			
			return data;
		}
		
		return null;
	}
	
	public static void setSelectedIstituto(Context cx,String data_istituto){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(SW_SELECTED_ISTITUTO, data_istituto);
		editor.commit();
	}
	
	public static String getSelectedIstituto(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		return sharedPref.getString(SW_SELECTED_ISTITUTO, null);
	}
	
	/**
	 * PushManager reads this flag to skip the category subscriptions once they are done and clears
	 * it on logout.
	 */
	public static void setFirstPushInitMade(Context cx,boolean val){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SW_PUSH_INITIALIZATION_MADE, val);
		editor.commit();
	}
	
	public static boolean getFirstPushInitMade(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		return sharedPref.getBoolean(SW_PUSH_INITIALIZATION_MADE, false);
	}
	
	/**
	 * A null pushId removes the key, and the getter then returns null.
	 */
	public static void setLastArenaPushId(Context cx,String pushId){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(SW_PUSH_LAST_ARENA_ID, pushId);
		editor.commit();
	}
	
	public static String getLastArenaPushId(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		return sharedPref.getString(SW_PUSH_LAST_ARENA_ID, null);
	}
	
	/**
	 * Only ever writes true; this class has no method that clears the opt-out.
	 */
	public static void setNotShowVoteAlert(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SW_NOT_SHOW_ALERT, true);
		editor.commit();
	}
	
	public static boolean getNotShowVoteAlert(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		return sharedPref.getBoolean(SW_NOT_SHOW_ALERT, false);
	}
	
	/**
	 * 0 means no schedule has been written yet, which mustShowVoteAlert treats as the first run.
	 */
	public static long getNextDateVoteAlert(Context cx){
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		return sharedPref.getLong(SW_NEXT_SHOW_ALERT_DATE, 0);
	}
	
	/**
	 * A true ref schedules 365 days ahead, false 30 days; from a current time t in seconds, 30
	 * days stores t + 2,592,000 and 365 days stores t + 31,536,000.
	 */
	public static void setNextDateVoteAlert(Context cx, boolean ref){
		int daysToAdd = 30;
		if(ref){
			//ref è l'esito: se tutto ok, visualizzo tra 1 anno, altrimenti entro 30 gg
			daysToAdd = 365;
		}
		long timeActual = new Date().getTime()/1000; //Siccome in unix il tempo viene restituito in secondi, invece qui viene restituito in ms
		
		timeActual += daysToAdd * 86400; //Aggiungo i giorni*i secondi in un giorno (60sec * 60min * 24h)
		
		SharedPreferences sharedPref = cx.getSharedPreferences(cx.getString(R.string.sw_pref_name),Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(SW_NEXT_SHOW_ALERT_DATE, timeActual);
		editor.commit();
	}
	
	/**
	 * The first call only writes a schedule 30 days ahead and returns false. Later calls return
	 * true once that time is reached, unless the user opted out. The date is not moved here, so
	 * this keeps returning true until a caller runs setNextDateVoteAlert or setNotShowVoteAlert.
	 */
	public static boolean mustShowVoteAlert(Context cx){
		long nextDate = getNextDateVoteAlert(cx);
		if(nextDate==0){
			//SETTO LA PROSSIMA DATA A 30 GIORNI DA OGGI 
			setNextDateVoteAlert(cx,false);
		}else if(!getNotShowVoteAlert(cx)){
			//FACCIO IL CONTROLLO DI DATA E PREFERENZA
			
			//Controllo che sia superata la data di prossima visualizzazione
			long timeActual = new Date().getTime()/1000; //In unix si restituisce il tempo in secondi
			// Uses >=, so the exact scheduled second already counts as due.
			if(timeActual>=nextDate){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the user data; the selected school and alert settings stay, and
	 * PushManager.logout clears the push flag separately.
	 */
	public static void logout(Context cx){
		setUserData(cx, null);
	}
	
}
