/*
 * Builds and sends a multipart/form-data POST request over HttpURLConnection and returns the
 * response body as a string. The connection and output-stream fields are set in open() and used by
 * every later call, so no other method works before it. Each addParameter call writes one part
 * that is delimited by the shared boundary. send() writes the closing delimiter. readResponse()
 * then reads the whole body and disconnects, which ends the use of this instance.
 */
package de.zenrotec.dreamepg.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Multipart POST. Call open(), then addParameter for each field, then send, then
 * readResponse.
 */
public final class HttpRequest {
   private HttpURLConnection connection;
   private OutputStream output;
   private String url;

   private String twoHyphens = "--";
   /**
    * The boundary is fixed per instance from the creation time. Each part starts with "--" plus
    * the boundary, and the body ends with "--" plus the boundary plus "--".
    */
   private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";

   public HttpRequest(String url) {
      this.url = url;
   }

   public void open() throws IOException {
      URL connectURL = new URL(url);
      connection = (HttpURLConnection) connectURL.openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);

      connection.setRequestProperty("Connection", "Keep-Alive");
      // The boundary declared in the header must match the one written around every part in
      // addParameter and send.
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      connection.connect();

      // Getting the output stream commits the request to sending a body, so parameters are written
      // straight into it as they are added.
      output = connection.getOutputStream();
   }

   public void send() throws IOException {
      // This closing delimiter ends the multipart body, so any part written after it falls outside
      // the form data.
      output.write((twoHyphens + boundary + twoHyphens + "\r\n").getBytes());
   }

   public String readResponse() throws IOException {
      InputStream input = connection.getInputStream();
      byte[] buffer = new byte[1024];
      StringBuffer s = new StringBuffer();
      int count;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // read returns -1 at end of stream. The bytes are collected and decoded once at the end.
      while ((count = input.read(buffer)) != -1) {
         bytes.write(buffer, 0, count);
      }
      // The collected bytes are decoded once with the platform default charset, so a multi-byte
      // character split across two 1024-byte reads is not broken.
      s.append(bytes.toString());

      // The connection is released after reading, so this instance cannot send a second request.
      connection.disconnect();

      return s.toString();

   }

   public void addParameter(String name, String value) throws IOException {

      output.write((twoHyphens + boundary + "\r\n").getBytes());
      output.write("Content-Type: text/plain\r\n".getBytes());
      output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes());
      // The blank line separates the part headers from the value, and the trailing CRLF comes
      // before the next boundary.
      output.write(("\r\n" + value + "\r\n").getBytes());

   }

}
