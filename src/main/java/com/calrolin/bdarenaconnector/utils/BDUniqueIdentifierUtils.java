/*
 * Stores and reconciles a device identifier for the Arena connector using the advertising ID, an
 * encrypted file on external storage and two web calls. GetAdvertisingID reads the advertising ID
 * off the UI thread and, in onPostExecute, either hands it to the caller, saves it, or records it
 * in advID and notifies the core that a replacement exists. AdvIDSaver later sends the old/new
 * pair to the replacer service and rewrites the file on acceptance, and UDIDGenerator asks the
 * service for a fresh ID when no advertising ID is available. File contents are DES-encrypted,
 * prefixed and Base64-encoded by encryptUDID and reversed by decryptUDID.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class BDUniqueIdentifierUtils {
	private static BDUniqueIdentifierUtils instance = null;
	/**
	 * Key material for both encryptUDID and decryptUDID; DESKeySpec uses its first 8 UTF-8 bytes,
	 * so both directions must keep reading this same constant.
	 */
	private static final String EXTERNAL_FILE_KEY = "DES_KEY_PLACEHOLDER";
	/**
	 * Prepended before encryption and required after decryption; text that decrypts without it
	 * makes decryptUDID return null, so the file counts as holding no UDID.
	 */
	private static final String EXTERNAL_FILE_PREFIX = "arenadaemon|";
	/**
	 * Appended to the external storage root; the last segment becomes the file itself, while the
	 * segment before it is a directory.
	 */
	private static final String EXTERNAL_STORAGE_PATH = "/BDArenaConnector/.arena_udid";
	/**
	 * Set only by GetAdvertisingID when the advertising ID differs from the stored UDID; until
	 * then AdvIDSaver has nothing to send.
	 */
	private String advID = null;

	/**
	 * Protezione costruttore
	 */
	private BDUniqueIdentifierUtils() {
	}

	/**
	 * Ritorna un'istanza di BDUniqueIdentifierUtil
	 * 
	 * @return BDUniqueIdentifierUtil
	 */
	public static BDUniqueIdentifierUtils getInstance() {
		// Created lazily on first call and reused afterwards, so advID is shared by every caller.
		if (instance == null)
			instance = new BDUniqueIdentifierUtils();

		return instance;
	}

	/**
	 * On API levels above 22 this returns null without touching storage. Otherwise it starts a
	 * callback-less advertising-ID check and returns the stored UDID at once, so the result
	 * reflects the file as it was before that check completes.
	 */
	public String getSavedUDID(Context context) {
		String udid = null;
		if (Build.VERSION.SDK_INT > 22) {
			return udid;
		}
		if (context != null) {
			new GetAdvertisingID(context).execute();
		}
		udid = getInternalUDID();
		return udid;
	}

	/**
	 * Recupera l'advertising ID; se non disponibile genera un UDID tramite il
	 * servizio web.
	 * 
	 * @param context
	 * @param callback
	 */
	public void getBDUniqueIdentifier(Context context, UDIDGeneratorCallback callback) {
		// The callback receives the advertising ID, the stored UDID or a server-generated one, or
		// onError if generation fails.
		new GetAdvertisingID(callback, context).execute();
	}

	/**
	 * Has an effect only after a GetAdvertisingID run has set advID.
	 */
	public void saveNewUDID() {
		new AdvIDSaver().execute();
	}

	/*
	 * Comunica al servizio web la sostituzione del vecchio UDID con l'ADV ID e,
	 * se accettata, salva il nuovo UDID sul device.
	 */
	private class AdvIDSaver extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// This reads the outer field; the local advID inside GetAdvertisingID.doInBackground
			// does not shadow it here.
			if (advID != null) {
				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("https://ws.udid-service.example/ws/android_udid_replacer.php");
					httppost.setHeader("Content-type", "application/json");
					String oldUDID = getInternalUDID();
					String newUDID = advID;
					// The BDHashing value over the old and new IDs travels with them in the JSON
					// body.
					String hash = BDHashing.hashForUDID(oldUDID, newUDID);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("old_udid", oldUDID);
					jsonObj.put("new_udid", newUDID);
					jsonObj.put("hash", hash);
					jsonObj.put("dev", true);
					String postBody = jsonObj.toString();
					StringEntity stringEnt = new StringEntity(postBody);
					httppost.setEntity(stringEnt);
					HttpResponse response = httpclient.execute(httppost);
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();
					// Only HTTP 200 rewrites the file; any other status or any exception leaves
					// the old UDID in place, and the null callback keeps write failures silent.
					if (statusCode == HttpStatus.SC_OK) {
						saveUDIDOnDevice(null, newUDID);
					}
				} catch (Exception e) {
				}
			}

			return null;
		}
	}

	/*
	 * Recupera l'ADV ID. Su Android superiore alla 22 lo ritorna direttamente;
	 * altrimenti lo confronta con l'UDID interno e, se diverso, lo segnala al
	 * core. Se l'ADV ID non è disponibile viene generato un UDID dal servizio web.
	 */

	private class GetAdvertisingID extends AsyncTask<Void, Void, String> {
		private Context context;
		private UDIDGeneratorCallback callback;

		/**
		 * Used by getSavedUDID; with no callback, onPostExecute only updates storage or advID and
		 * never starts UDIDGenerator.
		 */
		public GetAdvertisingID(Context context) {
			this.context = context;
		}

		public GetAdvertisingID(UDIDGeneratorCallback callback, Context context) {
			this.callback = callback;
			this.context = context;
		}

		/**
		 * Every failure to get the info is swallowed and yields null, which sends onPostExecute to
		 * the generation branch.
		 */
		protected String doInBackground(Void... params) {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (IOException | GooglePlayServicesNotAvailableException
					| GooglePlayServicesRepairableException e) {
			} catch (Exception ex) {
			}
			String advID = null;
			try {
				advID = adInfo == null ? null : adInfo.getId();
			} catch (NullPointerException npe) {
			}
			return advID;
		}

		/**
		 * Runs on the UI thread after doInBackground.
		 */
		protected void onPostExecute(String advertisingId) {
			if (advertisingId != null) {
				// On newer API levels the advertising ID goes straight to the callback and is
				// never written to the file.
				if (Build.VERSION.SDK_INT > 22) {
					if (callback != null)
						callback.onUDIDReceived(advertisingId);
				} else {
					// Example: no stored file saves the ad ID and reports it; stored "abc" with ad
					// ID "ABC" matches case-insensitively and reports "abc"; stored "abc" with ad
					// ID "xyz" records "xyz" in advID, notifies the core and still reports "abc".
					String udid = getInternalUDID();
					if (udid == null) {
						saveUDIDOnDevice(callback, advertisingId);
						if (callback != null)
							callback.onUDIDReceived(advertisingId);
					} else if (!udid.equalsIgnoreCase(advertisingId)) {
						advID = advertisingId;
						BDArenaConnectorCore.getInstance().newUDIDAvailable();
					}
					// a stored ID stays the device's until its replacement is accepted
					if (udid != null && callback != null)
						callback.onUDIDReceived(udid);
				}
			} else {
				// Without a callback (the getSavedUDID path), a missing advertising ID leads to
				// nothing further.
				if (callback != null) {
					new UDIDGenerator(callback).execute();
				}
			}
		}
	}

	/**
	 * Genera un UDID da associare al device contattando il servizio web e lo
	 * salva sul device.
	 * 
	 */
	private class UDIDGenerator extends AsyncTask<Object, Void, Void> {

		private UDIDGeneratorCallback callback;

		protected UDIDGenerator(UDIDGeneratorCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The callback is invoked here in doInBackground, so it runs on the worker thread
			// rather than the UI thread.
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// The POST has no body; the reply is expected as JSON with "result" and "udid"
				// fields.
				HttpPost httppost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + "generate_udid.php");
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entityres = response.getEntity();
				InputStream instream = entityres.getContent();
				String result = stream2String(instream);
				JSONObject obj = new JSONObject(result);
				// A result other than "success" (compared ignoring case) reports onError; a
				// missing field throws a JSONException that the catch also turns into onError.
				if (obj.getString("result").equalsIgnoreCase("success")) {
					String udid = obj.getString("udid");
					saveUDIDOnDevice(callback, udid);
					callback.onUDIDReceived(udid);
				} else {
					callback.onError();
				}
			} catch (Exception e) {
				callback.onError();
			}
			return null;
		}

		/**
		 * Lines are rejoined with newlines; a read or close error reports onError but the partial
		 * text is still returned and parsed by the caller.
		 */
		private String stream2String(InputStream instream) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				callback.onError();
			} finally {
				try {
					instream.close();
				} catch (IOException e) {
					callback.onError();
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Writing needs MEDIA_MOUNTED, whereas isExternalStorageReadable also accepts the read-only
	 * state.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private void saveUDIDOnDevice(UDIDGeneratorCallback callback, String udid) {
		if (!isExternalStorageWritable() && callback != null) {
			callback.onError();
		}
		File externalDir = new File(Environment.getExternalStorageDirectory() + EXTERNAL_STORAGE_PATH);
		try {
			// mkdirs creates the whole path, including the parent directory; delete then removes
			// the leaf (a new empty directory or the old file), and createNewFile recreates the
			// leaf as a regular file, so an earlier UDID is replaced.
			externalDir.mkdirs();
			if (externalDir.exists()) {
				externalDir.delete();
			}
			externalDir.createNewFile();
			if (externalDir.exists()) {
				FileOutputStream fOut = new FileOutputStream(externalDir);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				// The file ends up holding one Base64 line of the encrypted, prefixed UDID.
				osw.write(encryptUDID(udid));
				osw.flush();
				osw.close();
			}
		} catch (Exception ex) {
			if (callback != null) {
				callback.onError();
			}
		}
	}

	/**
	 * Returns null when storage is unreadable, the file is missing, or reading or decryption
	 * throws.
	 */
	private String getInternalUDID() {
		String udid = null;
		if (!isExternalStorageReadable()) {
			return udid;
		}
		File externalDir = new File(Environment.getExternalStorageDirectory() + EXTERNAL_STORAGE_PATH);
		if (externalDir.exists()) {
			try {
				FileInputStream is = new FileInputStream(externalDir);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader bufferedReader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, so Base64 that wraps over several lines
					// is rebuilt intact.
					sb.append(line);
				}
				bufferedReader.close();

				udid = decryptUDID(sb.toString());
			} catch (Exception ex) {
			}
		}
		return udid;
	}

	private String encryptUDID(String udid) throws Exception {
		DESKeySpec desKeySpec;
		udid = EXTERNAL_FILE_PREFIX + udid;
		desKeySpec = new DESKeySpec(EXTERNAL_FILE_KEY.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);
		// transformo la stringa in byte secondo l'encoding UTF-8
		byte[] cleartext = udid.getBytes("UTF8");

		// passo alla cifratura vera e propria.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypedPwdBytes = cipher.doFinal(cleartext);
		return BDBase64.encodeBytes(encrypedPwdBytes);
	}

	private String decryptUDID(String encrypedUDID) throws Exception {
		DESKeySpec desKeySpec;
		desKeySpec = new DESKeySpec(EXTERNAL_FILE_KEY.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);
		byte[] encrypedPwdBytes = BDBase64.decode(encrypedUDID);
		// cipher is not thread safe
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
		String udid = new String(plainTextPwdBytes);
		// The prefix check is what tells an ID written by encryptUDID apart from other data that
		// happens to decrypt.
		if (udid.startsWith(EXTERNAL_FILE_PREFIX)) {
			return udid.substring(EXTERNAL_FILE_PREFIX.length());
		}
		return null;
	}

	public interface UDIDGeneratorCallback {
		void onUDIDReceived(String udid);

		void onError();
	}

	public interface AdvertisingIDCallback {
		void onAdvIDReceived();

		void onError();

	}

}
