/*
 * Sends push-notification requests for the signed-in player to a remote REST service and reports
 * every outcome through one listener. Each public request method first asks the core singleton for
 * an authenticated player and a non-null access token. All but registration then also require
 * regID. Each builds a two-level BDParams map (a method name plus an inner parameter map) and
 * hands it to a Thread subclass that starts itself. The thread Base64-encodes the inner map as
 * JSON, POSTs it to the settings URL plus the method name plus ".php", Base64-decodes the reply
 * and branches on its error_code. Only a successful registration reply sets regID, so
 * registerDeviceToken must succeed before any other request gets past error 900. Validation
 * failures reach the listener on the caller's thread, and server results arrive on the background
 * thread.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BDArenaPush represents a service that allows player to 
 * send push notifications to players and channels and to manage
 * the channel subscriptions of the signed-in player.   
 *
 */
public class BDArenaPush {
	/**
	 * Read only to look up the app's package name and version through BDUtils when request
	 * parameters are built.
	 */
	private Context 			context;
	/**
	 * Stored by setGCMSenderID and returned by getGCMSenderID; no request built in this class
	 * includes it.
	 */
	private String 				gcmSenderID = null;
	/**
	 * Stays null until a registration reply carries error_code 0, which makes the worker thread
	 * write it. While it is null, every send, subscribe, unsubscribe and subscription-list call
	 * stops with error 900.
	 */
	private String 				regID = null;
	/**
	 * Receives every success and failure callback; some are invoked on the caller's thread before
	 * any request is made, the rest on the worker threads.
	 */
	private BDArenaPushListener listener;
	
	/**
	 * Creates the ArenaPush instance and inits it using an ArenaPush listener.
	 * @param context Application Context
	 * @param listener An object that implements the ArenaPushListener interface.
	 */
    public BDArenaPush(Context context, BDArenaPushListener listener) {
    	// Construction only stores both references; no request is made, and regID starts as null,
    	// so nothing but registration is usable yet.
    	this.context = context;        
    	this.listener = listener;                
    }
    
	/**
	 * Returns null until setGCMSenderID has been called.
	 */
	public String getGCMSenderID(){
		return gcmSenderID;
	}
	
	/**
	 * Being protected, this can only be called from the same package or a subclass.
	 */
	protected void setGCMSenderID(String googleSenderID){						
		gcmSenderID = googleSenderID;		
	}
	
