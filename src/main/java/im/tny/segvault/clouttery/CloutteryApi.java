/*
 * Talks to a remote service over signed JSON POST requests, keeping one process-wide session. Each
 * call to post wraps the caller's JSON in an inner record with time, path, method and the last
 * nonce. That record is Base64-encoded or AES-encrypted, signed with HMAC-SHA256 and sent in an
 * envelope, and parseReply checks the reply's key, signature, path, method and time before
 * unwrapping it. A session starts keyless, so authenticate and startPairing send plain Base64; the
 * private key returned by /auth switches later requests to encryption. Pairing runs startPairing,
 * then completePairing, which saves the account pairing token that authenticate later sends.
 */
package im.tny.segvault.clouttery;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CloutteryApi {
    /**
     * Built eagerly when the class loads, so the constructor reads preferences at that moment;
     * every caller shares this one session.
     */
    private static CloutteryApi instance = new CloutteryApi();
    private final String appKey = "YOUR_APPLICATION_KEY";
    private static int apiVersion = 2;
    private URI endpoint;
    private URI defaultEndpoint;
    private PairingSession session = new PairingSession();
    /**
     * Set by a successful authenticate; cleared by session.clear and by any failed post, which
     * makes ensureAuthenticated log in again.
     */
    private Boolean authenticated = false;
    /**
     * Pairing ID handed out by /pair; completePairing and getDetachedAuthUrl do nothing while it
     * is empty.
     */
    private String pairId = "";
    private Boolean paired;
    /**
     * One permit, so only one request is in flight at a time and each reply's nonce is stored
     * before the next request reads it.
     */
    private Semaphore requestLock = new Semaphore(1);

    /**
     * Keys and nonce for the current session, plus the account text returned by /auth.
     */
    private class PairingSession {
        public String publicKey = "";
        public String privateKey = "";
        public String nonce = "";
        public String managementUrl = "";
        public String accountInfo = "";
        public String userInfo = "";

        /**
         * Also drops the outer authenticated flag, but keeps managementUrl, accountInfo and
         * userInfo from the last login.
         */
        public void clear() {
            authenticated = false;
            publicKey = "";
            privateKey = "";
            nonce = "";
        }
    }

    // HMAC-SHA256 computed by hand over the UTF-8 bytes of data
    private byte[] hmacSha256(String data, byte[] key) {
        // 64 bytes is the SHA-256 block size; a key longer than that is hashed down to 32 bytes
        // first, and a shorter one is zero-filled to a full block.
        final int BLOCK_SIZE = 64;
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch(NoSuchAlgorithmException e) {
            throw new AssertionError(getClass().getName() + ".hmacSHA256(): SHA-256 algorithm not found!");
        }
        if(key.length > BLOCK_SIZE) {
            sha256.update(key);
            key = sha256.digest();
            sha256.reset();
        }

        final byte[] paddedKey = new byte[BLOCK_SIZE];
        for(int i = 0; i < key.length; ++i) {
            paddedKey[i] = key[i];
        }
        for(int i = key.length; i < paddedKey.length; ++i) {
            paddedKey[i] = 0;
        }

        // XOR with 0x36 gives the inner-pad key, which is hashed together with the data to get the
        // inner digest.
        for(int i = 0; i < BLOCK_SIZE; ++i) {
            paddedKey[i] ^= 0x36;
        }
        sha256.update(paddedKey);
        try {
            sha256.update(data.getBytes("UTF-8"));
        } catch(UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 encoding not supported!");
        }
        final byte[] digest = sha256.digest();
        sha256.reset();

        // switch the key from the inner pad to the outer pad
        for(int i = 0; i < BLOCK_SIZE; ++i) {
            // 0x5c ^ 0x36 is 0x6a, so XORing a byte already holding k ^ 0x36 with it leaves k ^
            // 0x5c without rebuilding from the raw key.
            paddedKey[i] ^= (0x5c ^ 0x36);
        }
        // The outer hash over the outer-pad key and the 32-byte inner digest gives the final
        // 32-byte MAC.
        sha256.update(paddedKey);
        sha256.update(digest);
        return sha256.digest();
    }

    /**
     * The result is a fresh random 16-byte IV followed by the CBC ciphertext, the layout
     * decryptAes reads back; any failure is printed and null is returned.
     */
    private static byte[] encryptAes(byte[] deviceKey, byte[] data) {
        byte[] encrypted = null;

        try {
            SecureRandom random = new SecureRandom();
            byte iv[] = new byte [16];
            random.nextBytes(iv);
            IvParameterSpec IV = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(deviceKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
            byte[] encryptedTmp = cipher.doFinal(data);
            encrypted = new byte [iv.length + encryptedTmp.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(encryptedTmp, 0, encrypted, iv.length, encryptedTmp.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Returns two Base64 strings: index 0 holds the inner record, plain or encrypted, and index 1
     * holds the HMAC of that Base64 text. The timestamp is in whole seconds, the unit parseReply
     * compares on the reply.
     */
    private String[] signPayload(String method, String path, String payload) throws IOException {
        StringWriter stringWriter = new StringWriter();
        BufferedWriter bw = new BufferedWriter(stringWriter);
        JsonWriter writer = new JsonWriter(bw);
        writer.beginObject();
        Date d = new Date();
        writer.name("timestamp").value(d.getTime() / 1000);
        writer.name("path").value(path);
        writer.name("method").value(method);
        writer.name("nonce").value(session.nonce);
        writer.name("error").value(false);
        writer.name("message").value(Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP));
        writer.endObject();
        writer.close();

        String[] encoded = new String[2];
        // One decoded key serves both jobs: its first 32 bytes are the AES key, and the whole blob
        // is the HMAC key. When a private key is held it must decode to at least 32 bytes, or the
        // copy below throws and post returns empty.
        byte[] keyBlob = Base64.decode(session.privateKey, Base64.NO_WRAP);
        if(session.privateKey.isEmpty()) {
            encoded[0] = Base64.encodeToString(stringWriter.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } else {
            byte[] k = new byte[32];
            System.arraycopy(keyBlob, 0, k, 0, k.length);
            encoded[0] = Base64.encodeToString(encryptAes(k, stringWriter.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        }
        try {
            // Both branches compute HMAC-SHA256 over the Base64 text of index 0; the keyless path
            // uses the local implementation and the keyed path uses the platform Mac.
            if(session.privateKey.isEmpty()) {
                encoded[1] = Base64.encodeToString(hmacSha256(encoded[0], keyBlob), Base64.NO_WRAP);
            } else {
                Mac skey = Mac.getInstance("HmacSHA256");
                skey.init(new SecretKeySpec(keyBlob, "HmacSHA256"));
                encoded[1] = Base64.encodeToString(skey.doFinal(encoded[0].getBytes()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }

        return encoded;
    }

    /**
     * An IOException while signing yields an empty string, which post still sends as the request
     * body.
     */
    private String buildEnvelope(String method, String path, String payload) {
        StringWriter stringWriter = new StringWriter();
        BufferedWriter bw = new BufferedWriter(stringWriter);
        JsonWriter writer = new JsonWriter(bw);
        String envelope = "";

        try {
            String[] s = signPayload(method, path, payload);
            writer.beginObject();
            writer.name("publicKey").value(session.publicKey);
            writer.name("hash").value(s[1]);
            writer.name("hashedContents").value(s[0]);
            writer.endObject();
            writer.close();
            envelope = stringWriter.toString();
        } catch (IOException e) {}

        return envelope;
    }

    /**
     * Expects the first 16 bytes of data to be the IV written by encryptAes; input shorter than
     * that, or a failed decryption, ends in null.
     */
    private static byte[] decryptAes(byte[] deviceKeyBytes, byte[] data) {
        byte[] encrypted = null;

        try {
            byte[] serverIv = new byte [16];
            System.arraycopy(data, 0, serverIv, 0, serverIv.length);
            encrypted = new byte [data.length - 16];
            System.arraycopy(data, 16, encrypted, 0, encrypted.length);

            IvParameterSpec IV = new IvParameterSpec(serverIv);
            SecretKeySpec skeySpec = new SecretKeySpec(deviceKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
            encrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * Throws IOException on any mismatch; callers only see it through post, which turns it into an
     * empty result.
     */
    private String parseReply(String method, String path, String data) throws IOException, JSONException {
        JSONObject rv = new JSONObject(data);
        String pubKey = rv.getString("publicKey");
        String hashedMessage = rv.getString("hashedContents");
        String hash = rv.getString("hash");
        // The first reply of a session, after clear has emptied publicKey, sets the server's key;
        // every later reply must carry the same one.
        if(session.publicKey.isEmpty()) {
            session.publicKey = pubKey;
        } else {
            if(!session.publicKey.equals(pubKey)) {
                throw new IOException("Public key mismatch on API reply");
            }
        }

        // Signatures are checked only once /auth has supplied a private key, so keyless replies,
        // including the /auth reply itself, are taken unsigned. If the MAC cannot be computed,
        // empty is returned rather than an exception.
        if(!session.privateKey.isEmpty()) {
            String calculatedHash;
            try {
                Mac skey = Mac.getInstance("HmacSHA256");
                skey.init(new SecretKeySpec(Base64.decode(session.privateKey, Base64.NO_WRAP), "HmacSHA256"));
                calculatedHash = Base64.encodeToString(skey.doFinal(hashedMessage.getBytes()), Base64.NO_WRAP);
            } catch (Exception e) {
                return "";
            }
            if (!calculatedHash.equals(hash)) {
                throw new IOException("Hash mismatch on API reply");
            }
        }

        String payloadData;
        if(session.privateKey.isEmpty()) {
            payloadData = new String(Base64.decode(hashedMessage, Base64.NO_WRAP));
        } else {
            byte[] keyBlob = Base64.decode(session.privateKey, Base64.NO_WRAP);
            byte[] k = new byte[32];
            System.arraycopy(keyBlob, 0, k, 0, k.length);
            payloadData = new String(decryptAes(k, Base64.decode(hashedMessage, Base64.NO_WRAP)));
        }

        JSONObject payload = new JSONObject(payloadData);
        if(!path.equals(payload.getString("path"))) {
            throw new IOException("Path mismatch on API reply " + path + " " + payload.getString("path"));
        }
        if(!method.equals(payload.getString("method"))) {
            throw new IOException("Method mismatch on API reply");
        }
        long now = new Date().getTime() / 1000;
        // Allows 600 seconds of skew either way: with now at 1000, a reply stamped 1500 passes and
        // one stamped 1700, 700 off, is rejected.
        if(Math.abs(payload.getLong("timestamp") - now) > 10 * 60) {
            throw new IOException("Timestamp mismatch on API reply");
        }
        // The reply's nonce replaces the session nonce and goes out with the next request built by
        // signPayload.
        if(!pubKey.isEmpty()) {
            session.nonce = payload.getString("nonce");
        }

        // The message field holds Base64 of the server's JSON payload, which is returned decoded
        // for the caller to parse.
        return new String(Base64.decode(payload.getString("message"), Base64.NO_WRAP));
    }

    public static CloutteryApi getInstance() {
        return instance;
    }

    /**
     * Paired means a non-empty account pairing token is stored in the default shared preferences.
     */
    private CloutteryApi() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        paired = !prefs.getString("AccountPairing", "").isEmpty();
    }

    /**
     * Starts from an empty session at the default endpoint, so this /auth request goes out
     * unencrypted with an empty nonce.
     */
    private void authenticate() throws IOException, JSONException {
        session.clear();
        endpoint = defaultEndpoint;

        StringWriter stringWriter = new StringWriter();
        BufferedWriter bw = new BufferedWriter(stringWriter);
        JsonWriter writer = new JsonWriter(bw);
        writer.beginObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        writer.name("applicationKey").value(appKey);
        writer.name("accountPairing").value(prefs.getString("AccountPairing", ""));
        writer.name("version").value(apiVersion);
        writer.endObject();
        writer.close();

        String rv = post("/auth", stringWriter.toString());
        // The server answers an unusable pairing with this JSON string; authenticated stays false
        // and the device is marked unpaired.
        if(rv.equals("\"err:session:pairing\"")) {
            paired = false;
        } else if(!rv.isEmpty()) {
            JSONObject json = new JSONObject(rv);
            session.privateKey = json.getString("privateKey");
            // An endpoint given by the server replaces the default for later calls; one that fails
            // to parse is ignored and the default stays.
            if(json.has("endpoint") && !json.getString("endpoint").isEmpty()) {
                try {
                    endpoint = new URI(json.getString("endpoint"));
                } catch (Exception e) { }
            }
            session.managementUrl = json.getString("managementURL");
            session.accountInfo = json.getString("accountInfo");
            session.userInfo = json.getString("userInfo");
            authenticated = true;
        }
    }

    public String getManagementUrl() {
        return session.managementUrl;
    }

    /**
     * Needs a pairId from startPairing; returns empty without one or on any failure.
     */
    public String getDetachedAuthUrl(String providerID) {
        String rv = "";
        if(pairId.isEmpty()) {
            return rv;
        }

        try {
            StringWriter stringWriter = new StringWriter();
            BufferedWriter bw = new BufferedWriter(stringWriter);
            JsonWriter writer = new JsonWriter(bw);
            writer.beginObject();
            writer.name("pairID").value(pairId);
            writer.name("providerID").value(providerID);
            writer.endObject();
            writer.close();

            String data = post("/pairdetachedauth", stringWriter.toString());
            if(!data.isEmpty()) {
                JSONObject rvJson = new JSONObject(data);
                rv = rvJson.getString("authURL");
            }
        } catch (IOException | JSONException e1) {}

        return rv;
    }

    /**
     * Returns the unwrapped reply message, or an empty string on interruption or on any network,
     * signature or parse failure. setEndpoint must have been called before the first request.
     */
    public String post(String url, String jsonPost) {
        try {
            requestLock.acquire();
        } catch (InterruptedException e) {
            return "";
        }
        String rv = "";
        // Under URI resolution, a url that starts with a slash replaces the endpoint's whole path.
        URI staticUrl = endpoint.resolve(url);
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) staticUrl.toURL().openConnection();
            conn.setRequestMethod("POST");
            // Constrained networks get 10 seconds to connect instead of 5.
            if (NetworkUtils.isConstrained(Program.getAppContext())) {
                conn.setConnectTimeout(10000);
            } else {
                conn.setConnectTimeout(5000);
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The url passed here as the path is the same string parseReply later checks against
            // the reply's path.
            byte[] p = buildEnvelope("POST", url, jsonPost).getBytes("UTF-8");
            conn.setChunkedStreamingMode(p.length);
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(p);
            out.close();

            InputStream in = null;
            int rc;
            try {
                rc = conn.getResponseCode();
            } catch (IOException e) {
                rc = conn.getResponseCode();
            }
            // Non-200 replies are read from the error stream and still go through parseReply.
            if (rc == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            BufferedReader ri = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer response = new StringBuffer();
            while((line = ri.readLine()) != null) {
                response.append(line);
                // Lines are rejoined with carriage returns, which JSON parsing skips as whitespace
                // between tokens.
                response.append('\r');
            }
            ri.close();

            rv = parseReply("POST", url, response.toString());
        } catch (Exception e) {
            // Any failure drops authentication, so the next ensureAuthenticated logs in again.
            authenticated = false;
            rv = "";
        } finally {
            // Released in finally, so a failed request never leaves the lock held.
            requestLock.release();
            if(conn != null) {
                conn.disconnect();
            }
        }

        return rv;
    }

    /**
     * Sets both the current and the default endpoint; authenticate and startPairing reset to the
     * default before they send.
     */
    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
        this.defaultEndpoint = endpoint;
    }

    /**
     * Returns true only when the server accepted the code and the pairing token and device ID were
     * saved.
     */
    public boolean completePairing(String deviceCode, DeviceItem selfInfo) {
        boolean rv = false;
        if(pairId.isEmpty()) {
            return rv;
        }

        try {
            StringWriter stringWriter = new StringWriter();
            BufferedWriter bw = new BufferedWriter(stringWriter);
            JsonWriter writer = new JsonWriter(bw);
            writer.beginObject();
            writer.name("pairID").value(pairId);
            writer.name("code").value(deviceCode);
            writer.name("device");
            writer.beginObject();
            // With no selfInfo, the device object is sent empty.
            if(selfInfo != null) {
                writer.name("id").value("");
                writer.name("type").value(selfInfo.type);
                writer.name("name").value(selfInfo.name);
                writer.name("charge").value(selfInfo.charge);
                writer.name("charging").value(selfInfo.charging);
                writer.name("criticalBelow").value(selfInfo.criticalBelow);
                writer.name("chargedOver").value(selfInfo.chargedOver);
                writer.name("notifsEnabled").value(selfInfo.notifsEnabled);
            }
            writer.endObject();
            writer.endObject();
            writer.close();

            String data = post("/completepair", stringWriter.toString());
            if(!data.isEmpty()) {
                JSONObject json = new JSONObject(data);
                String accountPairing = json.getString("accountPairing");
                String deviceId = json.getString("deviceID");

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit();
                edit.putString("AccountPairing", accountPairing);
                edit.putString("SelfDeviceID", deviceId);
                edit.apply();
                // Clearing pairId means a second call does nothing until startPairing runs again.
                pairId = "";
                paired = true;
                rv = true;
            }
        } catch (IOException | JSONException e1) {}

        return rv;
    }

    public boolean unpair(boolean ignoreServerReply) {
        boolean rv = false;
        // With ignoreServerReply true the request is skipped entirely and local pairing is removed
        // at once; otherwise only an "ok" reply removes it.
        if(ignoreServerReply || post("/unpair", "").equals("\"ok\"")) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit();
            edit.remove("SelfDeviceID");
            edit.remove("AccountPairing");
            edit.apply();
            paired = false;
            resetSession();
            rv = true;
        }

        return rv;
    }

    public String getAccountInfo() {
        return session.accountInfo;
    }

    public String getUserInfo() {
        return session.userInfo;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * Returns the authURL for the user to open, or throws IOException when the reply is empty. Any
     * saved pairing is removed as soon as /pair answers.
     */
    public String startPairing() throws IOException, JSONException {
        String rv = "";

        session.clear();
        endpoint = defaultEndpoint;

        StringWriter stringWriter = new StringWriter();
        BufferedWriter bw = new BufferedWriter(stringWriter);
        JsonWriter writer = new JsonWriter(bw);
        writer.beginObject();
        writer.name("applicationKey").value(appKey);
        writer.name("version").value(apiVersion);
        writer.endObject();
        writer.close();

        String data = post("/pair", stringWriter.toString());
        if (!data.isEmpty()) {
            JSONObject json = new JSONObject(data);
            pairId = json.getString("pairID");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit();
            edit.remove("AccountPairing");
            edit.remove("SelfDeviceID");
            edit.apply();

            rv = json.getString("authURL");
        } else {
            throw new IOException("API reply empty");
        }

        return rv;
    }

    /**
     * Offline, returns false and marks the session for a new login; online, logs in if needed and
     * reports whether that worked.
     */
    public boolean isReady() {
        boolean rv = false;
        if (!NetworkUtils.isOnline(Program.getAppContext())) {
            authenticated = false;
        }

        else {
            ensureAuthenticated();
            rv = authenticated;
        }

        return rv;
    }

    /**
     * Exceptions from authenticate are swallowed; callers learn the outcome from the authenticated
     * flag through isReady.
     */
    public void ensureAuthenticated() {
        if (!authenticated) {
            session.clear();
            try {
                authenticate();
            } catch (Exception e) {}
        }
    }

    /**
     * Forgets keys and nonce, so the next isReady or ensureAuthenticated call logs in from
     * scratch.
     */
    public void resetSession() {
        session.clear();
    }
}
