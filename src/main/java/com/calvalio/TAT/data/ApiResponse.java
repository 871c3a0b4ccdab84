/*
 * Wraps one HTTP-style response (status code, header lists and body text) and turns the body into
 * a JSON object, a JSON array or a DOM document on request. Each conversion parses the body anew
 * on every call and catches its own parse errors, so callers get an empty JSON value, or a null
 * document, instead of an exception.
 */
package com.calvalio.TAT.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ApiResponse {
   private int statusCode;
   private Map<String, List<String>> headers;
   private String body;

   /**
    * Defaults to status 500 with an empty, mutable header map and a null body, so the conversions
    * below yield empty results.
    */
   public ApiResponse() {
      this(500, new HashMap<String, List<String>>(), null);
   }

   public ApiResponse(int statusCode, Map<String, List<String>> headers, String body) {
      this.statusCode = statusCode;
      this.headers = headers;
      this.body = body;
   }

   public int getStatusCode() {
      return this.statusCode;
   }

   /**
    * Looks the name up exactly as the map's keys compare and returns only the first value; returns
    * null both for an absent header and for an empty value list.
    */
   public String getHeader(String name) {
      List<String> header = this.headers.get(name);
      return header != null && !header.isEmpty() ? header.get(0) : null;
   }

   /**
    * A null body gives an empty object without parsing; a body that is not a JSON object (for
    * example a JSON array) prints the stack trace and also gives an empty object.
    */
   public JSONObject toJsonObject() {
      JSONObject json;

      try {
         json = this.body != null ? new JSONObject(this.body) : new JSONObject();
      } catch (JSONException e) {
         e.printStackTrace();
         json = new JSONObject();
      }

      return json;
   }

   public JSONArray toJsonArray() {
      JSONArray json;

      try {
         json = this.body != null ? new JSONArray(this.body) : new JSONArray();
      } catch (JSONException e) {
         e.printStackTrace();
         json = new JSONArray();
      }

      return json;
   }

   /**
    * Returns null when the body is null or when building or parsing fails, so callers must
    * null-check the result.
    */
   public Document toDocument() {
      Document doc = null;

      try {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         // External entities resolve to empty content.
         builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
               return new InputSource(new StringReader(""));
            }
         });
         if (this.body != null) {
            doc = builder.parse(new InputSource(new StringReader(this.body)));
         }
      } catch (ParserConfigurationException | SAXException | IOException e) {
         e.printStackTrace();
      }

      return doc;
   }
}
