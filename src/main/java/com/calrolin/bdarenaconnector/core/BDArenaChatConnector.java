/*
 * Runs a chat client over one TCP socket: connect() checks that the local player is authenticated
 * and has a host and port, then hands off to a background thread that does the handshake. The
 * handshake reads a greeting, may reconnect to a port the server names, sends the credentials, and
 * on success starts the Receiver and PingSenderThread. The Receiver starts a MessageProcessor,
 * cuts the incoming stream into "\r"-terminated base64 frames and queues the decoded text in
 * messageStack. The processor takes queued JSON one at a time and passes it to the listener based
 * on its "response" field. The public request methods write through the synchronized sender(), so
 * their int result only says whether the write happened; the real outcome reaches the listener
 * later, on the processor thread.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener callbacks come from several threads. connect() calls the listener synchronously on the
 * caller's thread for its early outcomes. The handshake thread reports connection results, the
 * MessageProcessor reports replies and notifications, and the Receiver and ping thread report
 * closures and socket errors.
 */
public class BDArenaChatConnector {
	private static final String TAG = "BDArenaChatConnector";

	/**
	 * Used as the "method" of the handshake request and again as the "response" value that the
	 * handshake reply must carry.
	 */
	private static final String ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN = "arena_internal_auth_with_udid_and_token";
	
	/**
	 * Sent as a request, and also used as a prefix: the processor matches it with "_notification"
	 * (a remote profile change) and "_local_player_info" (the local administrator flag).
	 */
	private static final String ARENA_CHAT_METHOD_PROFILE_DID_UPDATE = "arena_internal_profile_did_update";
	/**
	 * Each of these names is sent as "method" by the matching public method below, and the
	 * MessageProcessor compares the reply's "response" field against the same string to pick its
	 * branch.
	 */
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_LIST = "arena_internal_get_rooms_list";
	private static final String ARENA_CHAT_METHOD_JOIN_ROOM = "arena_internal_join_room";
	private static final String ARENA_CHAT_METHOD_LEAVE_ROOM = "arena_internal_leave_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM = "arena_internal_send_message_in_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER  = "arena_internal_send_message_to_player";
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM = "arena_internal_get_number_of_players_in_room";
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL = "arena_internal_get_number_of_players_global";
	private static final String ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM = "arena_internal_get_players_list_for_room";
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER = "arena_internal_get_rooms_for_player";
	private static final String ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER = "arena_internal_get_status_for_player";
	private static final String ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER = "arena_internal_start_ignoring_messages_from_player";
	private static final String ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER = "arena_internal_end_ignoring_messages_from_player";
	private static final String ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST = "arena_internal_get_ignored_players_list";
	/**
	 * The MessageProcessor has no branch for these three names. The results of restriction changes
	 * are dispatched from the branch for ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM.
	 */
	private static final String ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_add_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_remove_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_set_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER = "arena_internal_get_restriction_mask_for_player";
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL = "arena_internal_get_restrictions_for_rooms_global";
	private static final String ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM = "arena_internal_get_history_for_room";
	private static final String ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM = "arena_internal_clear_history_for_room";
	private static final String ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER = "arena_internal_get_private_history_for_player";
	private static final String ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER = "arena_internal_clear_private_history_for_player";
	
	/**
	 * These are never sent; they appear only as "response" values of messages the server pushes on
	 * its own.
	 */
	private static final String ARENA_CHAT_METHOD_PLAYER_JOINED_ROOM = "arena_internal_player_joined_room";
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM = "arena_internal_message_received_in_room";
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER = "arena_internal_message_received_from_player";
	private static final String ARENA_CHAT_METHOD_PLAYER_LEFT_ROOM = "arena_internal_player_left_room";
	
	/**
	 * Sent by PingSenderThread. No processor branch matches it, so any reply under this name is
	 * parsed and then dropped.
	 */
	private static final String ARENA_CHAT_METHOD_PING_COMMAND = "arena_internal_ping";
	
	/**
	 * Server-pushed notifications, each with its own processor branch that decodes the sender and
	 * room fields.
	 */
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES = "arena_internal_notification_remote_player_start_end_ignoring_messages";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM = "arena_internal_notification_restriction_updated_for_local_player_in_room";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM =  "arena_internal_notification_restriction_updated_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM = "arena_internal_restriction_updated_for_player_in_room";
	
	/**
	 * Local error codes used only when a leave-room reply carries result "-1" (600) or "0" (601).
	 */
	private static final int REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS = 600;
	private static final int REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM = 601;

	/**
	 * Multiplied by 1000 in PingSenderThread, giving a 10000 ms threshold. That thread checks once
	 * a second, so pings go out about every 10 to 11 seconds.
	 */
	private final int pingTimeInterval = 10; //in seconds
	/**
	 * Ends every outgoing command, and is the single character the Receiver splits incoming frames
	 * on.
	 */
	private final String lineSeparator = "\r";

	private BDArenaChatConnectorListener listener;
	/**
	 * Replaced each time a Receiver starts, because the Receiver creates its own processor.
	 */
	private MessageProcessor processorThread;
	/**
	 * Assigned after the Receiver has started, so the Receiver's shutdown paths must allow it to
	 * still be null.
	 */
	private PingSenderThread pingSenderThread;
	private Receiver receiver;

	private Context context;
	/**
	 * Used as a FIFO queue despite the name: frames are appended at the end and taken from index
	 * 0. All access goes through addMessageToStack and getMessageFromStack, which lock on the list
	 * itself.
	 */
	private ArrayList<String> messageStack = new ArrayList<String>();
	/**
	 * A null socket is the only thing isConnected() checks. connectStart sets it as soon as the
	 * TCP connection opens, before authentication, and closeConnection clears it.
	 */
	private Socket socket;
	private BufferedWriter out;
	private BufferedReader in;
	private String host;
	private int port;
	/**
	 * Starts at -1, so on the first pass now minus -1 is above 10000 and a ping goes out at once.
	 * It is never reset, so after a reconnect the next ping waits until 10 s after the previous
	 * one.
	 */
	private long lastPingTime;
	
	/**
	 * Guards only the check-and-create in startReceivingThread, so two handshakes that finish
	 * together cannot both start a Receiver.
	 */
	private Object receiverLock = new Object();


	/**
	 * An empty host and port -1 mean "not configured": connect() refuses with error 504 until
	 * setHost and setPort supply real values.
	 */
	protected BDArenaChatConnector(Context context, BDArenaChatConnectorListener listener) {
		this.context = context;
		lastPingTime = -1;
		socket = null;
		this.listener = listener;
		host = "";
		port = -1;
	}

	/**
	 * Only releases the streams and socket. The Receiver notices on its next read, either through
	 * a NullPointerException on the cleared reader or an IOException from the closed socket. It
	 * then stops itself, the processor and the ping thread, and fires arenaChatConnectionDidClose.
	 */
	public void disconnect() {
		closeConnection();
	}

