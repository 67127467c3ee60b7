/*
 * Keeps a subscription login against an SSO server and decides from it which issues the user may
 * open. getSyncStatus either logs in with the stored credentials or refreshes a saved token, then
 * fetches the product list; parseProducts turns that list into allowedKeys, which isAllowed and
 * getKeys check issues against. The token, the raw product JSON and the login are persisted
 * through writeExtra and readExtra and re-parsed on load. logout runs TokenFetchTask, which posts
 * a logout and then always calls sync.
 */
package com.obnomex.baseapp.abo

import android.net.Uri
import android.os.AsyncTask
import app.magazine.group.Issue
import app.magazine.group.PersistentSyncState
import app.p4p.device.DeviceRegistry
import com.obnomex.baseapp.Consts
import com.obnomex.p4p.core.App
import com.obnomex.util.CryptoUtil
import okhttp3.OkHttpClient
import java.io.DataInput
import java.io.DataOutput
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray

class AboLoginRequest : PersistentSyncState {
    /**
     * Created lazily by initHttpClient on first use and then reused by every request, including
     * the logout task.
     */
    private var httpClient: OkHttpClient? = null
    private var token: String? = null
    private var productsJson: String? = null
    /**
     * Lower-cased, trimmed product keys from productsJson. parseProducts rebuilds them under a
     * lock on this list.
     */
    private val allowedKeys: ArrayList<String> = ArrayList()
    // 1 = syncing, 2 = done / definitive error, 3 = temporary error
    private var status = 2
    var login: String? = null
        private set
    private var password: String? = null

    constructor() : super(1, false)

    constructor(login: String, password: String) : super(1, true) {
        this.login = login
        this.password = password
    }

    /**
     * Must read fields in the same order writeExtra writes them: token, product JSON, login.
     * Because nulls are saved as empty strings, they come back as empty strings, not null.
     */
    override fun readExtra(input: DataInput): Boolean {
        this.token = input.readUTF()
        this.productsJson = input.readUTF()
        this.login = input.readUTF()

        // Invalid JSON here throws out of readExtra, because parseProducts does not catch it.
        if (!productsJson.isNullOrEmpty()) parseProducts()
        return true
    }

    private fun getSsoUrl(): String {
        return Consts.get.SSO_URL_PROD
    }

    private fun initHttpClient() {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        // The read timeout is longer than the connect and write timeouts, 30 against 10 seconds.
        builder.readTimeout(30, TimeUnit.SECONDS)
        httpClient = builder.build()
    }

    private fun parseProducts() {
        synchronized(allowedKeys) {
            val array = JSONArray(productsJson)
            allowedKeys.clear()
            for (i in 0 until array.length()) {
                // Entries are trimmed, and blank ones are skipped, so a JSON entry of spaces adds
                // no key.
                val product = array.optString(i)?.trim()
                if (product != null && product.isNotEmpty()) {
                    allowedKeys.add(product)
                }
            }
        }
    }

    private fun getAppId(): String {
        return Consts.get.APPLICATION_ID
    }

    private fun getDeviceId(): String {
        // Hashes the registry ID with a fixed suffix, so the server sees a hex digest derived from
        // the device ID rather than the ID itself.
        return CryptoUtil.md5Hex(DeviceRegistry.getDeviceId() + "_abo")
    }

