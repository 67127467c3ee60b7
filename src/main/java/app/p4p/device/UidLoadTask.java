/*
 * Loads the stored user id. It reads the Base64 text under "uidModel", decrypts it with a key
 * normalized from the app config secret, and sets a new UserId on the owning registry.
 */
package app.p4p.device;

import android.util.Base64;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class UidLoadTask implements Runnable {
    final DeviceRegistry task;

    UidLoadTask(DeviceRegistry owner) {
        this.task = owner;
    }
    //Load Userid
    @Override
    public void run() {
        try {

            String udid = App.getInstance().getPrefs().getString("uidModel", null);
            // Nothing stored leaves the owner's UserId unchanged.
            if (udid==null) return;
            byte[] secretBytes = App.getInstance().getAppConfig().getSecret().getBytes("US-ASCII");


            String returnedUdid = null;

            try {
                byte[] key = CryptoUtil.normalizeKey(secretBytes);
                // Flag 0 is Base64.DEFAULT, matching the encoding UidSaveTask writes.
                byte[] decodedBytes = Base64.decode(udid, 0);

                SecretKeySpec keySpec = new SecretKeySpec(key, CryptoUtil.cipherName);
                Cipher cipher = Cipher.getInstance(CryptoUtil.cipherName);
                cipher.init(Cipher.DECRYPT_MODE, keySpec);

                // If decoding or decryption fails, no UserId is set, as when nothing is stored.
                byte[] decBytes = cipher.doFinal(decodedBytes);
                returnedUdid = new String(decBytes, CryptoUtil.charsetName);
            } catch (Throwable e) {
                return;
            }

            // The plaintext is the JSON text that UidSaveTask encrypts, passed whole to the UserId
            // constructor.
            DeviceRegistry.UserId obj = task.new UserId(returnedUdid);
            task.setUserId(obj);

        } catch (Throwable e) {
        }
    }

}
