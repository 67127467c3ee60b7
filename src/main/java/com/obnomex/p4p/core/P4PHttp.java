/*
 * Wraps OkHttp for the app: RequestBuilder assembles GET, POST or HEAD requests, Request sends
 * them synchronously or asynchronously, and a ResponseProcessor reads each body as a string, as
 * JSON, into a file or as an extracted zip. Processors record failures on the Response rather than
 * throwing, and isOk combines network and processing errors. Clients are built per user and
 * password with fixed timeouts, certificate pins and basic authentication, and are reused from
 * clientCache. Asynchronous completions are posted as "P4PHttp_asyncReqDone" with the Request as
 * sender.
 */
package com.obnomex.p4p.core;

import android.net.Uri;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

public class P4PHttp {
    private static final MediaType DEFAULT_MEDIA_TYPE;

    static {
        MediaType.parse("application/json; charset=utf-8");
        // The only type kept: buildRequest uses it for the content type of an uploaded file part.
        DEFAULT_MEDIA_TYPE = MediaType.parse("application/octet-stream");
        MediaType.parse("text/plain; charset=utf-8");
    }

    /**
     * Authenticated clients keyed by the user name followed by the password, so each pair builds
     * its client once.
     */
    private HashMap<String, OkHttpClient> clientCache = new HashMap();

    P4PHttp() {
    }

    /**
     * GET (method code 1) keeps the full URI, query string included, as the request URL.
     */
    public P4PHttp.RequestBuilder getRequest(Uri queryUri, OkHttpClient client) {
        String requestUrl = queryUri.toString();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder = builder.url(requestUrl);
        return new P4PHttp.RequestBuilder(queryUri, 1, builder, client);
    }

    public P4PHttp.RequestBuilder postRequest(Uri queryUri, OkHttpClient client) {
        String requestUrl = queryUri.getScheme() + "://" + queryUri.getEncodedAuthority() + queryUri.getEncodedPath();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder = builder.url(requestUrl);
        return new P4PHttp.RequestBuilder(queryUri, 2, builder, client);
    }

    public P4PHttp.RequestBuilder postRequestByString(String queryUrl, OkHttpClient client) {
        Uri queryUri = Uri.parse(queryUrl);
        return this.postRequest(queryUri, client);
    }

    public OkHttpClient getClient(String name, String password) {
        String key = name + password;
        OkHttpClient client = this.clientCache.get(key);
        if (client != null) {
            return client;
        } else {
            // Starts from a fresh client with the same 30 s connect and 60 s read and write
            // timeouts, then adds the pins and the authenticator before caching it.
            OkHttpClient sharedOkClient = this.createClient();
            Authenticator baProvider = new CredentialsAuthenticator(name, password);
            OkHttpClient.Builder builder = sharedOkClient.newBuilder();
            builder = builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
            builder = builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
            builder = builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
            String headerName = P4PConstants.HeaderNames.PINNED_HOST;
            // All three pins belong to the one host named in P4PConstants; OkHttp accepts a
            // connection to that host when its certificate chain matches any of them.
            CertificatePinner.Builder headers = new CertificatePinner.Builder();
            headers.add(headerName, P4PConstants.HeaderNames.PIN_PRIMARY);
            headers.add(headerName, P4PConstants.HeaderNames.PIN_SECONDARY);
            headers.add(headerName, P4PConstants.HeaderNames.PIN_TERTIARY);
            builder.certificatePinner(headers.build());
            builder.authenticator(baProvider);
            client = builder.build();
            this.clientCache.put(key, client);
            return client;
        }
    }

    public OkHttpClient createClient() {
        OkHttpClient.Builder builder = (new OkHttpClient()).newBuilder();
        builder = builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
        builder = builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder = builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();
        return client;
    }

    public OkHttpClient getDefaultClient() {
        // Every default request shares the single cached client for the configured user and
        // password.
        String byUser = App.getInstance().getAppConfig().getAuthUser();
        String byPwd = App.getInstance().getAppConfig().getAuthPassword();
        return this.getClient(byUser, byPwd);
    }