    /**
     * Tries four keys in turn, and the first match wins: a title key, an external ID plus release
     * date, the tags, then each product ID. It returns false when no keys are loaded or the issue
     * is null.
     */
    fun isAllowed(issue: Issue?): Boolean {

        var key: String?

        if (allowedKeys.isNotEmpty() && issue != null) {
            key = issue.title.toLowerCase()
            // A title without a slash ends the check at once with false, so the date, tag and
            // product fallbacks are only reached for titles that contain one.
            if (key.isNotEmpty() && key.contains("/")) {
                // For title "3/2021" and external ID "ABC", chunks is ["3","2021"] and the key
                // becomes "abc_2021_3". The contains check guarantees chunks[1] exists.
                val chunks = key.split("/").toTypedArray()
                key = String.format(
                    "%s_%s_%s",
                    issue.group.getGroupProperties().externalId,
                    chunks[1],
                    chunks[0]
                )
                key = key.toLowerCase()
            } else {
                key = ""
            }

            if (key.isEmpty()) return false

            if (allowedKeys.contains(key)) return true
            else {
                // <externalId><yyyy_MM_dd>
                val repondDate = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(issue.releaseDate)
                // For external ID "ABC" and a release date of 5 March 2021, this gives
                // "abc2021_03_05", with no separator between the ID and the date.
                key = String.format(
                    "%s%s",
                    issue.group.getGroupProperties().externalId,
                    repondDate
                )
                key = key.toLowerCase()
                if (key.isEmpty()) return false
                return if (allowedKeys.contains(key)) {
                    true
                } else {
                    key = issue.tags?.toLowerCase()
                    if (key != null && key.isNotEmpty() && allowedKeys.contains(key)) return true

                    return issue.products.any {
                        // A null product ID stays null, and contains(null) is false for the parsed
                        // keys, so such a product never matches.
                        val productId = it.productId?.trim()?.toLowerCase()
                        allowedKeys.contains(productId)
                    }
                }
            }

        }
        return false
    }

    fun countAllowed(): Int {
        return allowedKeys.size
    }

    /**
     * Logs out first; the task then starts the sync whatever the logout result.
     */
    fun logout() {
        TokenFetchTask().executeOnExecutor(App.getInstance().ioExecutor)
    }

    override fun getCachedDate(): Date? {
        return null
    }

    override fun getTag(): String? {
        return null
    }


    /**
     * On any failure status becomes 2 or 3 and is returned at once. A run where every request
     * succeeds leaves status at 1, and that is what is returned. Any exception, including a JSON
     * error from parseProducts, becomes status 3.
     */
    override fun getSyncStatus(): Int {
        status = 1
        try {
            if (httpClient == null) initHttpClient()

            val values = HashMap<String, String>()

            val headers = HashMap<String, String>()
            headers["content-type"] = "application/x-www-form-urlencoded"
            headers["User-Agent"] = App.getInstance().analyticsConfig.getUserAgent()
            if (login != null && password != null) {
                values["username"] = login!!
                values["password"] = password!!
                values["appId"] = getAppId()
                values["deviceId"] = getDeviceId()
                // This local shadows the login property, so the form fields above were filled from
                // the property before this line.
                val login = App.getInstance().pushSettings.postRequestByString(
                    getSsoUrl() + Consts.get.SSO_LOGIN_PATH,
                    httpClient
                )
                login.addFormFields(values)
                login.addHeaders(headers)

                val loginRes = login.execute()

                if (loginRes.isOk && loginRes.statusCode == 200) {
                    token = loginRes.body
                } else if (loginRes.isSuccessful && loginRes.statusCode < 500 && loginRes.body != null) {
                    status = 2
                } else {
                    status = 3 //not able to reach server, try again another time
                }
                if (status != 1) return status //on end of sync we have token or definitive error
            } else {
                //use saved token if user not available
                if (token != null) {
                    values["token"] = token!!
                    values["appId"] = getAppId()
                    values["deviceId"] = getDeviceId()
                    val login = App.getInstance().pushSettings.postRequestByString(
                        getSsoUrl() + Consts.get.SSO_REFRESH_PATH,
                        httpClient
                    )
                    login.addFormFields(values)
                    login.addHeaders(headers)

                    val loginRes = login.execute()
                    if (loginRes.isOk && loginRes.statusCode == 200) {
                        token = loginRes.body
                    } else if (loginRes.isSuccessful && loginRes.statusCode < 500 && loginRes.body != null) {
                        status = 2
                    } else {
                        status = 3 //not able to reach server, try again another time
                    }
                    if (status != 1) return status
                }
            }

            // This is reached with no token when neither a password nor a saved token was
            // available, which ends the sync as definitive.
            if (token == null) {
                status = 2
                return status
            }

            //fetch product list

            headers.clear()

            headers["User-Agent"] = App.getInstance().analyticsConfig.getUserAgent()

            // The product request is a GET with the token in the query string, while login and
            // refresh send it as form fields.
            val builder = Uri.parse(getSsoUrl() + Consts.get.SSO_PRODUCTS_PATH).buildUpon()
            builder.appendQueryParameter("token", token!!)
            builder.appendQueryParameter("appId", getAppId())
            builder.appendQueryParameter("deviceId", getDeviceId())

            val size = App.getInstance().pushSettings.getRequest(builder.build(), httpClient)
            size.addHeaders(headers)
            val sizeRes = size.execute()
            // Only this branch replaces productsJson, so a failed fetch keeps the previously
            // parsed keys.
            if (sizeRes.isOk) {
                productsJson = sizeRes.body
                parseProducts()
            } else if (sizeRes.isSuccessful && sizeRes.statusCode < 500 && sizeRes.body != null) {
                status = 2
            } else {
                status = 3 //not able to reach server, try again another time
            }

        } catch (pqte: Throwable) {
            status = 3
        }

        return status
    }