	/**
	 * True from the moment the socket opens in connectStart, so it already reports connected while
	 * the handshake is still running.
	 */
	public boolean isConnected() {
		return socket!=null;
	}

	/**
	 * Returns at once in every case. It needs an authenticated local player, then a configured
	 * host and port, and then either starts the handshake thread or, if a socket already exists,
	 * calls arenaChatConnectionEstabilished straight away on the caller's thread.
	 */
	public void connect() {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {

			if (socket == null) {
				// host must not be null here, since equals is called on it. Port 0 counts as
				// configured because the test is >= 0.
				if ((!host.equals("")) && (port>=0)) {
					// try to connect
					DoConnectionThread connectionThread = new DoConnectionThread();
					// Opening the socket and the handshake reads block, so they run on their own
					// thread and report through the listener.
					connectionThread.start();
				} else {

					// Reached when authentication is done but setHost/setPort were never given
					// usable values. It gives the same 504 error as the unauthenticated branch
					// below.
					BDLogger.d(TAG," missing connection parameters (try to authenticate first)", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
					error.addParam("description", "Authentication required");
					listener.arenaChatConnectionFailedWithError(error);
				}
			} else {
				listener.arenaChatConnectionEstabilished();
			}
		} else {
			Log.d(TAG, "before connecting to chat, the local player needs to be authenticated.");
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			listener.arenaChatConnectionFailedWithError(error);
		}
	}
	/**
	 * Exists only so connectStart runs off the caller's thread. It carries no state of its own.
	 */
	private class DoConnectionThread extends Thread {
		public DoConnectionThread() {

		}

		@Override
		public void run() {
			connectStart();
		}
	}
	/**
	 * Works on local copies of host and port, so a server-ordered port change affects only this
	 * attempt and never the stored port field. A later connect() starts from the configured port
	 * again. Every failure path closes the connection and reports exactly one
	 * arenaChatConnectionFailedWithError before returning.
	 */
	private void connectStart() {
		int currentPort = port;
		String currentHost = host;
		
		// The label lets the success case inside the switch below leave the whole loop. A plain
		// break there would only leave the switch and the loop would reconnect.
		handshake:
		while (true) {
			try {
				// Written straight to the shared field, so from here on isConnected() is true and
				// the public request methods will try to write even though authentication has not
				// finished.
				socket = new Socket(currentHost , currentPort);

				// This 30000 ms read timeout also applies to the Receiver's reads later. There a
				// timeout is ignored and the read is simply retried.
				socket.setSoTimeout(30000);		
				out = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream()));
				in = new BufferedReader( new InputStreamReader( socket.getInputStream()));			
			} catch (UnknownHostException e) {
				BDLogger.d(TAG,"gethostbyname failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 505);
				error.addParam("description", "Demon is unreachable");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			} catch (IOException e) {
				BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "SOCKET error");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			} catch (NullPointerException e) {
				BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "SOCKET error");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			}	

			String responseMessage;		
			try {
				// The greeting is taken from a single read of up to 1024 chars and is assumed to
				// arrive whole. An end of stream right after connecting counts as a failed
				// handshake (506).
				char[] buffer = new char[1024];
				int len = in.read(buffer, 0, buffer.length);
				if (len == -1) {
					// connection closed
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					listener.arenaChatConnectionFailedWithError(error);
					closeConnection();
					return;
				}
				responseMessage = new String(buffer, 0, len);			
			}catch (SocketTimeoutException e) {
				BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
				error.addParam("description", "Demon handshake failed");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			} catch (IOException e) {
				BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
				error.addParam("description", "Demon handshake failed");
				closeConnection(e);
				listener.arenaChatConnectionFailedWithError(error);
				return;
			}

