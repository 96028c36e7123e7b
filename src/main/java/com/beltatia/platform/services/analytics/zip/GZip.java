package com.beltatia.platform.services.analytics.zip;

import com.eldatec.libs.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZip {
   /**
    * The gzip form of the data, or null if it could not be compressed.
    */
   public byte[] zip(byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (GZIPOutputStream zipped = new GZIPOutputStream(out)) {
         zipped.write(data);
      } catch (IOException e) {
         Logger.warn(GZip.class, "Could not compress the upload", e);
         return null;
      }
      return out.toByteArray();
   }
}
