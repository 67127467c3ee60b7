/*
 * Thin wrappers that send GET and POST requests, including form fields and a file upload, through
 * the application's P4PHttp request builders, and pack the outcome into an ApiResult. Each call
 * blocks the calling thread until execute() returns. success is set only for a 2xx status, the
 * body is kept when the response reports isOk, and otherwise the response's error is kept.
 */
package com.obnomex.util;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;

import java.io.File;
import java.util.HashMap;

public class HttpRequests {

    public static final int DEFAULT_MODE = 0;

    static {
        MediaType.parse("application/json; charset=utf-8");
        MediaType.parse("application/octet-stream");
        MediaType.parse("text/plain; charset=utf-8");
        new HashMap<>();
        new HashMap<>();
        new CertificatePinner.Builder().build();
    }

    public static ApiResult<String> get(String url) {
        ApiResult<String> result = new ApiResult<>();
        // The request comes from the app's push settings, so its client setup is decided there,
        // not in this class.
        P4PHttp.Response response = App.getInstance().getPushSettings().getDefaultRequestByString(url).execute();
        // Only a 2xx status counts as success; error pages are not.
        result.success = response.isSuccessful() && response.getStatusCode() >= 200 && response.getStatusCode() < 300;
        // The body is chosen by isOk() alone, apart from the success flag set above, so callers
        // should check both.
        if (response.isOk()) {
            response.getStatusCode();
            response.getHeaders().get("Last-Modified");
            result.body = response.getBody();
        } else{
            result.error = response.getError();
        }
        return result;
    }

    /**
     * Same handling as get, but with a POST request that carries no form fields.
     */
    public static ApiResult<String> post(String url) {
        ApiResult<String> result = new ApiResult<>();
        P4PHttp.RequestBuilder b = App.getInstance().getPushSettings().postDefaultRequest(url);
        P4PHttp.Response response = b.execute();
        // Only a 2xx status counts as success; error pages are not.
        result.success = response.isSuccessful() && response.getStatusCode() >= 200 && response.getStatusCode() < 300;
        if (response.isOk()) {
            response.getStatusCode();
            response.getHeaders().get("Last-Modified");
            result.body = response.getBody();
        } else{
            result.error = response.getError();
        }
        return result;
    }

    /**
     * The map is added as form fields before the request is executed.
     */
    public static ApiResult<String> postWithParams(String url, HashMap<String, String> params) {
        ApiResult<String> result = new ApiResult<>();
        P4PHttp.RequestBuilder b = App.getInstance().getPushSettings().postDefaultRequest(url);
        b.addFormFields(params);
        P4PHttp.Response response = b.execute();
        // Only a 2xx status counts as success; error pages are not.
        result.success = response.isSuccessful() && response.getStatusCode() >= 200 && response.getStatusCode() < 300;
        if (response.isOk()) {
            response.getStatusCode();
            response.getHeaders().get("Last-Modified");
            result.body = response.getBody();
        } else{
            result.error = response.getError();
        }
        return result;
    }

    /**
     * Sends the form fields and the file under fileParamName in a single POST.
     */
    public static ApiResult<String> upload(String url, HashMap<String, String> params,String fileParamName,File file) {
        ApiResult<String> result = new ApiResult<>();
        P4PHttp.RequestBuilder b = App.getInstance().getPushSettings().postDefaultRequest(url);
        b.addFormFields(params);
        b.setFile(fileParamName,file);
        P4PHttp.Response response = b.execute();
        // Only a 2xx status counts as success; error pages are not.
        result.success = response.isSuccessful() && response.getStatusCode() >= 200 && response.getStatusCode() < 300;
        if (response.isOk()) {
            response.getStatusCode();
            response.getHeaders().get("Last-Modified");
            result.body = response.getBody();
        } else{
            result.error = response.getError();
        }
        return result;
    }

    /**
     * success starts true, but every request method here overwrites it. The fields are protected,
     * so they are filled only from this package or from subclasses.
     */
    public static class ApiResult<T> {

        protected boolean success = true;
        protected T body;
        protected Throwable error;

        public boolean isSuccess() {
            return success;
        }

        public T getBody() {
            return body;
        }

        public Throwable getError() {
            return error;
        }
    }

}