    /**
     * Returns an empty array when the issue is not allowed. Otherwise it returns a one-element
     * array whose entry is null if the short name or the release date is missing.
     */
    fun getKeys(issue: Issue?): Array<String?> {
        val keys: Array<String?>
        if (isAllowed(issue)) {
            keys = arrayOfNulls(1)
            val shortName = issue?.group?.shortName
            var key: String? = null
            if (shortName != null && issue?.releaseDate != null) {
                // Short name "Mag" and a release date of 5 March 2021 give "mag-2021-03-05".
                key = issue.group?.shortName!!.toLowerCase() + dateFormat.format(issue.releaseDate)
            }
            keys[0] = key
        } else {
            keys = arrayOfNulls(0)
        }
        return keys
    }

    override fun writeExtra(output: DataOutput): Boolean {
        // Null values are written as empty strings because writeUTF cannot take null.
        output.writeUTF(token ?: "")
        output.writeUTF(productsJson ?: "")
        output.writeUTF(login ?: "")
        return true
    }

    companion object {
        /**
         * A single formatter shared by every instance, with a fixed locale so the key does not
         * depend on the device locale.
         */
        private val dateFormat = SimpleDateFormat("-yyyy-MM-dd", Locale.GERMAN)
    }

    inner class TokenFetchTask : AsyncTask<Void, Void, Boolean>() {
        /**
         * Returns true only when a saved token existed and the logout response was OK. A missing
         * token, a failed response or any exception gives false.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            try {
                if (httpClient == null) initHttpClient()
                val values = HashMap<String, String>()
                val headers = HashMap<String, String>()

                headers["content-type"] = "application/x-www-form-urlencoded"
                headers["User-Agent"] = App.getInstance().analyticsConfig.getUserAgent()

                if (token != null) {
                    values["token"] = token!!
                    values["appId"] = getAppId()
                    values["deviceId"] = getDeviceId()
                    val login = App.getInstance().pushSettings.postRequestByString(
                        getSsoUrl() + Consts.get.SSO_LOGOUT_PATH,
                        httpClient
                    )
                    login.addFormFields(values)
                    login.addHeaders(headers)

                    val loginRes = login.execute()
                    if (loginRes.isOk()) {
                        // The token is cleared only on a successful logout; on failure it is kept.
                        // The password goes too, so the following sync cannot log in again.
                        token = null
                        password = null
                        return true
                    } else {
                        //not able to reach server, try again another time
                        return false
                    }
                }
            } catch (pqte: Throwable) {
            }
            return false
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            // The sync does network I/O and may sleep between retries, so it runs on the IO
            // executor, not on the UI thread.
            App.getInstance().ioExecutor.execute { sync() }
        }
    }
}
