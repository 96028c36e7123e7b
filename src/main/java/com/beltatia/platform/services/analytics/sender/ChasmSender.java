/*
 * Uploads an event body as one gzip-compressed HTTP request and reports the outcome as an
 * AnalyticsRequestInfo. send encodes the body as UTF-8 and compresses it, and calls request only
 * when the compressed result is non-empty. request picks the URL by environment, sets
 * identification headers, streams the bytes in fixed-length mode and turns the response into a
 * status code. MalformedURLException and IOException are caught and reported as negative codes
 * rather than thrown.
 */
package com.beltatia.platform.services.analytics.sender;

import android.util.Log;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.Environment;
import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.analytics.zip.GZip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

public class ChasmSender implements EventSender {
   private static final String ANALYTICS_URL = "https://analytics.example/api/v2/applications/%s/uploads";
   private static final String ANALYTICS_STAG_URL = "https://analytics-stag.example/api/v2/applications/%s/uploads";
   private final String apiKey;
   private final Environment environment;
   /**
    * Used only for Environment.TEST; it can be replaced through setTestUrl and needs one %s, which
    * receives the api key.
    */
   private String analyticsTestUrl = "http://localhost:50000/api/v2/applications/%s/uploads";

   public ChasmSender(String apiKey, Environment environment) {
      this.apiKey = apiKey;
      this.environment = environment;
   }

   /**
    * TEST uses the test URL and PRODUCTION the production URL; any other environment falls through
    * to staging.
    */
   private String getUrl() {
      if (this.environment == Environment.TEST) {
         return String.format(this.analyticsTestUrl, this.apiKey);
      } else {
         return this.environment == Environment.PRODUCTION
            ? String.format("https://analytics.example/api/v2/applications/%s/uploads", this.apiKey)
            : String.format("https://analytics-stag.example/api/v2/applications/%s/uploads", this.apiKey);
      }
   }

   private AnalyticsRequestInfo request(String installId, byte[] chunk) {
      HttpURLConnection httpURLConnection = null;
      boolean success = false;
      // Stays 0 unless an output stream was opened, and is reported at that value when a failure
      // comes earlier.
      long uploadDurationMillis = 0L;
      String analyticsURL = this.getUrl();
      if (Constants.IS_LOGGABLE) {
         Log.d("Topaz", "Upload: " + analyticsURL);
      }

      AnalyticsRequestInfo requestInfo = null;

      try {
         httpURLConnection = TopazClient.getHttpURLConnection(analyticsURL);
         httpURLConnection.setDoOutput(true);
         httpURLConnection.setRequestProperty("Content-Type", "application/x-gzip");
         httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
         // Upload time in whole seconds, rounded to the nearest one; for example, 1500 ms becomes
         // 2.
         httpURLConnection.setRequestProperty("x-upload-time", Long.toString(Math.round((double)System.currentTimeMillis() / (double)1000.0F)));
         httpURLConnection.setRequestProperty("x-install-id", installId);
         httpURLConnection.setRequestProperty("x-app-id", this.apiKey);
         httpURLConnection.setRequestProperty("x-client-version", "1.55.2-alpha-retry-popup.1");
         // Declares the exact byte count up front so the body streams without buffering; writing
         // more or fewer bytes than chunk.length makes the write or the close fail.
         httpURLConnection.setFixedLengthStreamingMode(chunk.length);
         long uploadStartMillis = System.currentTimeMillis();
         OutputStream stream = null;

         try {
            stream = httpURLConnection.getOutputStream();
            stream.write(chunk);
         } finally {
            if (stream != null) {
               stream.flush();
               stream.close();
               uploadDurationMillis = System.currentTimeMillis() - uploadStartMillis;
            }
         }

         int statusCode = httpURLConnection.getResponseCode();
         Object[] args = new Object[]{statusCode};
         Logger.log(ChasmSender.class, "Upload complete with status %d", args);
         // Only codes 500 to 599 count as failure, so 404 gives success true and 503 gives false.
         success = statusCode < 500 || statusCode > 599;
         requestInfo = new AnalyticsRequestInfo(chunk.length, success, (double)uploadDurationMillis, statusCode);
      } catch (MalformedURLException e) {
         Logger.warn(ChasmSender.class, "Upload failed: MalformedURLException", e);
         requestInfo = new AnalyticsRequestInfo(
            chunk.length,
            success,
            (double)uploadDurationMillis,
            this.parseFailedRequestStatusCode(ChasmSender.FailedRequestStatusCode.MALFORMED_URL)
         );
      } catch (IOException e) {
         Logger.warn(ChasmSender.class, "Upload failed: IOException", e);
         requestInfo = new AnalyticsRequestInfo(
            chunk.length,
            success,
            (double)uploadDurationMillis,
            this.parseFailedRequestStatusCode(ChasmSender.FailedRequestStatusCode.IO_EXCEPTION)
         );
      } finally {
         // Disconnect runs on every path, including both caught failures.
         if (httpURLConnection != null) {
            httpURLConnection.disconnect();
         }
      }

      return requestInfo;
   }

   /**
    * Maps each failure kind to a negative code so it stays apart from real HTTP statuses: ordinal
    * 1 (MALFORMED_URL) gives -2, ordinal 2 (IO_EXCEPTION) gives -3, and EMPTY_BODY falls to the
    * default, -1.
    */
   public int parseFailedRequestStatusCode(ChasmSender.FailedRequestStatusCode status) {
      switch (status.ordinal()) {
         case 1:
            return -2;
         case 2:
            return -3;
         default:
            return -1;
      }
   }

   /**
    * When logging is enabled, prints the uncompressed body together with its length, using 0 when
    * the body is null.
    */
   private void logBody(String body) {
      if (Constants.IS_LOGGABLE) {
         Object[] args = new Object[]{0, body};
         if (body != null) {
            args[0] = body.length();
         }

         Log.v("Topaz", String.format("Upload body before compression (%d bytes): %s", args));
      }
   }

   @Override
   public AnalyticsRequestInfo send(String installId, String body) {
      this.logBody(body);
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      GZip zipWrapper = new GZip();
      byte[] zipped = zipWrapper.zip(data);
      // A null or empty compression result skips the network call and reports size 0, failure and
      // the EMPTY_BODY code, -1.
      return zipped != null && zipped.length != 0
         ? this.request(installId, zipped)
         : new AnalyticsRequestInfo(
            0, false, (double)0.0F, this.parseFailedRequestStatusCode(ChasmSender.FailedRequestStatusCode.EMPTY_BODY)
         );
   }

   public void setTestUrl(String testUrl) {
      this.analyticsTestUrl = testUrl;
   }

   /**
    * The order matters because parseFailedRequestStatusCode switches on ordinal, so reordering
    * these constants changes the codes they produce.
    */
   public static enum FailedRequestStatusCode {
      EMPTY_BODY,
      MALFORMED_URL,
      IO_EXCEPTION;
   }
}
