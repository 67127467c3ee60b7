/*
 * Persists a UserId by encrypting its JSON form with the same key derivation and cipher as
 * UidLoadTask, then Base64-encoding it and committing it under "uidModel".
 */
package app.p4p.device;

import android.util.Base64;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class UidSaveTask implements Runnable {
    final DeviceRegistry.UserId session;

    UidSaveTask(DeviceRegistry owner, DeviceRegistry.UserId session) {
        this.session = session;
    }

    // Save userid
    @Override
    public void run() {
        try {
            JSONObject pushSettings = session.toJson();

            String str= pushSettings.toString();

            byte[] secretBytes = App.getInstance().getAppConfig().getSecret().getBytes("US-ASCII");

            // If encryption fails, this stays null. Committing a null string removes the key, so
            // UidLoadTask later finds nothing stored.
            String encryptedString = null;

            try {
                byte[] key = CryptoUtil.normalizeKey(secretBytes);

                SecretKeySpec keySpec = new SecretKeySpec(key, CryptoUtil.cipherName);
                Cipher cipher = Cipher.getInstance(CryptoUtil.cipherName);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);

                byte[] encBytes = cipher.doFinal(str.getBytes(CryptoUtil.charsetName));

                encryptedString = Base64.encodeToString(encBytes, 0);
            } catch (Throwable e) {
            }

            // commit writes synchronously before run returns.
            App.getInstance().getPrefs().edit()
                    .putString("uidModel", encryptedString)
                    .commit();

        } catch (Throwable e) {
        }
    }

}
