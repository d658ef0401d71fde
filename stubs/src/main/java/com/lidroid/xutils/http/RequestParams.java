// Stands in for xUtils 2's RequestParams: query string parameters, form body parameters and files sent as multipart.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    private final List<NameValuePair> query = new ArrayList<NameValuePair>();
    private final List<NameValuePair> body = new ArrayList<NameValuePair>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();

    public void addQueryStringParameter(String name, String value) {
        query.add(new BasicNameValuePair(name, value));
    }

    public void addQueryStringParameter(List<NameValuePair> nameValuePairs) {
        query.addAll(nameValuePairs);
    }

    public void addBodyParameter(List<NameValuePair> nameValuePairs) {
        body.addAll(nameValuePairs);
    }

    public void addBodyParameter(String name, File file) {
        files.put(name, file);
    }

    /** The url with the query string parameters appended, for GET and POST alike. */
    public String appendQuery(String url) {
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(query, "UTF-8");
    }

    /** The request body: none, a url-encoded form, or multipart/form-data once a file is added. */
    public HttpEntity getEntity() throws IOException {
        if (files.isEmpty()) {
            return body.isEmpty() ? null : new UrlEncodedFormEntity(body, "UTF-8");
        }
        String boundary = "----xutils" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (NameValuePair pair : body) {
            part(out, boundary, pair.getName(), null);
            out.write(pair.getValue().getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> file : files.entrySet()) {
            part(out, boundary, file.getKey(), file.getValue());
            // The stub reads each file whole into memory when getEntity is called; xUtils 2's
            // multipart entity instead reads the file only while the request body is being
            // written.
            InputStream in = new FileInputStream(file.getValue());
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name, File file) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file == null ? "" : "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n").getBytes("UTF-8"));
    }
}
