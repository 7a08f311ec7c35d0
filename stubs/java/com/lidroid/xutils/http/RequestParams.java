// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Headers, query-string parameters and the body of one request. */
public class RequestParams {

    private final List<Header> headers = new ArrayList<>();
    private final List<NameValuePair> queryParams = new ArrayList<>();
    private final List<NameValuePair> bodyParams = new ArrayList<>();
    private final Map<String, File> fileParams = new LinkedHashMap<>();
    private HttpEntity bodyEntity;

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String name, File file) {
        fileParams.put(name, file);
    }

    public void setBodyEntity(HttpEntity entity) {
        bodyEntity = entity;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public List<NameValuePair> getQueryStringParams() {
        return queryParams;
    }

    /** The entity set, else multipart when files were added, else a UTF-8 form; null when there is no body. */
    public HttpEntity getEntity() throws java.io.UnsupportedEncodingException {
        if (bodyEntity != null) {
            return bodyEntity;
        }
        if (!fileParams.isEmpty()) {
            MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, StandardCharsets.UTF_8);
            for (NameValuePair param : bodyParams) {
                multipart.addPart(param.getName(), new StringBody(param.getValue(), StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, File> file : fileParams.entrySet()) {
                multipart.addPart(file.getKey(), new FileBody(file.getValue()));
            }
            return multipart;
        }
        return bodyParams.isEmpty() ? null : new UrlEncodedFormEntity(bodyParams, "UTF-8");
    }
}
