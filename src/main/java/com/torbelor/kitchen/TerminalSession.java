/*
 * Keeps a three-string session encrypted with AES-GCM under an Android Keystore key, stored as one
 * Base64 preference holding the IV followed by the ciphertext. save creates the key on first use,
 * while load only reuses it and wipes the stored value when it cannot be read back, so a lost key
 * or corrupt blob ends as no session. The storage methods synchronize on the class and never
 * interleave. It also offers a default-network watcher and a guarded entry into lock task mode.
 */
package com.torbelor.kitchen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

final class TerminalSession {
    private static final String ALIAS = "torbelor-kitchen-session";
    /**
     * load takes the first 12 bytes of the blob as the GCM nonce, so save refuses any other IV
     * length.
     */
    private static final int IV_BYTES = 12;

    /**
     * Returns the existing key, or generates one only when create is true; with create false a
     * missing alias yields null, which load treats as an invalid session.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static synchronized void save(Context context, String cookie,
            String csrf, String name) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one that is read back below.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] encrypted = cipher.doFinal(new JSONArray()
                    .put(cookie)
                    .put(csrf)
                    .put(name)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // Drops the save rather than writing a blob that load would split at the wrong offset.
            if (iv.length != IV_BYTES) return;
            // For example, 40 plaintext bytes give 56 bytes of ciphertext plus 16-byte tag, and
            // the stored blob is 12 + 56 = 68 bytes.
            byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            // Publish the encrypted session only after the complete blob is ready.
            context.getSharedPreferences("torbelor-kitchen-session", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("session", Base64.encodeToString(
                            stored, Base64.NO_WRAP))
                    .commit();
        } catch (Exception error) {
            // preserve the previously stored session if replacement fails
        }
    }

    static synchronized String[] load(Context context) {
        String encoded = context.getSharedPreferences(
                "torbelor-kitchen-session", Activity.MODE_PRIVATE)
                .getString("session", "");
        if (encoded.isEmpty()) return null;
        try {
            SecretKey secretKey = key(false);
            byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
            // The blob must hold more than the IV alone, and a missing key also lands here and
            // ends in clear.
            if (secretKey == null || stored.length <= IV_BYTES) {
                throw new IllegalArgumentException("Invalid session");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new GCMParameterSpec(128, stored, 0, IV_BYTES));
            byte[] clear = cipher.doFinal(stored, IV_BYTES,
                    stored.length - IV_BYTES);
            JSONArray values = new JSONArray(
                    new String(clear, StandardCharsets.UTF_8));
            return new String[]{
                    values.getString(0),
                    values.getString(1),
                    values.getString(2)
            };
        } catch (Exception error) {
            // Any decode, authentication or JSON failure erases the value, so later loads return
            // null at once.
            clear(context);
            return null;
        }
    }

    static synchronized void clear(Context context) {
        context.getSharedPreferences(
                "torbelor-kitchen-session", Activity.MODE_PRIVATE)
                .edit()
                .remove("session")
                .commit();
    }

    /**
     * Returns a stop action the caller must run to unregister; a missing service or refused
     * registration returns a no-op, and reconnected never fires.
     */
    static Runnable watch(Context context, Runnable reconnected) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return () -> {};
        Handler main = new Handler(Looper.getMainLooper());
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive off the main thread, so the action is posted to the
                // main looper.
                main.post(reconnected);
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
            return () -> {
                manager.unregisterNetworkCallback(callback);
                // Also drops a reconnect that was posted but has not run yet.
                main.removeCallbacks(reconnected);
            };
        } catch (SecurityException | IllegalArgumentException error) {
            return () -> {};
        }
    }

    /**
     * Starts Android's lock task mode only when this package is permitted
     * to lock task and no lock task is active yet.
     */
    static void enterManagedKiosk(Activity activity) {
        DevicePolicyManager policy =
                activity.getSystemService(DevicePolicyManager.class);
        ActivityManager activityManager =
                activity.getSystemService(ActivityManager.class);
        // Returns quietly if either service is missing, the package is not permitted, or any lock
        // task state is already active.
        if (policy == null || activityManager == null
                || !policy.isLockTaskPermitted(activity.getPackageName())
                || activityManager.getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE) {
            return;
        }
        activity.startLockTask();
    }

    private TerminalSession() {}
}