    public P4PHttp.RequestBuilder getDefaultRequest(Uri queryUri) {
        OkHttpClient client = this.getDefaultClient();
        // The analytics query parameters are added before the URL is split, so for POST they also
        // become form fields.
        queryUri = App.getInstance().getAnalyticsConfig().appendQueryParams(queryUri);
        return getRequest(queryUri, client);
    }

    public P4PHttp.RequestBuilder getDefaultRequestByString(String queryUrl) {
        Uri queryUri = Uri.parse(queryUrl);
        return this.getDefaultRequest(queryUri);
    }

    public P4PHttp.RequestBuilder postDefaultRequest(String queryUrl) {
        Uri queryUri = Uri.parse(queryUrl);
        OkHttpClient client = this.getDefaultClient();
        queryUri = App.getInstance().getAnalyticsConfig().appendQueryParams(queryUri);
        return this.postRequest(queryUri, client);
    }

    /**
     * Base for processors whose body is JSON; a subclass's process calls parseJson and can then
     * check isSuccess and isParsed.
     */
    public abstract static class JsonResponseProcessor implements ResponseProcessor {
        protected int statusCode;
        protected boolean bodyPresent;
        protected boolean parsed = false;

        public JsonResponseProcessor() {
        }

        /**
         * Parses the body of an ok response. A body starting with "[" yields its first object, or
         * null when the array is empty. Returns null, with bodyPresent false, when the response is
         * not ok. parsed becomes true once the body has been read and parsed, or when that throws.
         */
        protected JSONObject parseJson(P4PHttp.Response response) throws JSONException, IOException {
            try {
                return readJson(response);
            } finally {
                this.parsed = true;
            }
        }

        private JSONObject readJson(P4PHttp.Response response) throws JSONException, IOException {
            JSONObject result = null;
            String body = null;
            if (response.isOk()) {
                // statusCode and bodyPresent are only set from an ok response; statusCode
                // otherwise keeps its default 0, so isSuccess stays false.
                this.statusCode = response.getStatusCode();
                this.bodyPresent = true;
                // An OkHttp body can be consumed only once, so nothing else may read it after
                // this.
                body = response.okResponse.body().string();
            } else {
                this.bodyPresent = false;
            }

            if (body == null) {
                return result;
            } else {
                body = body.trim();
                // "[{\"a\":1},{\"b\":2}]" yields {"a":1} and "[]" yields null; a body that is not
                // an array is parsed as one object.
                if (body.startsWith("[")) {
                    JSONArray jArray = new JSONArray(body);
                    if (jArray.length() > 0) {
                        result = jArray.getJSONObject(0);
                    }
                } else {
                    result = new JSONObject(body);
                }

                return result;
            }
        }

        public boolean isSuccess() {
            // Requires exactly 200, so a 204 or any other 2xx status counts as failure here.
            return this.bodyPresent && this.statusCode == 200;
        }

        public boolean isParsed() {
            return this.parsed;
        }
    }

    public static class FileDownloadProcessor implements P4PHttp.ResponseProcessor {
        protected File outputFile;

        public FileDownloadProcessor(File outputFile) {
            this.outputFile = outputFile;
        }

        /**
         * Deletes any existing output file, then copies the body in chunks of 102400 bytes until a
         * read returns a negative count. Any error is stored in response.error.
         */
        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                InputStream in = response.okResponse.body().byteStream();
                byte[] buf = new byte[102400];
                int len = 0;
                if (this.outputFile.exists()) {
                    this.outputFile.delete();
                }

                FileOutputStream fileOut = new FileOutputStream(this.outputFile);

                for(len = in.read(buf, 0, 102400); len >= 0; len = FileUtils.readFully(in, buf)) {
                    fileOut.write(buf, 0, len);
                    // A short chunk is followed by a 5 ms pause before the next read.
                    if (len < 102400) {
                        try {
                            Thread.sleep(5L);
                        } catch (Exception ignored) {
                            ;
                        }
                    }
                }