			// The match is exact, including the trailing newline. Any other text, or a greeting
			// split across two reads, goes to the else branch.
			if (responseMessage.equals("welcome to arena proxy\n")) {
				
				BDLogger.d(TAG,"response received -> " + responseMessage, BDArenaSettings.isEnabledArenaChatConsoleLog());

				BDParams authParams = new BDParams();
				authParams.put("method", ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN);
				// The token and device id are each base64-encoded before going into the JSON. The
				// request itself goes out as plain json.toString() text, while the other requests
				// use getAsString().
				authParams.put("access_token" , BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes()));
				authParams.put("udid", BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes()));
				authParams.put("app_version", BDUtils.getAppVersion(context));

				JSONObject json;
				try {
					json = authParams.getJSONObject();
					// sender() returns -1 when the write fails or the writer is gone. The other
					// non-zero code, -2, cannot happen here because the string is never null.
					if (sender(json.toString()) == -1) {
						BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection();
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}
				} catch (JSONException e) {
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}

				try {
					char[] buffer = new char[1024];
					// The reply is also taken from one read of up to 1024 chars. It is
					// base64-decoded, then parsed as JSON, whose "response" must equal the auth
					// method name.
					int len = in.read(buffer, 0, buffer.length);
					if (len == -1) {
						BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						listener.arenaChatConnectionFailedWithError(error);
						closeConnection();
						return;

					} else {


						responseMessage = new String(buffer, 0, len);
						byte[] responseDecoded = BDBase64.decode(responseMessage);
						responseMessage = new String(responseDecoded, 0, responseDecoded.length);
						BDLogger.d(TAG,"response received ->(len = " + len + ") " + responseMessage, BDArenaSettings.isEnabledArenaChatConsoleLog());
						JSONObject message = new JSONObject(responseMessage);

						String method = message.getString("response");
						if (method.equals(ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN)) {
							// Result 1 accepts the client, -1 rejects this app version (508), and
							// any other value is a generic handshake failure (506).
							switch (message.getInt("result")) {
							case 1: // all is right, keep connection alive
							{
								// The Receiver is started before the ping thread. That is why the
								// Receiver's closing paths check pingSenderThread for null.
								startReceivingThread();

								pingSenderThread = new PingSenderThread();
								pingSenderThread.start();
							}
							// authenticated: the handshake is over
							break handshake;					
							case -1:
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 508);
								error.addParam("description", "Client version not allowed to connect");
								closeConnection();
								listener.arenaChatConnectionFailedWithError(error);
								return;

							default: // connection refused (?)
							{
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error2 = new BDArenaError("ArenaErrorDomain", 506);
								error2.addParam("description", "Demon handshake failed");
								closeConnection();
								listener.arenaChatConnectionFailedWithError(error2);
								return;			
							}
							}
						} else {
							// bad response (?)
							BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Demon handshake failed");
							closeConnection();
							listener.arenaChatConnectionFailedWithError(error);
							return;			
						}	
					}
				} catch (JSONException e) {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}catch (SocketTimeoutException e) {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				} catch (IOException e) {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}			
			} else {
				// Example: the greeting "server overloaded, retry connecting on port:5051\n" is
				// trimmed, the prefix is cut off, and 5051 is parsed. The socket is then closed
				// and the loop reconnects to the same host on 5051. "port: 5051" would fail,
				// because trim does not remove the inner space and Integer.valueOf throws, giving
				// 506.
				if (responseMessage.startsWith("server overloaded, retry connecting on port:")) {
					int newPort;

					try {		
						newPort = Integer.valueOf(responseMessage.trim().substring("server overloaded, retry connecting on port:".length()));
						closeConnection();
					} catch (NumberFormatException e) {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection(e);
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}

					// If the server names the port just tried, the loop gives up with 507 instead
					// of reconnecting to the same port forever.
					if (currentPort == newPort) {
						BDLogger.d(TAG,"server overloaded", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error2 = new BDArenaError("ArenaErrorDomain", 507);
						error2.addParam("description", "Demon is overloaded");
						closeConnection();
						listener.arenaChatConnectionFailedWithError(error2);
						return;
					} else {
						currentPort = newPort;
					}
				} else {
					break;
				}
			}
		}
		// Reached only by leaving the loop: through the labelled break after authentication, or
		// through the plain break in the branch for an unrecognised greeting.
		BDLogger.d(TAG,"connection with arena server estabilished", BDArenaSettings.isEnabledArenaChatConsoleLog());

		listener.arenaChatConnectionEstabilished();
	}

	/**
	 * A new Receiver is created only if there is none or the old one has set its stop flag. A
	 * stopped Receiver may still be finishing its last loop when the new one starts.
	 */
	private void startReceivingThread() {
		synchronized (receiverLock) {
			if ((receiver==null) || (receiver.stop)) {
				receiver = new Receiver();
				receiver.start();
			}
		}
	}

	/**
	 * Synchronized so that request methods called from other threads and the ping thread never
	 * interleave two commands on the shared writer. It returns 0 once the text and separator are
	 * flushed, -1 if the socket or writer is null or any exception occurs while writing, and -2
	 * for a null command when one of them is missing. A write failure does not close the
	 * connection here; callers decide that.
	 */
	private synchronized int sender(String command) {
		int result = 0;
		// The non-short-circuit & still gives the right truth value, because each operand is just
		// a null comparison with no side effect.
		if (((socket != null) & (out != null)) & (command != null)) {
			// requests carrying the access token are not written to the log
			BDLogger.d(TAG,"request sent -> " + (command.contains("access_token") ? "[credentials hidden]" : command), BDArenaSettings.isEnabledArenaChatConsoleLog());

			try {
				out.write(command);
				out.write(lineSeparator);
				// The flush puts the whole frame, separator included, on the socket now instead of
				// leaving it in the BufferedWriter.
				out.flush();

			} catch (SocketException e) {
				result = -1;
			} catch (IOException e) {
				result = -1;
			}catch (Exception e) {
				result = -1;
			}

		} else  if (command == null) {
			result = -2;	
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Always logs through android.util.Log, whatever the chat console-log setting. e must not be
	 * null because its message is read.
	 */
	private void closeConnection(Exception e) {
		Log.d(TAG,"Connection closed: cause-> " + e.getMessage());
		closeConnection();
	}

	/**
	 * Closes the writer, the reader and then the socket, setting each field to null after its
	 * close. If any close throws, the catch still tries to close the socket and sets all three
	 * fields to null, so isConnected() turns false in both cases.
	 */
	private void closeConnection() {
		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			// a writer that can't flush on a broken connection still lets the socket go
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e2) {}
			out = null;
			in = null;
			socket = null;
		}
	}

	/**
	 * Does nothing while disconnected. The auid comes from the core's local player data, and the
	 * token and device id are base64-encoded as in the handshake. The send result is discarded, so
	 * a failed write goes unreported.
	 */
	protected void arenaConnectorLocalPlayerDidUpdateProfileInfo() {
		if (socket != null) {
			BDArenaPlayerData localPlayer = BDArenaConnectorCore.getInstance().getLocalPlayerData();

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_PROFILE_DID_UPDATE);
			params.put("auid", Integer.valueOf(localPlayer.getAuid()).toString());

			String access_token = BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes());
			String udid = BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes());

			params.put("access_token" , access_token);
			params.put("udid",udid);

			sender(params.getAsString());
		}
	}

	/**
	 * All request methods below follow this shape: -1 without a socket, otherwise whatever
	 * sender() returns. A 0 means only that the request was written; the answer comes later
	 * through the listener.
	 */
	public int getRoomsList() {
		int result = 0;

		if (!isConnected()) {
			result = -1;
		} else {
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_ROOMS_LIST);
			
			result = sender(params.getAsString());
		}
		return result;

	}

	/**
	 * The room name is base64-encoded from String.getBytes(), which uses the platform default
	 * charset, and must not be null. The reply's branch handles three cases: an "error" field
	 * fires arenaChatJoinRoomDidFailWithError; already_registered 1 fires
	 * arenaChatRoomAlreadyJoined; otherwise both arenaChatRoomJoined overloads fire.
	 */
	public int joinRoom(String roomName, boolean return_players_list) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_JOIN_ROOM);
			params.put("room_name", encodeRoomName);

			if (return_players_list) {
				params.put("return_players_list", "1");
			} else {
				params.put("return_players_list", "0");
			}

			result = sender(params.getAsString());
		}
		return result;


	}

	/**
	 * The reply's "result" string maps "1" to arenaChatRoomLeft, "0" to error 601 and "-1" to
	 * error 600. Any other value produces no callback.
	 */
	public int leaveRoom(String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_LEAVE_ROOM);
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;
	}

	/**
	 * Both the text and the room name are base64-encoded from default-charset bytes. The reply
	 * maps "0" to success, "-1" to 400, "-2" to 404 and "-3" to the restricted-player callback;
	 * other values are silent.
	 */
	public int sendMessageInRoom(String message, String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());

			String messageTosend = BDBase64.encodeBytes( message.getBytes() );

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM);
			params.put("room_name", encodeRoomName);
			params.put("message", messageTosend);

			result = sender(params.getAsString());

		}
		return result;
	}

	/**
	 * The auid is sent as a decimal string. The reply maps "1" to success and "-1" to the
	 * ignored-by-player callback, and any other result is reported as 404 "Player Not Found".
	 */
	public int sendPrivateMessageToPlayer(String message, int auid) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String messageTosend = BDBase64.encodeBytes( message.getBytes() );

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER);
			params.put("message", messageTosend);
			params.put("auid", Integer.valueOf(auid).toString());

			result = sender(params.getAsString());
		}
		return result;
	}

	/**
	 * The reply carries the room name base64-encoded, and the processor decodes it before calling
	 * arenaChatNumberOfPlayersInRoom.
	 */
	public int getNumberOfPlayersInRoom(String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM);
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;

	}

	/**
	 * Takes no arguments; the reply's number_of_players goes straight to
	 * arenaChatNumberOfPlayersGlobal.
	 */
	public int getNumberOfPlayersGlobal() {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL);

			result = sender(params.getAsString());
		}
		return result;
	}

	/**
	 * Each entry of the reply's players_array is built with BDArenaPlayerData.initWith64 and
	 * delivered in array order.
	 */
	public int getPlayersListForRoom(String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM);
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;
	}

	/**
	 * The processor reads the room names in this reply as they are, without base64 decoding, and
	 * fills each room with -1 players and an empty param.
	 */
	public int getRoomsForPlayerWithAuid(int AUID) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER);		
			params.put("auid", Integer.valueOf(AUID).toString());

			result = sender(params.getAsString());
		}
		return result;
	}

	/**
	 * The reply's auid and status integers are passed on unchanged to
	 * arenaChatStatusReceivedForPlayerWithAuid.
	 */
	public int getStatusForPlayerWithAuid(int AUID) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER);		
			params.put("auid", Integer.valueOf(AUID).toString());

			result = sender(params.getAsString());
		}
		return result;

	}

	/**
	 * The reply's integer result means 0 started, 1 already ignored, 602 player not found
	 * (room-specific failure callback). Anything else becomes a generic 500 through
	 * arenaChatRequestDidFail.
	 */
	public int startIgnoringMessagesFromPlayer(int targetPlayerAuid) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());

			result = sender(params.getAsString());
		}
		return result;
	}
	/**
	 * The same result mapping as startIgnoringMessagesFromPlayer, sent to the end-ignoring
	 * callbacks.
	 */
	public int endIgnoringMessagesFromPlayer(int targetPlayerAuid) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();
			params.put("method",ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());

			result = sender(params.getAsString());
		}
		return result;
	}
	/**
	 * A reply result of -1 is reported as 500. Any other result is read as success and must carry
	 * a "players" array.
	 */
	public int getIgnoredPlayersList() {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST);		

			result = sender(params.getAsString());
		}
		return result;
	}
	/**
	 * The restriction value and auid go out as decimal strings, and the room as base64. The
	 * outcome is reported through the restriction-updated branch with result codes 0, 1 and -1 to
	 * -4.
	 */
	public int addRestrictionForPlayer(int restriction, int targetPlayerAuid, String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());		
			params.put("restriction", Integer.valueOf(restriction).toString());	
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;				

	}
	/**
	 * Same fields and reply handling as addRestrictionForPlayer; only the method name differs.
	 */
	public int removeRestrictionForPlayer(int restriction, int targetPlayerAuid, String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());		
			params.put("restriction", Integer.valueOf(restriction).toString());	
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;								
	}
	/**
	 * Same fields and reply handling as addRestrictionForPlayer; only the method name differs.
	 */
	public int setRestrictionForPlayer(int restriction, int targetPlayerAuid, String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());		
			params.put("restriction", Integer.valueOf(restriction).toString());	
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;								
	}

	/**
	 * The reply's mask is an int that is passed on with the auid and the decoded room name.
	 */
	public int getRestrictionMaskForPlayer(int targetPlayerAuid, String roomName) {

		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER);		
			params.put("auid", Integer.valueOf(targetPlayerAuid).toString());		
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;								
	}
	/**
	 * The reply is a JSON object keyed by base64 room names. The processor decodes them into a
	 * TreeMap, so the listener sees the rooms sorted by decoded name in natural String order.
	 */
	public int getRestrictionsForRoomsGlobal() {
		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL);		

			result = sender(params.getAsString());
		}
		return result;								

	}
	/**
	 * Sorting goes out as "1" or "0" and the filter mask as a decimal string. The reply echoes the
	 * filter, and a missing history_array is reported as a 500 history failure for that room.
	 */
	public int getHistoryForRoom(String roomName, int filterMask, boolean sortAscending) {
		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM);		
			params.put("asc", (sortAscending ? "1" : "0"));
			params.put("filter", Integer.valueOf(filterMask).toString());
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;								

	}
	/**
	 * The reply result means 0 cleared, -1 error 605, -2 error 603, -4 error 606, each sent to the
	 * room-specific failure callback. Any other value, -3 included, goes to the generic
	 * arenaChatRequestDidFail.
	 */
	public int clearHistoryForRoom(String roomName) {
		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {
			String encodeRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM);		
			params.put("room_name", encodeRoomName);

			result = sender(params.getAsString());
		}
		return result;								

	}
	/**
	 * Uses the key "target_auid" rather than "auid". The reply must both include history_array and
	 * have result 0 to count as success.
	 */
	public int getPrivateHistoryForPlayer(int targetAuid, int filterMask, boolean sortAscending) {
		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER);		
			params.put("asc", (sortAscending ? "1" : "0"));
			params.put("filter", Integer.valueOf(filterMask).toString());
			params.put("target_auid", Integer.valueOf(targetAuid).toString());

			result = sender(params.getAsString());
		}
		return result;								

	}
	/**
	 * A reply result of 0 means cleared and -5 goes to the player-specific failure callback. Any
	 * other value becomes a generic 500 request failure.
	 */
	public int clearPrivateHistoryForPlayer(int targetAuid) {
		int result = 0;
		if (!isConnected()) {
			result = -1;
		} else {

			BDParams params = new BDParams();	
			params.put("method",ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER);		
			params.put("target_auid", Integer.valueOf(targetAuid).toString());

			result = sender(params.getAsString());
		}
		return result;								

	}

	/**
	 * Reads up to 512 chars at a time and keeps any unfinished frame in inString across reads.
	 * Example: a read of "X1\rX2" queues the decoded X1 and holds "X2". A next read of "Y\r"
	 * completes "X2Y", which is then decoded and queued. All shutdown paths, whatever the cause,
	 * disconnect, stop the processor, cancel the ping thread if present, and fire
	 * arenaChatConnectionDidClose.
	 */
	private class Receiver extends Thread	{
		private volatile boolean stop = false;

		@Override
		public void run() {
			setName("Receiver");

			// The processor's lifetime is tied to this Receiver: it is started here and stopped
			// only by this thread's shutdown paths.
			processorThread = new MessageProcessor();
			processorThread.start();

			char buffer[] = new char[512];
			String inString = "";

			BDLogger.d(TAG,"Receiver started", BDArenaSettings.isEnabledArenaChatConsoleLog());

			while (!stop) {
				try {
					// Blocks for up to the 30 s socket timeout. A timeout is swallowed by the
					// empty catch below, so a quiet connection stays open.
					int read = in.read( buffer, 0, buffer.length );

					// -1 means the server closed the stream.
					if (read == -1) {
						BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());

						disconnect();
						stop = true;
						processorThread.stop = true;
						// the ping thread starts after the receiver, so it may not be there yet
						if (pingSenderThread != null)
							pingSenderThread.cancel();
						listener.arenaChatConnectionDidClose();
					}else {		
						String bufferStringTmp = String.copyValueOf(buffer, 0, read);

						// split data received in single messages
						int tempIndex;
						// The loop repeats only while a separator was found and text remains after
						// it. A chunk ending exactly in "\r" leaves the remainder empty, so
						// inString is reset and nothing is held.
						do{
							tempIndex = bufferStringTmp.indexOf(lineSeparator);
							if (tempIndex == -1) {
								inString = inString + bufferStringTmp;
							} else {
								inString = inString + bufferStringTmp.substring(0 , tempIndex);
								// The decoded bytes become a String with the platform default
								// charset, which matches the getBytes() calls used when sending.
								String inStringDecoded = new String(BDBase64.decode(inString));
								BDLogger.d(TAG,"response received -> " + inStringDecoded, BDArenaSettings.isEnabledArenaChatConsoleLog());

								// Add message to the stack
								addMessageToStack(inStringDecoded);

								inString = "";
								// Exactly one character is skipped after the frame, so the
								// separator is a lone "\r". A "\n" after it would become the first
								// character of the next frame.
								bufferStringTmp = bufferStringTmp.substring(tempIndex + 1 , bufferStringTmp.length());
							}						
						}while ((tempIndex != -1) && (bufferStringTmp.length()>0));
						// END - split data received in single messages
					}
				} catch (SocketTimeoutException e) {

				} catch (NullPointerException e) {
					// The reader field becomes null when closeConnection runs on another thread.
					// The resulting NullPointerException is treated as a closed connection.
					BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());

					disconnect();
					stop = true;
					processorThread.stop = true;
					if (pingSenderThread != null)
						pingSenderThread.cancel();
					listener.arenaChatConnectionDidClose();
				}catch (IOException e) {
					BDLogger.d(TAG,"connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());

					disconnect();
					stop = true;
					processorThread.stop = true;
					if (pingSenderThread != null)
						pingSenderThread.cancel();
					listener.arenaChatConnectionDidClose();
				}

				try {
					// A short 10 ms pause between reads.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}

			}

			BDLogger.d(TAG,"Receiver stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}
	/**
	 * Called only by the Receiver. Locking on the list keeps the append from clashing with the
	 * processor's remove.
	 */
	private void addMessageToStack(String message) {

		synchronized (messageStack) {

			messageStack.add(message);
		}
	}
	/**
	 * Takes the oldest frame, or returns null when the queue is empty. The size check and the
	 * removal happen under one lock, so a frame is never handed out twice.
	 */
	private String getMessageFromStack() {

		synchronized (messageStack) {
			try {
				String message;

				if (messageStack.size()>0) {
					message = messageStack.get(0);
					messageStack.remove(0);
				} else {
					// stack empty
					return null;
				}
				return message;
			}catch(ArrayIndexOutOfBoundsException  e) {
				return null;
			}
		}
	}
	/**
	 * Each pass handles at most one queued frame and then sleeps 250 ms, so at most about four
	 * frames are handled per second. If frames arrive faster, the backlog grows. Every callback
	 * here runs on this thread.
	 */
	private class MessageProcessor extends Thread {
		private volatile boolean stop = false;
		public MessageProcessor() {
			setName("MessageProcessor");
		}

		@Override
		public void run() {
			BDLogger.d(TAG,"Message Processor started", BDArenaSettings.isEnabledArenaChatConsoleLog());

			while (!stop) {
				String message = getMessageFromStack();

				if (message != null) {
					try {
						// A JSONException from any branch, such as a missing required field, ends
						// up in the catch below. It logs the raw frame and reports a generic 500
						// through arenaChatRequestDidFail.
						JSONObject jsonMessageResponse = new JSONObject(message);

						String messageType = jsonMessageResponse.getString("response");

						// Error frames from the server pass on their own "code" and "description"
						// unchanged.
						if (messageType.equals("error")) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", jsonMessageResponse.getInt("code"));
							error.addParam("description", jsonMessageResponse.getString("description"));
							listener.arenaChatRequestDidFail(error);

						} else if (messageType.equals(ARENA_CHAT_METHOD_JOIN_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							// -100 marks "no error field". Example: a reply without "error" gives
							// -100 and continues to the success fields, while "error": -1 becomes
							// error 607 (banned) and any other value becomes 500.
							int errorCode = jsonMessageResponse.optInt("error", -100);

							String roomName = new String(BDBase64.decode(encodeRoomName));

							if (errorCode != -100) {
								//since the error flag has been found there's a problem with the join room request
								BDArenaError error;

								if (errorCode == -1) {
									error = new BDArenaError("ArenaErrorDomain", 607);
									error.addParam("description", "Local player is banned from the room");
								} else {
									error = new BDArenaError("ArenaErrorDomain", 500);
									error.addParam("description", "Internal server error");
								}

								listener.arenaChatJoinRoomDidFailWithError(roomName, error);
								// continue jumps back to the loop test, skipping the 250 ms sleep
								// at the bottom. The next queued frame is therefore taken at once.
								continue;
							}

							// All four fields are read before the already_registered check, so
							// even an already-joined reply must carry them or it becomes a
							// JSONException.
							int already_registered = jsonMessageResponse.getInt("already_registered");
							JSONArray jsonArrayPlayers = jsonMessageResponse.getJSONArray("players_array");
							boolean isAdministrator = jsonMessageResponse.getBoolean("is_administrator");
							int restrictionMask = jsonMessageResponse.getInt("restriction_mask");

							if (already_registered == 1) {

								listener.arenaChatRoomAlreadyJoined(roomName);

							} else {

								int numberOfPlayers = jsonMessageResponse.getInt("number_of_players");

								ArrayList<BDArenaPlayerData> playersList = new ArrayList<BDArenaPlayerData>();					
								for (int i = 0; i<jsonArrayPlayers.length(); i++) {

									JSONObject inputPlayer = jsonArrayPlayers.getJSONObject(i);

									BDArenaPlayerData player = BDArenaPlayerData.initWith64(inputPlayer);

									playersList.add(player);
								}
								// Both overloads fire, one after the other: first the short form,
								// then the one that adds the administrator flag as 1 or 0 and the
								// restriction mask.
								listener.arenaChatRoomJoined(roomName, numberOfPlayers, playersList);
								listener.arenaChatRoomJoined(roomName, numberOfPlayers, playersList, (isAdministrator ? 1 : 0), restrictionMask);
							}			
						} else if (messageType.equals(ARENA_CHAT_METHOD_LEAVE_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							String result = jsonMessageResponse.getString("result");

							String roomName = new String(BDBase64.decode(encodeRoomName));

							// Results are compared as strings, so a numeric 1 in the JSON still
							// matches through getString.
							if (result.equals("1")) {
								listener.arenaChatRoomLeft(roomName);
							} else if (result.equals("0")){
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM);
								error.addParam("description", "local player not found in room");
								listener.arenaChatRequestDidFail(error);
							} else if (result.equals("-1")) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS);
								error.addParam("description", "room does not exists");
								listener.arenaChatRequestDidFail(error);
							}						
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM)) {

							String encodeRoomName = jsonMessageResponse.getString("room_name");
							JSONArray jsonArrayPlayers = jsonMessageResponse.getJSONArray("players_array");

							String roomName = new String(BDBase64.decode(encodeRoomName));						

							ArrayList<BDArenaPlayerData> playersList = new ArrayList<BDArenaPlayerData>();					
							for (int i = 0; i<jsonArrayPlayers.length(); i++) {

								JSONObject inputPlayer = jsonArrayPlayers.getJSONObject(i);

								BDArenaPlayerData player = BDArenaPlayerData.initWith64(inputPlayer);

								playersList.add(player);
							}

							listener.arenaChatPlayersListReceivedForRoom(roomName, playersList);						
						} else if (messageType.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM)) {

							String encodeRoomName = jsonMessageResponse.getString("room_name");
							String result = jsonMessageResponse.getString("result");

							String roomName = new String(BDBase64.decode(encodeRoomName));

							if (result.equals("0")) {
								listener.arenaChatMessageSuccessfullySentInRoom(roomName);
							} else if (result.equals("-1")) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 400);
								error.addParam("description", "Player Not In Room");
								listener.arenaChatRequestDidFail(error);
							} else if (result.equals("-2")) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 404);
								error.addParam("description", "Room Not Found");
								listener.arenaChatRequestDidFail(error);
							} else if (result.equals("-3")) {
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(roomName);
							}					
						} else if (messageType.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER)) {

							int auid = jsonMessageResponse.getInt("auid");
							String result = jsonMessageResponse.getString("result");

							if (result.equals("-1")){
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(auid);
							} else if (result.equals("1")) {
								listener.arenaChatMessageSuccessfullySentToPlayer(auid);
							} else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 404);
								error.addParam("description", "Player Not Found");
								listener.arenaChatRequestDidFail(error);
							}					
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_ROOMS_LIST)) {

							JSONArray jsonArrayRooms = jsonMessageResponse.getJSONArray("rooms");

							ArrayList<BDArenaRoomData> roomsList = new ArrayList<BDArenaRoomData>();					
							for (int i = 0; i<jsonArrayRooms.length(); i++) {

								// Each room object goes through BDParams.decodeFromJSonObject, and
								// its fields are read back as Strings. number_of_players must be a
								// decimal string for Integer.parseInt.
								BDParams roomParams = BDParams.decodeFromJSonObject(jsonArrayRooms.getJSONObject(i));

								BDArenaRoomData room = new BDArenaRoomData();
								room.setName((String)roomParams.get("room_name"));
								room.setNumberOfPlayers(Integer.parseInt(((String)roomParams.get("number_of_players"))));	
								room.setParam((String)roomParams.get("room_param"));

								roomsList.add(room);
							}

							listener.arenaChatRoomsListReceived(roomsList);
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER)) {

							int auid = jsonMessageResponse.getInt("auid");

							JSONArray jsonArrayRooms = jsonMessageResponse.getJSONArray("rooms_list");

							ArrayList<BDArenaRoomData> roomsList = new ArrayList<BDArenaRoomData>();
							for (int i = 0; i<jsonArrayRooms.length(); i++) {
								BDArenaRoomData room = new BDArenaRoomData();
								// Unlike the other branches, these room names are used as they
								// arrive, with no base64 decoding.
								room.setName(jsonArrayRooms.getString(i));
								room.setNumberOfPlayers(-1);
								room.setParam("");

								roomsList.add(room);
							}


							listener.arenaChatRoomsListReceivedForPlayer(roomsList, auid);
						} else if (messageType.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM)) {

							String encodeRoomName = jsonMessageResponse.getString("room_name");
							String encodeMessage = jsonMessageResponse.getString("message");

							JSONObject sender = jsonMessageResponse.getJSONObject("sender");

							String roomName = new String(BDBase64.decode(encodeRoomName));
							String decodedMessage = new String(BDBase64.decode(encodeMessage));

							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(sender);

							listener.arenaChatNewMessageReceivedInRoomFromPlayer(decodedMessage, roomName, senderPlayer);
						} else if (messageType.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER)) {

							String encodeMessage = jsonMessageResponse.getString("message");

							JSONObject sender = jsonMessageResponse.getJSONObject("sender");

							String decodedMessage = new String(BDBase64.decode(encodeMessage));


							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(sender);

							listener.arenaChatNewPrivateMessageReceivedFromPlayer(decodedMessage, senderPlayer);
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int number_of_players = jsonMessageResponse.getInt("number_of_players");

							String roomName = new String(BDBase64.decode(encodeRoomName));

							listener.arenaChatNumberOfPlayersInRoom(number_of_players, roomName);
						} else if (messageType.equals(ARENA_CHAT_METHOD_PROFILE_DID_UPDATE + "_notification")) {
							JSONObject senderPlayerJSON;
							JSONObject senderPlayerSenderPreviousInfoJSON;
							
							try {
								senderPlayerJSON = jsonMessageResponse.getJSONObject("sender");
								senderPlayerSenderPreviousInfoJSON = jsonMessageResponse.getJSONObject("sender_previous_info");
							} catch (JSONException e) {
								continue;
							}


							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(senderPlayerJSON);
							BDArenaPlayerData senderPlayerOldInfo = BDArenaPlayerData.initWith64(senderPlayerSenderPreviousInfoJSON);

							listener.arenaChatNotificationRemotePlayerDidUpdateInfo(senderPlayer, senderPlayerOldInfo);

							BDArenaConnectorCore.getInstance().profileDidChangeForPlayer(senderPlayer);

						} else if (messageType.equals("arena_internal_logged_in_from_different_device")) {
							listener.arenaChatLocalPlayerDidLoginFromDifferentDevice();

						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL)) {
							int numberOfPlayers = jsonMessageResponse.getInt("number_of_players");
							listener.arenaChatNumberOfPlayersGlobal(numberOfPlayers);
						} else if (messageType.equals(ARENA_CHAT_METHOD_PLAYER_JOINED_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");

							JSONObject sender = jsonMessageResponse.getJSONObject("sender");

							String roomName = new String(BDBase64.decode(encodeRoomName));

							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(sender);

							listener.arenaChatPlayerJoinedRoom(senderPlayer, roomName);
						} else if (messageType.equals(ARENA_CHAT_METHOD_PLAYER_LEFT_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");

							JSONObject sender = jsonMessageResponse.getJSONObject("sender");

							String roomName = new String(BDBase64.decode(encodeRoomName));

							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(sender);

							listener.arenaChatPlayerLeftRoom(senderPlayer, roomName);
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER)) {
							int auid  = jsonMessageResponse.getInt("auid");
							int status = jsonMessageResponse.getInt("status");
							listener.arenaChatStatusReceivedForPlayerWithAuid(auid, status);
						} else if (messageType.equals(ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER)) {
							int auid  = jsonMessageResponse.getInt("auid");
							int result = jsonMessageResponse.getInt("result");

							// 0 means success, 1 means the state was already set, and 602 is a
							// player-specific failure. Every other value is a generic 500 request
							// failure.
							if (result == 0) {
								listener.arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							} else if (result == 1) {
								listener.arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							} else if (result == 602) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 602);
								error.addParam("description", "Player not found");
								listener.arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(auid,error);
							} else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}					
						} else if (messageType.equals(ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER)) {
							int auid  = jsonMessageResponse.getInt("auid");
							int result = jsonMessageResponse.getInt("result");

							if (result == 0) {
								listener.arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							} else if (result == 1) {
								listener.arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							} else if (result == 602) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 602);
								error.addParam("description", "Player not found");
								listener.arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(auid,error);
							} else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}					
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST)) {
							int result = jsonMessageResponse.getInt("result");
							// Only -1 is treated as failure. Any other value requires a "players"
							// array.
							if (result == -1) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							} else {
								JSONArray jsonArrayPlayers = jsonMessageResponse.getJSONArray("players");

								ArrayList<BDArenaPlayerData> playersList = new ArrayList<BDArenaPlayerData>();					
								for (int i = 0; i<jsonArrayPlayers.length(); i++) {

									JSONObject inputPlayer = jsonArrayPlayers.getJSONObject(i);

									BDArenaPlayerData player = BDArenaPlayerData.initWith64(inputPlayer);

									playersList.add(player);
								}

								listener.arenaChatIgnoredPlayersListReceived(playersList);		
							}

						} else if (messageType.equals(ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES)) {
							String action = jsonMessageResponse.getString("action");
							JSONObject senderPlayerJSON = jsonMessageResponse.getJSONObject("sender");
							
							BDArenaPlayerData senderPlayer = BDArenaPlayerData.initWith64(senderPlayerJSON);
							
							// The action text is matched without regard to case. Any word other
							// than "start" or "stop" produces no callback.
							if (action.equalsIgnoreCase("start")) {
								listener.arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(senderPlayer);
							} else if (action.equalsIgnoreCase("stop")) {
								listener.arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(senderPlayer);
							}
						} else if (messageType.equals(ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM)) {
							int auid  = jsonMessageResponse.getInt("auid");
							int result = jsonMessageResponse.getInt("result");
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int oldRestrictionMask  = jsonMessageResponse.getInt("old_restriction_mask");
							int newRestrictionMask  = jsonMessageResponse.getInt("new_restriction_mask");
							
							String roomName = new String(BDBase64.decode(encodeRoomName));
							
							// 0 passes both masks to the success callback and 1 passes only the
							// old mask. Negative results map -1 to 605, -2 to 603, -3 to 604 and
							// -4 to 606, with anything else as 500. The failure callback gets the
							// new mask that was requested.
							if (result == 0) {
								listener.arenaChatRestrictionMaskSuccessfullyUpdated(auid, oldRestrictionMask, newRestrictionMask, roomName);
							} else if (result == 1) {
								listener.arenaChatRestrictionMaskAlreadySet(auid, oldRestrictionMask, roomName);
							} else {
								BDArenaError error;
								if (result == -1) {
									error = new BDArenaError("ArenaErrorDomain", 605);
									error.addParam("description", "Local player is an Administrator but doesn't have the permission to set the requested restriction");
								} else if (result == -2) {
									error = new BDArenaError("ArenaErrorDomain", 603);
									error.addParam("description", "Local player is not in Administrators list");
								} else if (result == -3) {
									error = new BDArenaError("ArenaErrorDomain", 604);
									error.addParam("description", "Administrators cannot restrict Administrators");
								} else if (result == -4) {
									error = new BDArenaError("ArenaErrorDomain", 606);
									error.addParam("description", "Local player is an Administrator but doesn't have the permissions needed to unset all restrictionss");
								} else {
									error = new BDArenaError("ArenaErrorDomain", 500);
									error.addParam("description", "Internal Server Error");
								}
								listener.arenaChatRestrictionMaskDidFailWithError(auid, newRestrictionMask, roomName, error);
							}
						} else if (messageType.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM)) {
							JSONObject JSONObjectSender = jsonMessageResponse.getJSONObject("sender");
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int oldRestrictionMask = jsonMessageResponse.getInt("old_restriction_mask");
							int newRestrictionMask  = jsonMessageResponse.getInt("new_restriction_mask");
							
							BDArenaPlayerData sender = BDArenaPlayerData.initWith64(JSONObjectSender);
							String roomName = new String(BDBase64.decode(encodeRoomName));
							
							// The new mask is passed before the old one, which is the reverse of
							// the order they were read.
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(newRestrictionMask, oldRestrictionMask, roomName, sender);
						} else if (messageType.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM)) {
							JSONObject JSONObjectAdministrator = jsonMessageResponse.getJSONObject("administrator");
							JSONObject JSONObjectTargetPlayer = jsonMessageResponse.getJSONObject("target_player");
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int oldRestrictionMask  = jsonMessageResponse.getInt("old_restriction_mask");
							int newRestrictionMask  = jsonMessageResponse.getInt("new_restriction_mask");
							
							BDArenaPlayerData administrator = BDArenaPlayerData.initWith64(JSONObjectAdministrator);
							BDArenaPlayerData targetPlayer = BDArenaPlayerData.initWith64(JSONObjectTargetPlayer);
							String roomName = new String(BDBase64.decode(encodeRoomName));
							
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(newRestrictionMask, oldRestrictionMask, targetPlayer, roomName, administrator);
	
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER)) {
							
							int auid = jsonMessageResponse.getInt("auid");
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int restrictionMask = jsonMessageResponse.getInt("restriction_mask");
							
							String roomName = new String(BDBase64.decode(encodeRoomName));
							
							listener.arenaChatRestrictionMaskReceivedForPlayer(auid, restrictionMask, roomName);
							
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL)) {

							JSONObject jsonRoomsArrays = jsonMessageResponse.getJSONObject("rooms");
							TreeMap<String, ArrayList<BDArenaPlayerData>> roomsMap = new TreeMap<String, ArrayList<BDArenaPlayerData>>();
							
							// The keys are the base64 room names. Each one is also used unchanged
							// to fetch its player array before being decoded for the map.
							Iterator<String> iterator = jsonRoomsArrays.keys();
							
							while (iterator.hasNext()) {
								String encodeRoomName = iterator.next();
								String roomName = new String(BDBase64.decode(encodeRoomName));
								

								JSONArray jsonArrayPlayers = jsonRoomsArrays.getJSONArray(encodeRoomName);
								ArrayList<BDArenaPlayerData> playersList = new ArrayList<BDArenaPlayerData>();
								for (int i = 0; i<jsonArrayPlayers.length(); i++) {
									JSONObject inputPlayer = jsonArrayPlayers.getJSONObject(i);

									BDArenaPlayerData player = BDArenaPlayerData.initWith64(inputPlayer);

									playersList.add(player);
								}
								roomsMap.put(roomName, playersList);
							}
							
							listener.arenaChatRestrictionsReceivedForRoomsGlobal(roomsMap);
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int filter = jsonMessageResponse.getInt("filter");
							// optJSONArray returns null when the key is missing or not an array,
							// and that is the failure case checked below.
							JSONArray jsonHistoryArray = jsonMessageResponse.optJSONArray("history_array");
							
							String roomName = new String(BDBase64.decode(encodeRoomName));
							if (jsonHistoryArray == null) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryFailedToReceive(roomName, error);
							} else {
								ArrayList<BDArenaChatHistoryItemData> roomHistory = new ArrayList<BDArenaChatHistoryItemData>();
								for (int i = 0; i<jsonHistoryArray.length(); i++) {

									JSONObject jsonHistoryItem = jsonHistoryArray.getJSONObject(i);
									BDArenaPlayerData player = BDArenaPlayerData.initWith64(jsonHistoryItem.getJSONObject("player_data"));
									
									// Each history item needs "type", "timestamp_utc" and
									// "player_data". "data" is optional, and optJSONObject passes
									// null when it is missing.
									BDArenaChatHistoryItemData historyItem = new BDArenaChatHistoryItemData(jsonHistoryItem.getInt("type"),
											jsonHistoryItem.getLong("timestamp_utc"), player, jsonHistoryItem.optJSONObject("data"));
									roomHistory.add(historyItem);
								}
								listener.arenaChatHistorySuccessfullyReceived(roomHistory, roomName, filter);
							}
						} else if (messageType.equals(ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM)) {
							String encodeRoomName = jsonMessageResponse.getString("room_name");
							int result  = jsonMessageResponse.getInt("result");
							
							String roomName = new String(BDBase64.decode(encodeRoomName));
							
							if (result == 0) {
								listener.arenaChatHistorySuccessfullyCleared(roomName);
							} else if (result == -1) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 605);
								error.addParam("description", "Local player is an Administrator but doesn't have the permission to perform the requested operation");
								listener.arenaChatHistoryFailedToClear(roomName, error);
							} else if (result == -2) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 603);
								error.addParam("description", "Local player is not in Administrators list");
								listener.arenaChatHistoryFailedToClear(roomName, error);
								
							} else if (result == -4) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 606);
								error .addParam("description", "Local player is an Administrator but doesn't have the permissions needed to unset all restrictions");
								listener.arenaChatHistoryFailedToClear(roomName, error);
							} else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
						} else if (messageType.equals(ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER)) {
							int targetAuid  = jsonMessageResponse.getInt("target_auid");
							int filter = jsonMessageResponse.getInt("filter");
							int result = jsonMessageResponse.getInt("result");
							JSONArray jsonHistoryArray = jsonMessageResponse.optJSONArray("history_array");
							
							// The array is checked before the result, so both a missing array and
							// a non-zero result produce the same 500 failure for that player.
							if (jsonHistoryArray == null) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToReceive(targetAuid, error);
							} else if (result != 0) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToReceive(targetAuid, error);
								
							} else {
								ArrayList<BDArenaChatHistoryItemData> roomHistory = new ArrayList<BDArenaChatHistoryItemData>();
								for (int i = 0; i<jsonHistoryArray.length(); i++) {

									JSONObject jsonHistoryItem = jsonHistoryArray.getJSONObject(i);
									BDArenaPlayerData player = BDArenaPlayerData.initWith64(jsonHistoryItem.getJSONObject("player_data"));
									
									BDArenaChatHistoryItemData historyItem = new BDArenaChatHistoryItemData(jsonHistoryItem.getInt("type"),
											jsonHistoryItem.getLong("timestamp_utc"), player, jsonHistoryItem.optJSONObject("data"));
									roomHistory.add(historyItem);
								}
								listener.arenaChatHistoryPrivateSuccessfullyReceived(roomHistory, targetAuid, filter);
							}
						} else if (messageType.equals(ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER)) {
							int targetAuid = jsonMessageResponse.getInt("target_auid");
							int result = jsonMessageResponse.getInt("result");
							
							// Only -5 reaches the player-specific clear-failure callback. Any
							// other non-zero result goes to the generic request failure.
							if (result == 0) {
								listener.arenaChatHistoryPrivateSuccessfullyCleared(targetAuid);
							}else if (result == -5) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToClear(targetAuid, error);
							} else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}								
						} else if(messageType.equals(ARENA_CHAT_METHOD_PROFILE_DID_UPDATE + "_local_player_info")) {
							// Only the administrator flag comes from the frame; the player data is
							// the core's current local player, passed as 1 or 0.
							boolean isAdministrator = jsonMessageResponse.getBoolean("is_administrator");
							BDArenaPlayerData data = BDArenaConnectorCore.getInstance().getLocalPlayerData();
							
							listener.arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(data, isAdministrator ? 1 : 0);
						}
					} catch (IOException e) {
						// Frame types that match no branch, such as ping replies, reach neither
						// catch and are dropped silently.
						BDLogger.d(TAG,"Message Processor: error to decode message -> " + message, BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					} catch (JSONException e) {
						BDLogger.d(TAG,"Message Processor: error to decode message -> " + message, BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					}
				}

				try {
					// This sleep also runs right after a frame has been handled, which sets the
					// throughput limit noted above.
					Thread.sleep(250);
				} catch (InterruptedException e) {

				}
			}

			BDLogger.d(TAG,"Message Processor stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}

	/**
	 * Wakes every 1000 ms and sends a ping once more than 10000 ms have passed since lastPingTime.
	 * While disconnected it keeps looping without sending until it is cancelled.
	 */
	private class PingSenderThread extends Thread {
		private volatile boolean stop = false;

		/**
		 * Called by the Receiver's shutdown paths. The flag is volatile, so the loop sees it on
		 * its next check.
		 */
		public void cancel() {
			stop = true;
		}

		@Override
		public void run() {
			setName("PingSenderThread");
			BDLogger.d(TAG,"PingSenderThread started", BDArenaSettings.isEnabledArenaChatConsoleLog());


			while (!stop) {
				if (isConnected()) {
					long nowTime = System.currentTimeMillis();
					// lastPingTime is updated before the send, so a failed ping is not retried on
					// the next one-second pass.
					if (nowTime-lastPingTime>(pingTimeInterval*1000)) {
						lastPingTime = nowTime;
						BDParams params = new BDParams();
						params.put("method" , ARENA_CHAT_METHOD_PING_COMMAND);

						// send ping request to server
						if (sender(params.getAsString()) == -1) {
							// socket error
							// close socket
							disconnect();
							
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "SOCKET error");
							// A thread that has already been cancelled does not report this
							// failure.
							if (!stop) {
								listener.arenaChatConnectionFailedWithError(error);
							}
						}
					}					
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}

			BDLogger.d(TAG,"PingSenderThread stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
	}

	/**
	 * Returns the configured host. The handshake works on a copy, so the value read here is never
	 * changed by it.
	 */
	protected String getHost() {
		return host;
	}

	/**
	 * Must be non-empty and non-null before connect(). An empty string makes connect() fail with
	 * 504.
	 */
	protected void setHost(String host) {
		this.host = host;
	}

	/**
	 * Still returns the configured port after a server-ordered redirect, because connectStart
	 * changes only its local copy.
	 */
	protected int getPort() {
		return port;
	}

	/**
	 * Any negative value makes connect() fail with 504. Zero passes the check.
	 */
	protected void setPort(int port) {
		this.port = port;
	}
}