    /**
	 * This method will register the obtained from the Google server token in Arena 
	 * for the signed in user on Arena. 
	 * 
	 * @param regID The registration ID. It is received from Google's Cloud Messaging Service.
	 */
	public void registerDeviceToken(String regID) {
		
		// Both conditions are needed. Otherwise the listener gets error 504 at once, with the
		// token that was passed in, and no thread is started. Unlike the other request methods,
		// this one does not consult regID, since it is the call that sets it.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && 
				BDArenaConnectorCore.getInstance().getAccessToken()!=null){
			// The registration map carries the player's auid but, unlike every other request here,
			// no access token.
			BDParams innerparams = new BDParams();
			innerparams.put("auid",BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());		
			innerparams.put("device_token", regID);
			innerparams.put("udid",BDUtils.getUniqueDeviceIdentifier());		
			// These three device fields are Base64-encoded one by one. createEntity later
			// Base64-encodes the whole JSON again, so they arrive encoded twice.
			innerparams.put("device_system_name",BDBase64.encodeBytes("Android".getBytes()));
			// The integer version is turned into its decimal text before encoding: a value of 19
			// becomes the string "19", whose bytes are then encoded.
			innerparams.put("device_system_version",BDBase64.encodeBytes(
					Integer.valueOf(BDUtils.getAndroidVersion()).toString().getBytes()));
			innerparams.put("device_model",BDBase64.encodeBytes(BDUtils.getDeviceModel().getBytes()));
			innerparams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
			innerparams.put("app_version", BDUtils.getAppVersion(context));		
			innerparams.put("app_identifier", BDUtils.getAppPackageName(context));
			// These three values are fixed text. The environment is always "PRODUCTION", and the
			// badge number is sent as the string "0", not an int.
			innerparams.put("sdk_version", "3.4.1");	
			innerparams.put("app_environment", "PRODUCTION");	
			innerparams.put("current_icon_badge_number", "0");		
			
			//Make the outer parameters JSON object
			BDParams params = new BDParams();
			// The method name becomes the URL path in the worker: settings URL +
			// "register_push_device_token" + ".php".
			params.put("method", "register_push_device_token");
			params.put("params", innerparams);		  
		    // Execute web service request on a background thread
			new PerformRegisterDeviceTokenInBackground(params);	   
		}else{
			// Here regID is the method parameter, which hides the field, so the callback reports
			// the token the caller supplied.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);		    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushRegisterDeviceTokenDidFail(this, regID, error);
		}	    
	}

	/**
	     * This method will send a notification to a player.
	     * 
	     * @param pushData The data you want to send as a push notification to a player or a channel
	     * @param targetAuid The AUID of the player who receives the notification.
	     */
	public void sendPushToPlayer(BDArenaPushData pushData, int targetAuid) {
				
		// Checks run in a fixed order, and only the first failure is reported: authentication
		// (504), registration (900), null data (901), badge (902), message text (903), custom
		// parameters (906). For example, a null pushData sent before registration gets 900, not
		// 901. Every failure is reported synchronously, and no thread is started.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && 
				BDArenaConnectorCore.getInstance().getAccessToken()!=null){		
			
			// pushData has not been checked yet at this point, hence the null guard before reading
			// its identifier.
			if(regID == null){
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
			    error.addParam("description", "Push notification module not enabled");
			    listener.arenaPushSendPushToPlayerDidFail(this, pushData == null ? null : pushData.getIdentifier(), 
			    		targetAuid, error);
			}else if (pushData == null) {
				// The identifier is passed as null because there is no push data to take it from.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 901);
			    error.addParam("description", "Push data cannot be nil");
			    listener.arenaPushSendPushToPlayerDidFail(this, null, targetAuid, error);			
			} else if (pushData.getBadge() < -2) {
				// Badge values from -2 upward pass. For example, -2 is accepted and -3 is rejected
				// here.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 902);
			    error.addParam("description", "Invalid badge value");
			    listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), 
			    		targetAuid, error);
			} else if (pushData.getBody()==null && pushData.getLocKey()==null) {
				// A body or a locKey is enough; only when both are null is the push refused.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 903);
			    error.addParam("description", "No message found. Use 'body' or 'locKey' to set the text of the message");
			    listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), 
			    		targetAuid, error);
			} else {			
				// Ends up as "" when there are no custom parameters, or as their JSON text. The
				// empty string later keeps the key out of the request.
				String custom_parameters = null;
				
				try {					
					if (pushData.getCustomParams() == null) {						
						custom_parameters = "";
					} else {						
						// The custom parameters travel as a JSON string inside the outer JSON, not
						// as a nested object.
						custom_parameters = pushData.getCustomParams().getJSONObject().toString();					
				    }
				} catch (JSONException e) {
					// Raised when the custom parameters cannot be turned into a JSON object.
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 906);
				    error.addParam("description", "Custom parameters must contain only values of type string, " + 
				    "number, or array of strings and numbers");
				    listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), 
				    		targetAuid, error);
				    // The return is required. Without it, custom_parameters would still be null
				    // when isEmpty is called on it below.
				    return;
				}
                
				//Make the inner parameters JSON object
				BDParams pushParams = new BDParams();			
				// body is always put, even when null because locKey supplies the text. The
				// optional keys that follow are added only when non-null.
				pushParams.put("identifier", pushData.getIdentifier());
				pushParams.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());			
				// Put as an int, so the map holds a boxed Integer.
				// PerformSendPushInBackground.didFail casts it back to Integer when reporting a
				// failure.
				pushParams.put("destination_auid", targetAuid);
				// Unlike the other keys, the access token is sent under the camel-case key
				// "accessToken".
				pushParams.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
				pushParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				pushParams.put("app_identifier", BDUtils.getAppPackageName(context));
				pushParams.put("app_environment", "PRODUCTION");			
				// The boolean flag is sent as 1 or 0.
				pushParams.put("content_available", pushData.isContentAvailable() ? 1 : 0);
				// The badge has only been checked against the lower bound of -2; any larger value
				// is sent unchanged.
				pushParams.put("badge", pushData.getBadge());
				pushParams.put("body", pushData.getBody());			
				//The following may be null parameter
				if(pushData.getLocArgs()!=null)
					pushParams.put("loc_args", pushData.getLocArgs());
				if(pushData.getSound()!=null)
					pushParams.put("sound", pushData.getSound());
				if(pushData.getActionLocKey()!=null)
					pushParams.put("action_loc_key", pushData.getActionLocKey());
				if(pushData.getLocKey()!=null)
					pushParams.put("loc_key", pushData.getLocKey());
				if(pushData.getLaunchImage()!=null)
					pushParams.put("launch_image", pushData.getLaunchImage());
				//Detect empty custom parameters
				if(!custom_parameters.isEmpty())
					pushParams.put("custom_parameters", custom_parameters);
				
			    BDParams params = new BDParams();
			    // This name selects both the URL and, inside didFail, the player failure callback,
			    // so it must match the string compared there.
			    params.put("method", "send_push_to_player");
			  	params.put("params", pushParams);
			  		           
			    // Execute web service request on a background thread
			    new PerformSendPushInBackground(params);	
			}
		}else{
			// Reached when the player is not authenticated or has no access token; pushData may
			// still be null here, hence the guard.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);	    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushSendPushToPlayerDidFail(this, pushData == null ? null : pushData.getIdentifier(), 
		    		targetAuid, error);
		}		
	}

	/**
     * This method will send a notification to all the subscribers of a specified channel.
     * 
     * @param pushData The data you want to send as a push notification to a player or a channel
     * @param channelName The name of the Push Channel you want to send the notification to. 
     */
	public void sendPushToChannel(BDArenaPushData pushData, String channelName) {
		
		// Runs the same checks, in the same order and with the same codes, as sendPushToPlayer.
		// Failures go to the channel callback with the channel name instead of a target auid.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && 
				BDArenaConnectorCore.getInstance().getAccessToken()!=null){		
			
			// Without a stored registration token the push is refused with 900 before pushData is
			// even examined.
			if(regID == null){
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
			    error.addParam("description", "Push notification module not enabled");
			    listener.arenaPushSendPushToChannelDidFail(this, pushData == null ? null : pushData.getIdentifier(), 
			    		channelName, error);
			
			} else if (pushData == null) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 901);
			    error.addParam("description", "Push data cannot be nil");
			    listener.arenaPushSendPushToChannelDidFail(this, null, channelName, error);		
			    
			} else if (pushData.getBadge() < -2) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 902);
			    error.addParam("description", "Invalid badge value");
			    listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channelName, error);
			    
			} else if (pushData.getBody()==null && pushData.getLocKey()==null) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 903);
			    error.addParam("description", "No message found. Use 'body' or 'locKey' to set the text of the message");
			    listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channelName, error);			    	    
			    
			} else {			
				// "" marks the absence of custom parameters, so the key is left out of the request
				// further down.
				String custom_parameters = null;
				
				try {
					
					if (pushData.getCustomParams() == null) {						
						custom_parameters = "";
						
					} else {						
						custom_parameters = pushData.getCustomParams().getJSONObject().toString();					
				    }
					
				} catch (JSONException e) {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 906);
				    error.addParam("description", "Custom parameters must contain only values of type string, " + 
				    "number, or array of strings and numbers");
				    // Returning here prevents the request from being built with a null
				    // custom_parameters value.
				    listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channelName, error);		
				    return;				    
				}
                
				//Make the inner parameters JSON object
				BDParams pushParams = new BDParams();			
				pushParams.put("identifier", pushData.getIdentifier());
				pushParams.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());			
				// channelName is not checked before it is put. didFail reads it back under this
				// key when a channel push fails.
				pushParams.put("channel_name", channelName);
				pushParams.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
				pushParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				pushParams.put("app_identifier", BDUtils.getAppPackageName(context));
				pushParams.put("app_environment", "PRODUCTION");			
				pushParams.put("content_available", pushData.isContentAvailable() ? 1 : 0);
				pushParams.put("badge", pushData.getBadge());
				pushParams.put("body", pushData.getBody());			
				//The following may be null parameter
				if(pushData.getLocArgs()!=null)
					pushParams.put("loc_args", pushData.getLocArgs());
				if(pushData.getSound()!=null)
					pushParams.put("sound", pushData.getSound());
				if(pushData.getActionLocKey()!=null)
					pushParams.put("action_loc_key", pushData.getActionLocKey());
				if(pushData.getLocKey()!=null)
					pushParams.put("loc_key", pushData.getLocKey());
				if(pushData.getLaunchImage()!=null)
					pushParams.put("launch_image", pushData.getLaunchImage());
				//Detect empty custom parameters
				if(!custom_parameters.isEmpty())
					pushParams.put("custom_parameters", custom_parameters);
				
			    BDParams params = new BDParams();
			    // Any method name other than "send_push_to_player" makes didFail report through
			    // the channel failure callback.
			    params.put("method", "send_push_to_channel");
			  	params.put("params", pushParams);
			  		           
			    // Execute web service request on a background thread
			    new PerformSendPushInBackground(params);	
			}
		}else{
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);	    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushSendPushToChannelDidFail(this, pushData == null ? null : pushData.getIdentifier(), 
		    		channelName, error);
		}	
	}
	
	/**
     * This method will subscribe the signed-in player to receive notifications from a specified channel.
     * 
     * @param channelName The name of the Push Channel to which you want the player to subscribe. 
     */
	public void subscribeToChannel(String channelName) {
		
		// Only authentication and registration are checked; the channel name is sent as given.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && 
				BDArenaConnectorCore.getInstance().getAccessToken()!=null){
			
			if(regID == null){
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
			    error.addParam("description", "Push notification module not enabled");
			    listener.arenaPushSubscriptionToChannelDidFail(this, channelName, error);
			} else {					
				//Make the inner parameters JSON object
				BDParams pushParams = new BDParams();
				// The subscription requests carry the auid, the channel, the access token and the
				// app fields, but no device token. The server has to link the player to the device
				// registered earlier.
				pushParams.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());	
				pushParams.put("channel_name", channelName);
				pushParams.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
				pushParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				pushParams.put("app_identifier", BDUtils.getAppPackageName(context));
				pushParams.put("app_environment", "PRODUCTION");			
							
			    BDParams params = new BDParams();
			    // Resolves in the worker to settings URL + "subscribe_to_push_channel" + ".php".
			    params.put("method", "subscribe_to_push_channel");
			  	params.put("params", pushParams);
			  		           
			    // Execute web service request on a background thread
			    new PerformSubscribeToChannelInBackground(params);	
			}
		}else{
			// Reported at once on the caller's thread, with the channel name that was passed in.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);	    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushSubscriptionToChannelDidFail(this, channelName, error);
		}		
	}
	
	/**
     * This method will process the server's response for subscribeToChannel.
     */
	private class PerformSubscribeToChannelInBackground extends Thread {
		
		/**
		 * Holds the outer map: "method" holds the URL name and "params" the inner map that is
		 * sent.
		 */
		private BDParams params;
		
		/**
		 * Calling start here means creating the object is enough to launch the request; the caller
		 * keeps no reference to it.
		 */
		public PerformSubscribeToChannelInBackground(BDParams params) {			
			this.params = params;
			start();
		}
		
		public void run() {
			
			// The channel name is read back out of the inner map so that every callback below can
			// report it.
			String channelName = (String)((BDParams)params.get("params")).get("channel_name");
			
			try {
				
				// Building the entity can throw JSONException or UnsupportedEncodingException;
				// both end in the generic 500 handlers at the bottom.
				StringEntity entity = createEntity((BDParams)params.get("params"));
				DefaultHttpClient client = new DefaultHttpClient();
				// For example, a settings URL ending in "/" plus "subscribe_to_push_channel" gives
				// ".../subscribe_to_push_channel.php".
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + 
						(String)params.get("method") + ".php");
				
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				HttpEntity entityres = response.getEntity();  
				
				if (entityres != null) { 
					
					InputStream instream = entityres.getContent();
					String result = stream2String(instream);
					// The reply body is Base64 text. stream2String adds a newline after each line,
					// and the decoded bytes become a String in the platform default charset.
					String result64 = new String(BDBase64.decode(result));
					
					try {
						
						// A body that is not valid JSON lands in the outer catch, with description
						// "JSONException".
						JSONObject obj = new JSONObject(result64);
						
						try {
							
							// A reply with no error_code, a failed reply with no
							// error_description, or a success reply with no already_subscribed
							// lands in the inner catch as 500 "Internal Error".
							int error_code =  obj.getInt("error_code");
							// Only a success reply carries "already_subscribed".
							boolean already_subscribed = error_code == 0 && obj.getBoolean("already_subscribed");
							
							if (error_code == 0) { //Success												
								// The flag comes straight from the server, so the listener can
								// tell a new subscription from an existing one.
								listener.arenaPushSubscriptionToChannelDidSucceed(BDArenaPush.this, channelName, already_subscribed);													
																
							} else {								
								//Server error
								String erroDesc = obj.getString("error_description");
								// The server's own error_code becomes the error code, so codes
								// other than the local 500, 504 and 90x can reach the listener.
								BDArenaError error = new BDArenaError("ArenaErrorDomain", error_code);								   
								error.addParam("description", erroDesc);
								listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);								
							}
							
						} catch (JSONException e) {							
							//Invalid server response
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
							error.addParam("description", "Internal Error");
							// 500 with "Internal Error" here means the JSON parsed but lacked
							// expected fields, unlike the "JSONException" description used for
							// unparsable JSON.
							listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
						}
						
					} catch (JSONException e) {						
						// Invalid JSON response
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
						error.addParam("description", "JSONException");
						listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
					}
					
				} else {					
					// Empty response
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);					   
					error.addParam("description", "Internal Error");
					// The response had no entity at all; it is reported the same way as a
					// malformed reply.
					listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
				}
				
			} catch (UnsupportedEncodingException e) {

				// Invalid JSON request
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				// The four transport and encoding failures all map to 500 "Internal Error", so the
				// listener cannot tell them apart.
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (ClientProtocolException e) {				
				
				// Wrong HTTP client protocol
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (IOException e) {				
				
				// Failed to communicate with the server
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (JSONException e) {
				
				// Failed to create JSON object
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);			
			}
		}		
	}
	
	/**
     * This method will unsubscribe the signed-in player from receiving push notifications from a specified channel.
     *          
     * @param channelName The name of the Push Channel from which the player wants to unsubscribe.
     */
	public void unsubscribeFromChannel(String channelName) {
			
		// Mirrors subscribeToChannel: authentication (504), then registration (900), with no check
		// on the channel name.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() 
				&& BDArenaConnectorCore.getInstance().getAccessToken()!=null){
			
			if(regID == null){
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
			    error.addParam("description", "Push notification module not enabled");
			    listener.arenaPushUnsubscriptionFromChannelDidFail(this, channelName, error);
			} else {					
				//Make the inner parameters JSON object
				BDParams pushParams = new BDParams();
				// These parameters are identical to those of a subscription; only the method name
				// below differs.
				pushParams.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());	
				pushParams.put("channel_name", channelName);
				pushParams.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
				pushParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				pushParams.put("app_identifier", BDUtils.getAppPackageName(context));
				pushParams.put("app_environment", "PRODUCTION");			
							
			    BDParams params = new BDParams();
			    // Resolves to settings URL + "unsubscribe_from_push_channel" + ".php".
			    params.put("method", "unsubscribe_from_push_channel");
			  	params.put("params", pushParams);
			  		           
			    // Execute web service request on a background thread
			    new PerformUnsubscribeToChannelInBackground(params);	
			}
		}else{
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);	    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushUnsubscriptionFromChannelDidFail(this, channelName, error);
		}		
	}
	
	/**
     * This method will process the server's response for unsubscribeFromChannel.
     */
	private class PerformUnsubscribeToChannelInBackground extends Thread {
		
		/**
		 * The outer map, with the method name and the inner parameter map.
		 */
		private BDParams params;
		
		/**
		 * Starts itself on construction, like the other request threads.
		 */
		public PerformUnsubscribeToChannelInBackground(BDParams params) {			
			this.params = params;
			start();
		}
		
		public void run() {
			
			// Copied out before the request so that every failure branch can pass the channel name
			// to the listener.
			String channelName = (String)((BDParams)params.get("params")).get("channel_name");
			
			try {
				
				StringEntity entity = createEntity((BDParams)params.get("params"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + 
						(String)params.get("method") + ".php");
				
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				HttpEntity entityres = response.getEntity();  
				
				if (entityres != null) { 
					
					InputStream instream = entityres.getContent();
					String result = stream2String(instream);
					String result64 = new String(BDBase64.decode(result));
					
					try {
						
						JSONObject obj = new JSONObject(result64);
						
						try {
							
							// A missing error_code, or a missing auid_found_in_channel on success,
							// drops into the inner catch as 500.
							int error_code =  obj.getInt("error_code");
							// Only a success reply carries "auid_found_in_channel".
							boolean is_found_in_channel = error_code == 0 && obj.getBoolean("auid_found_in_channel");
							
							if (error_code == 0) { //Success												
								// The server's auid_found_in_channel flag is passed along, so
								// success is reported even when the player was not in the channel.
								listener.arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush.this, channelName, is_found_in_channel);													
																
							} else {								
								//Server error
								String erroDesc = obj.getString("error_description");
								// Server-side failures keep the server's code and description.
								BDArenaError error = new BDArenaError("ArenaErrorDomain", error_code);								   
								error.addParam("description", erroDesc);
								listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);								
							}
							
						} catch (JSONException e) {							
							//Invalid server response
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
							error.addParam("description", "Internal Error");
							listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
						}
						
					} catch (JSONException e) {						
						// Invalid JSON response
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
						error.addParam("description", "JSONException");
						// The description "JSONException" marks a body that could not be parsed as
						// JSON at all.
						listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
					}
					
				} else {					
					// Empty response
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);					   
					error.addParam("description", "Internal Error");
					listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
				}
				
			} catch (UnsupportedEncodingException e) {

				// Invalid JSON request
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				// Every transport or encoding exception is reported as the same 500 "Internal
				// Error".
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (ClientProtocolException e) {				
				
				// Wrong HTTP client protocol
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (IOException e) {				
				
				// Failed to communicate with the server
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
				
			} catch (JSONException e) {
				
				// Failed to create JSON object
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);			
			}
		}		
	}
	
	/**
     * This method will return the subscriptions for the signed-in player. 
     */
	public void getSubscriptions() {
		
		// Same gate as the other calls: authentication gives 504, and a missing registration gives
		// 900.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() 
				&& BDArenaConnectorCore.getInstance().getAccessToken()!=null){
			
			if(regID == null){
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
			    error.addParam("description", "Push notification module not enabled");
			    listener.arenaPushGetSubcriptionsDidFail(this, error);
			} else {					
				//Make the inner parameters JSON object
				BDParams pushParams = new BDParams();
				// No channel name is sent; the player is identified by auid and access token.
				pushParams.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());				
				pushParams.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
				pushParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				pushParams.put("app_identifier", BDUtils.getAppPackageName(context));
				pushParams.put("app_environment", "PRODUCTION");			
							
			    BDParams params = new BDParams();
			    // Resolves to settings URL + "get_push_subscriptions" + ".php".
			    params.put("method", "get_push_subscriptions");
			  	params.put("params", pushParams);
			  		           
			    // Execute web service request on a background thread
			    new PerformGetSubscriptionsInBackground(params);	
			}
		}else{
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);	    
		    error.addParam("description", "Authentication required");		   	     
		    listener.arenaPushGetSubcriptionsDidFail(this, error);
		}		
	}
	
	/**
     * This method will process the server's response for getSubscriptions.
     */
	private class PerformGetSubscriptionsInBackground extends Thread {
		
		private BDParams params;
		
		public PerformGetSubscriptionsInBackground(BDParams params) {			
			this.params = params;
			start();
		}
		
		/**
		 * Same request pipeline as the other workers. The success callback receives a list of
		 * channel names.
		 */
		public void run() {
			
			try {
				
				// A JSONException from building the entity falls through to the last catch and is
				// reported as 500.
				StringEntity entity = createEntity((BDParams)params.get("params"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + 
						(String)params.get("method") + ".php");
				
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				HttpEntity entityres = response.getEntity();  
				
				if (entityres != null) { 
					
					InputStream instream = entityres.getContent();
					String result = stream2String(instream);
					String result64 = new String(BDBase64.decode(result));
					
					try {
						
						JSONObject obj = new JSONObject(result64);
						
						try {
							
							// A missing error_code makes the inner catch report 500 "Internal
							// Error".
							int error_code =  obj.getInt("error_code");
							// Only a success reply carries the "channels" array.
							JSONArray channelsJsonArray = error_code == 0 ? obj.getJSONArray("channels") : new JSONArray();
							// Filled even on a server error, from the empty substitute array, but
							// only passed on when error_code is 0.
							ArrayList<String> channels = new ArrayList<String> ();
							
							// Copies each element in order. For example, ["news","events"] gives a
							// list of two names, and an empty array gives an empty list. An
							// element that getString rejects throws into the inner catch and
							// yields 500.
							for(int i=0; i<channelsJsonArray.length(); i++) {
								String channel = channelsJsonArray.getString(i);
								channels.add(channel);
							}	
							if (error_code == 0) { //Success												
								// The listener receives a fresh ArrayList built on this thread.
								listener.arenaPushGetSubcriptionsDidSucceed(BDArenaPush.this, channels);													
																
							} else {								
								//Server error
								String erroDesc = obj.getString("error_description");
								// The server's code and description pass through unchanged.
								BDArenaError error = new BDArenaError("ArenaErrorDomain", error_code);								   
								error.addParam("description", erroDesc);
								listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);								
							}
							
						} catch (JSONException e) {							
							//Invalid server response
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
							error.addParam("description", "Internal Error");
							listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
						}
						
					} catch (JSONException e) {						
						// Invalid JSON response
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
						error.addParam("description", "JSONException");
						// Raised when the decoded body is not valid JSON.
						listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
					}
					
				} else {					
					// Empty response
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);					   
					error.addParam("description", "Internal Error");
					// No entity in the HTTP response is treated as a 500 "Internal Error".
					listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
				}
				
			} catch (UnsupportedEncodingException e) {

				// Invalid JSON request
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
				
			} catch (ClientProtocolException e) {				
				
				// Wrong HTTP client protocol
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
				
			} catch (IOException e) {				
				
				// Failed to communicate with the server
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
				
			} catch (JSONException e) {
				
				// Failed to create JSON object
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);			
			}
		}		
	}
	
	/**
     * This method will process the server's response for sendPushToPlayer and sendPushToChannel.
     * The outcome is not reported to the listener.
     */
	private class PerformSendPushInBackground extends Thread {
		
		/**
		 * Shared by player and channel pushes; didFail uses the "method" entry to tell them apart.
		 */
		private BDParams params;
		
		public PerformSendPushInBackground(BDParams params) {			
			this.params = params;
			start();
		}
		
		/**
		 * Uses the same request pipeline as the other workers, but a reply with error_code 0
		 * produces no callback at all.
		 */
		public void run() {
			
			try {
				
				StringEntity entity = createEntity((BDParams)params.get("params"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + 
						(String)params.get("method") + ".php");
				
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				HttpEntity entityres = response.getEntity();  
				
				if (entityres != null) { 
					
					InputStream instream = entityres.getContent();
					String result = stream2String(instream);
					String result64 = new String(BDBase64.decode(result));
					
					try {
						
						JSONObject obj = new JSONObject(result64);
						
						try {
							
							// There is no success callback: only a failure is told to the sender.
							int error_code = obj.getInt("error_code");
							// Only a non-zero code is acted on. An error_description missing on
							// failure throws into the inner catch, which reports 500 instead.
							if (error_code != 0) {
								//Server error
								BDArenaError error = new BDArenaError("ArenaErrorDomain", error_code);
								error.addParam("description", obj.getString("error_description"));
								didFail(error);
							}
							
						} catch (JSONException e) {							
							//Invalid server response
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
							error.addParam("description", "Internal Error");							
							didFail(error);
						}
						
					} catch (JSONException e) {						
						// Invalid JSON response
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);	
						error.addParam("description", "JSONException");							
						// A body that does not parse as JSON is reported with the description
						// "JSONException".
						didFail(error);
					}
					
				} else {					
					// Empty response
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);					   
					error.addParam("description", "Internal Error");
					// A response with no entity is reported as 500 "Internal Error".
					didFail(error);
				}
				
			} catch (UnsupportedEncodingException e) {
				// Unlike the other workers, these four exception paths send a 500 error with no
				// description parameter.
				didFail(new BDArenaError("ArenaErrorDomain", 500));
			} catch (ClientProtocolException e) {				
				didFail(new BDArenaError("ArenaErrorDomain", 500));
			} catch (IOException e) {				
				didFail(new BDArenaError("ArenaErrorDomain", 500));
			} catch (JSONException e) {
				didFail(new BDArenaError("ArenaErrorDomain", 500));
			}
		}		
		
		/** Tells the listener that the push to the player or to the channel was not sent. */
		private void didFail(BDArenaError error) {
			// Chooses the callback from the method name: "send_push_to_player" goes to the player
			// callback, and any other name to the channel callback. The casts rely on the types
			// put by the send methods: identifier as String, destination_auid as a boxed Integer,
			// channel_name as String.
			BDParams pushParams = (BDParams)params.get("params");
			if ("send_push_to_player".equals(params.get("method")))
				listener.arenaPushSendPushToPlayerDidFail(BDArenaPush.this, (String)pushParams.get("identifier"), (Integer)pushParams.get("destination_auid"), error);
			else
				listener.arenaPushSendPushToChannelDidFail(BDArenaPush.this, (String)pushParams.get("identifier"), (String)pushParams.get("channel_name"), error);
		}
	}	
	
	/**
     * This method will process the server's response for registering the Device Token.
     */
	private class PerformRegisterDeviceTokenInBackground extends Thread {
		
		/**
		 * The outer registration map; its inner map holds the token under "device_token".
		 */
		private BDParams params;
		
		public PerformRegisterDeviceTokenInBackground(BDParams params) {			
			this.params = params;
			// The thread runs as soon as it is constructed.
			start();
		}
		
		/**
		 * This is the only place regID is written, and only after a reply whose error_code is 0.
		 */
		public void run() {
			
			// the token this request registers, for the failure callbacks
			String token = (String)((BDParams)params.get("params")).get("device_token");
			try {
				
				// A failure to build the JSON or the entity is reported through the failure
				// callback, with the token read above.
				StringEntity entity = createEntity((BDParams)params.get("params"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + 
						(String)params.get("method") + ".php");
				
				httpPost.setEntity(entity);
				
				// DefaultHttpClient.execute throws ClientProtocolException or IOException; both
				// are handled below as 500.
				HttpResponse response = client.execute(httpPost);
				HttpEntity entityres = response.getEntity();  
				
				if (entityres != null) { 
					
					InputStream instream = entityres.getContent();
					String result = stream2String(instream);
					String result64 = new String(BDBase64.decode(result));
					
					try {
						
						JSONObject obj = new JSONObject(result64);
						
						try {
							
							int error_code =  obj.getInt("error_code");
							
							if (error_code == 0) { //Success
								// regID is stored before the listener is called, so the listener
								// can immediately start sends or subscriptions. The field is
								// written from this worker thread.
								regID = (String)((BDParams)params.get("params")).get("device_token");
								listener.arenaPushRegisterDeviceDidSucceed(BDArenaPush.this, regID);																								
								
							} else {
								//Server error
								String erroDesc = obj.getString("error_description");
								// The server's error code is passed on, and regID keeps its
								// previous value, null or an earlier successful token.
								BDArenaError error = new BDArenaError("ArenaErrorDomain", error_code);
								error.addParam("description", erroDesc);
								// The token reported is the one just sent.
								listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
							}
							
						} catch (JSONException e) {
							
							//Invalid server response
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);								  
							error.addParam("description", "Internal Error");
							// Raised when the reply parsed but lacked error_code, or lacked
							// error_description on failure.
							listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
						}
						
					} catch (JSONException e) {
						
						// Invalid JSON response
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);							    
						error.addParam("description", "JSONException");
						// The decoded reply was not valid JSON.
						listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
					}
					
				} else {					
					// Empty response
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);					   
					error.addParam("description", "Internal Error");
					// The HTTP response carried no body.
					listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
				}
				
			} catch (UnsupportedEncodingException e) {

				// Invalid JSON request
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
				
			} catch (ClientProtocolException e) {				
				
				// Wrong HTTP client protocol
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				    
				error.addParam("description", "Internal Error");
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
				
			} catch (IOException e) {				
				
				// Failed to communicate with the server
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
				
			} catch (JSONException e) {
				
				// Failed to create JSON object
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);				   
				error.addParam("description", "Internal Error");
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, token, error);
			}
		}		
	}
	
	/**
	 * Reports to the feedback service that a push notification was opened.
	 *   
	 * @param context The context.
	 * @param pushIdentifier The push identifier: the identifier received in the push notification.
	 */
	public static void feedbackServicePushOpened(Context context, String pushIdentifier){
		// Static, so it needs no instance, listener or registration; the work is done entirely by
		// BDArenaPushFeedback.
		BDArenaPushFeedback.feedbackServicePushOpened(context, pushIdentifier);
	}

	/**
	 * Serialises the map to JSON, Base64-encodes the bytes (in the platform default charset) and
	 * wraps the text as the POST body. getJSONObject may throw JSONException, and the StringEntity
	 * constructor declares UnsupportedEncodingException.
	 */
	private StringEntity createEntity(BDParams params) throws JSONException, UnsupportedEncodingException {
		
		JSONObject obj = params.getJSONObject();
		
		return new StringEntity(BDBase64.encodeBytes(obj.toString().getBytes()));
	}
	
	/**
	 * Reads the reply line by line and appends a newline after every line, including the last: a
	 * body "abc" becomes "abc\n". On an IOException during reading, the stack trace is printed and
	 * the text read so far is returned.
	 */
	private String stream2String(InputStream instream) {
		
		 BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		 StringBuilder sb = new StringBuilder();
		 
		 try {
			 String line;
			 while ((line = reader.readLine()) != null) {
				 sb.append(line + "\n");
			 }
		 } catch (IOException e) {
			 e.printStackTrace();
		 } finally {
			 try {
				 // Closing in finally releases the response stream whether or not reading
				 // finished.
				 instream.close();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }
		 
		 // An empty stream yields the empty string, which is what the callers then Base64-decode.
		 return sb.toString();
	}	
}
