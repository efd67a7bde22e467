/*
 * Requests an ad from the ad server and reports its impressions and clicks. loadAd gathers device
 * fields into JSON, gzips and Base64-encodes them, and signs that payload with a random nonce and
 * the current time. It appends the result to the slot's request URL, parses the reply into
 * AdResponse and hands its creative to the listener. The two report methods append the user id to
 * the creative's exposure or click URL, fire that request, and return the URL they sent.
 */
package com.valnezo.ads.gai;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valnezo.ad.source.AdProvider;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.http.HttpClient;
import com.valnezo.app.api.http.RequestMode;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.util.Codec;
import com.valnezo.app.util.JsonMap;
import com.valnezo.app.util.Params;
import com.valnezo.app.util.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public class GaiTracker extends AdProvider {
    /**
     * Digits for the six-character nonce; '0' sits last so the first pick can leave it out.
     */
    private static char[] NONCE_CHARS = "1234567890".toCharArray();

    @Override
    public void loadAd(AdItem adItem, ProviderListener listener) {
        Params params = new Params();
        // Null device values are sent as empty strings so the key is still present; apps is added
        // only when non-null.
        params.put("imei", deviceInfo.imei==null?"":deviceInfo.imei);
        params.put("idfa", "");
        params.put("device_id", userId ==null?"": userId);
        params.put("api_version", "1.0.0");
        params.put("os", "Android");
        if(deviceInfo.apps!=null){
            params.put("apps", deviceInfo.apps);
        }
        // The payload is UTF-8 encoded before compression, and the buffer starts at the raw
        // length.
        byte[] output = params.json.toString().getBytes(Charset.forName("UTF-8"));
        try(ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream(output.length)){
            // The inner try closes the gzip stream before the buffer is read, which writes the
            // GZIP trailer; reading earlier would give incomplete data.
            try(GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(output);
                gzip.flush();
            }
            output = buffer.toByteArray();
            // NO_WRAP keeps the encoded payload on one line, so it fits in a query value and in
            // the signed string.
            String md = Base64.encodeToString(output, Base64.NO_WRAP);
            long timestamp = System.currentTimeMillis();
            // nextInt(9) gives an index from 0 to 8, covering '1' to '9', and the other five
            // digits draw from all ten, so a nonce looks like "304917".
            StringBuilder sb = new StringBuilder(6);
            Random random = new Random();
            // first digit is never '0'
            sb.append(NONCE_CHARS[random.nextInt(NONCE_CHARS.length - 1)]);
            for(int i = 0; i < 5; i++){
                sb.append(NONCE_CHARS[random.nextInt(NONCE_CHARS.length)]);
            }
            String nonce = sb.toString();
            // The signed string joins secret, payload, nonce and timestamp in this order; changing
            // the order or format changes the resulting hash.
            String signature = "appSecret=" + "YOUR_APP_SECRET" +
                    "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp;
            signature = Codec.hash(signature);

            // The query's device_id takes the IMEI, while the JSON payload uses the user id under
            // that key.
            QueryBuilder builder = new QueryBuilder();
            builder.put("md",md)
                    .put("timestamp", timestamp)
                    .put("nonce", nonce)
                    .put("signature", signature)
                    .put("device_id",deviceInfo.imei)
                    .put("isimageUrl",1L);
            // The query is joined with '&', so requestUrl is expected to already carry a '?' and
            // its own parameters.
            HttpClient.send(adItem.requestUrl+"&"+builder,null,new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
                @Override
                protected void onSuccess(String s) {
                    JsonMap json = JsonMap.fromString(s);
                    if(json != null){
                        AdResponse response = new AdResponse(json);
                        // Only code "0" counts as success; a reply that is not JSON or has any
                        // other code is reported as error 400 with a fixed message.
                        if(TextUtils.equals(response.code, "0")){
                            // data can be null here when the reply has code "0" but no data
                            // object.
                            listener.onSuccess(response.data);
                            return;
                        }
                    }
                    listener.onError(400, "GAI T server response not understandable.");
                }

                @Override
                public void onFailure(int code, String desc) {
                    listener.onError(code,desc);
                }
            }, RequestMode.DEFAULT);
        } catch (Exception e){
            // Any exception while compressing, signing or sending is printed, and the listener
            // then gets no callback.
            e.printStackTrace();
        }
    }

    @Override
    public String getImpressionParam(OverlayItem item) {
        // Nothing is sent and null is returned when the creative has no exposure URL.
        String url = item.reportExposureUrl;
        if(url!=null){
            QueryBuilder builder = new QueryBuilder();
            builder.put("device_id", userId);
            String query = url+"&"+builder.toString();
            // Success is ignored and failures only logged; the returned value is the full URL that
            // was sent.
            HttpClient.send(query,null,new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
                @Override
                protected void onSuccess(String s) {

                }

                @Override
                public void onFailure(int code, String desc) {
                    Log.e("Valnezo", "RP " + code + " " + desc);
                }
            }, RequestMode.DEFAULT);
            return query;
        }
        return null;
    }

    @Override
    public String getClickParam(OverlayItem item) {
        // Same flow as getImpressionParam, using the click URL instead.
        String url = item.reportClickUrl;
        if(url!=null){
            QueryBuilder builder = new QueryBuilder();
            builder.put("device_id", userId);
            String query = url+"&"+builder.toString();
            HttpClient.send(query,null,new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
                @Override
                protected void onSuccess(String s) {
                }

                @Override
                public void onFailure(int code, String desc) {
                    Log.e("Valnezo", "RP " + code + " " + desc);

                }
            }, RequestMode.DEFAULT);
            return query;
        }
        return null;
    }
}