                in.close();
                fileOut.flush();
                fileOut.close();
            } catch (Throwable t) {
                response.error = t;
            }

            return response;
        }
    }

    public static class ZipExtractProcessor implements P4PHttp.ResponseProcessor {
        protected File targetDir;

        /**
         * Protected, so it is created from this package or through a subclass.
         */
        protected ZipExtractProcessor(File targetDir) {
            this.targetDir = targetDir;
        }

        public P4PHttp.Response process(P4PHttp.Response response) {
            ZipInputStream zis = null;

            try {
                // The target directory is created if needed; failing that, the IOException is
                // stored in response.error.
                if (!this.targetDir.isDirectory() && !this.targetDir.mkdirs()) {
                    throw new IOException("Unable to acquire target dir: " + this.targetDir.getAbsolutePath());
                }

                byte[] buffer = new byte[8192];
                InputStream is = response.okResponse.body().byteStream();

                ZipEntry ze;
                for (zis = new ZipInputStream(new BufferedInputStream(is, 8192)); (ze = zis.getNextEntry()) != null; ) {
                    File file = new File(this.targetDir, ze.getName());
                    // Canonical paths resolve "..", so an entry such as "../x" under a target
                    // "/d/t" becomes "/d/x" and is rejected with a SecurityException that ends up
                    // in response.error; entries written before it stay on disk. The added
                    // separator keeps a sibling such as "/d/t2" from passing the prefix test.
                    String targetPath = this.targetDir.getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                        throw new SecurityException("zt");
                    }

                    if (ze.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        if (!file.getParentFile().isDirectory()) {
                            file.getParentFile().mkdirs();
                        }

                        // Existing files are overwritten, not appended to.
                        FileOutputStream fos = new FileOutputStream(file, false);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);

                        try {
                            int size;
                            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            zis.closeEntry();
                        } finally {
                            bos.flush();
                            bos.close();
                            fos.close();
                        }
                    }
                }
            } catch (Throwable t) {
                response.error = t;
            } finally {
                try {
                    zis.close();
                } catch (Throwable ignored) {
                    ;
                }

            }

            return response;
        }
    }

    /**
     * A single send of one built OkHttp request: it holds the client, the processor that turns the
     * raw response into a Response, and the most recent result in lastResponse.
     */
    public static class Request {
        protected P4PHttp.ResponseProcessor responseProcessor;
        protected AtomicBoolean inProgress = new AtomicBoolean(false);
        protected Response lastResponse;
        protected okhttp3.Request okRequest;
        protected OkHttpClient client;

        protected Request() {
        }

        public void sendAsync() {
            // The processor runs on OkHttp's callback thread, and anything it throws is stored as
            // a network error. Only after lastResponse is set is the flag cleared and the event
            // posted, so listeners such as P4PDataSource.onEvent, which match the sender to their
            // own request, see the result.
            this.client.newCall(this.okRequest).enqueue(new Callback() {
                public void onResponse(Call call, okhttp3.Response response) {
                    P4PHttp.Response resp = null;

                    try {
                        resp = new P4PHttp.Response(Request.this, response);
                        Request.this.lastResponse = responseProcessor.process(resp);
                    } catch (Throwable t) {
                        Request.this.lastResponse = new P4PHttp.Response(Request.this, t);
                    }

                    Request.this.inProgress.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", Request.this);
                }

                public void onFailure(Call call, IOException e) {
                    Request.this.lastResponse = new P4PHttp.Response(Request.this, e);
                    Request.this.inProgress.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", Request.this);
                }
            });
        }

        public P4PHttp.Response sendSync() {
            // getAndSet claims the request atomically; a second caller while a send is running
            // gets null instead of a Response.
            if (this.inProgress.getAndSet(true)) {
                return null;
            } else {
                this.inProgress.set(true);

                try {
                    okhttp3.Response okResponse = this.client.newCall(this.okRequest).execute();
                    P4PHttp.Response response = new P4PHttp.Response(this, okResponse);
                    // Processors return the response they were given, with body or error filled
                    // in, so that becomes lastResponse.
                    this.lastResponse = this.responseProcessor.process(response);
                    this.inProgress.set(false);
                    return this.lastResponse;
                } catch (Throwable t) {
                    this.lastResponse = new P4PHttp.Response(this, t);
                    this.inProgress.set(false);
                    return this.lastResponse;
                }
            }
        }

        public P4PHttp.Response getLastResponse() {
            return this.lastResponse;
        }

        public String toString() {
            return "Request{mResponseProcessor=" + (this.responseProcessor == null ? "null" : this.responseProcessor) + ", mIsInProgress=" + this.inProgress + ", mLastResponse=" + (this.lastResponse == null ? "null" : this.lastResponse) + ", mOkRequest=" + (this.okRequest == null ? "null" : this.okRequest) + '}';
        }
    }

    /**
     * Each instance has either okResponse or networkError set by its constructor; error is added
     * later by a processor when reading the body fails.
     */
    public static class Response {
        protected String body = null;
        protected okhttp3.Response okResponse = null;
        protected Throwable networkError = null;
        protected Throwable error = null;

        protected Response(P4PHttp.Request request, okhttp3.Response response) {
            this.okResponse = response;
        }

        protected Response(P4PHttp.Request request, Throwable networkError) {
            this.networkError = networkError;
        }

        public int getStatusCode() {
            // -1 marks a response that never arrived.
            return this.okResponse == null ? -1 : this.okResponse.code();
        }

        /**
         * Ignores processing errors and the HTTP status; isOk also requires error to be null.
         */
        public boolean isSuccessful() {
            return this.okResponse != null && this.networkError == null;
        }

        public String getBody() {
            return this.body;
        }

        public Throwable getError() {
            // A network error is reported in preference to a processing error.
            return this.networkError != null ? this.networkError : this.error;
        }

        public Headers getHeaders() {
            return this.okResponse == null ? null : this.okResponse.headers();
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        public boolean isOk() {
            // The HTTP status is not checked, so a 404 whose body was processed without throwing
            // counts as ok; JsonResponseProcessor.isSuccess adds a check for 200.
            return this.okResponse != null && this.networkError == null && this.error == null;
        }
    }

    public interface ResponseProcessor {
        P4PHttp.Response process(P4PHttp.Response response);
    }

    /**
     * Collects the parts of one request; method is 1 for GET, 2 for POST and 4 for HEAD, matching
     * the switch in buildRequest.
     */
    public static class RequestBuilder {
        protected P4PHttp.Request request;
        protected int method;
        protected Map<String, String> headers = new HashMap();
        protected Map<String, String> queryParams = new HashMap();
        protected Map<String, String> bodyParams = new HashMap();
        protected okhttp3.Request.Builder builder;
        protected P4PHttp.ResponseProcessor processor;
        protected OkHttpClient client;
        protected File uploadFile;
        protected String fileFieldName;

        protected RequestBuilder(Uri queryUrl, int requestType, okhttp3.Request.Builder builder, OkHttpClient client) {
            this.method = requestType;
            this.builder = builder;
            this.client = client;
            // Only POST moves the URL's query parameters into queryParams, since postRequest
            // removed them from the URL.
            if (requestType == 2) {
                Iterator it = queryUrl.getQueryParameterNames().iterator();

                while (it.hasNext()) {
                    String pname = (String) it.next();
                    String pvalue = queryUrl.getQueryParameter(pname);
                    this.queryParams.put(pname, pvalue);
                }
            }

        }

        public P4PHttp.RequestBuilder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public RequestBuilder addFormFields(Map<String, String> params) {
            this.bodyParams.putAll(params);
            return this;
        }

        public P4PHttp.RequestBuilder setFile(String fieldName, File uploadFile) {
            this.fileFieldName = fieldName;
            this.uploadFile = uploadFile;
            return this;
        }

        /**
         * Creates a new Request on every call. The User-Agent is set first because header()
         * replaces any earlier value with the same name, so an entry in headers can override it.
         */
        public Request buildRequest() {
            this.request = new Request();
            this.request.client = this.client;

            String useragent = App.getInstance().getAnalyticsConfig().getUserAgent();
            this.builder.header("User-Agent", useragent);

            if (this.headers != null) {
                for (String name : this.headers.keySet()) {
                    String value = this.headers.get(name);
                    this.builder.header(name, value);
                }
            }

            switch (this.method) {
                case 1:
                default:
                    break;
                case 2:
                    // Query parameters go in after the form fields and replace any with the same
                    // name, e.g. body a=1 and query a=2 send a=2.
                    HashMap<String, String> postparams = new HashMap<>(this.bodyParams);

                    for (Map.Entry<String, String> param : this.queryParams.entrySet()) {
                        postparams.put(param.getKey(), param.getValue());
                    }

                    // Without a file the fields go out as a form body; with a file and a field
                    // name they go out as multipart form data.
                    if (this.uploadFile == null) {
                        FormBody.Builder postBuilder = new FormBody.Builder();

                        for (Map.Entry<String, String> param2 : postparams.entrySet()) {
                            postBuilder.add(param2.getKey(), param2.getValue());
                        }

                        FormBody body = postBuilder.build();
                        this.builder.method("POST", body);
                    } else if (this.fileFieldName != null) {
                        MultipartBody.Builder multibuild = new MultipartBody.Builder();
                        MultipartBody abody = null;
                        multibuild.setType(MultipartBody.FORM);

                        for (Map.Entry<String, String> pp : postparams.entrySet()) {
                            multibuild.addFormDataPart(pp.getKey(), pp.getValue());
                        }

                        // The file part is sent as application/octet-stream under the file's own
                        // name.
                        RequestBody fileBody = RequestBody.create(DEFAULT_MEDIA_TYPE, this.uploadFile);
                        multibuild.addPart(MultipartBody.Part.createFormData(this.fileFieldName, this.uploadFile.getName(), fileBody));
                        abody = multibuild.build();
                        this.builder.method("POST", abody);
                    }
                    break;
                case 4:
                    // Code 1 and any code other than 2 or 4 leave OkHttp's default method, GET.
                    this.builder.method("HEAD", null);
            }

            this.request.okRequest = this.builder.build();
            // Without an explicit processor the body is read into Response.body as a string.
            if (this.processor == null) {
                this.request.responseProcessor = new P4PHttp.StringResponseProcessor();
            } else {
                this.request.responseProcessor = this.processor;
            }

            return this.request;
        }

        public Response execute() {
            // Builds a new Request and sends it synchronously on the calling thread.
            return this.buildRequest().sendSync();
        }

        public P4PHttp.RequestBuilder useStringProcessor() {
            this.processor = new P4PHttp.StringResponseProcessor();
            return this;
        }

        public P4PHttp.RequestBuilder setProcessor(ResponseProcessor processor) {
            this.processor = processor;
            return this;
        }
    }

    public static class StringResponseProcessor implements P4PHttp.ResponseProcessor {
        public StringResponseProcessor() {
        }

        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                // The whole body is read into memory; a failure is stored in response.error and
                // leaves body null.
                response.body = response.okResponse.body().string();
            } catch (Throwable t) {
                response.error = t;
            }

            return response;
        }
    }

    /**
     * Answers an authentication challenge with the user and password (HTTP Basic); gives up when
     * the server refuses those credentials.
     */
    static class CredentialsAuthenticator implements Authenticator {
        private final String credential;

        CredentialsAuthenticator(String user, String password) {
            this.credential = Credentials.basic(user, password);
        }

        @Override
        public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
            // Returning null tells OkHttp not to retry, which stops it from resending the same
            // credentials over and over.
            if (credential.equals(response.request().header("Authorization"))) {
                return null;
            }
            return response.request().newBuilder().header("Authorization", credential).build();
        }
    }
}
