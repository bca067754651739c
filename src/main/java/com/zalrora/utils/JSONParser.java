package com.zalrora.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

    /**
     * GETs the URL and parses the body as a JSON object; null when the request or parsing fails.
     */
    public JSONObject getJSONFromUrl(String url) throws URISyntaxException {
        HttpGet get = new HttpGet(new URI(url));
        try {
            return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
