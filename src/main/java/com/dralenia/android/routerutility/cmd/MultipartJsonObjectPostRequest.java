/*
 * Builds a multipart/form-data POST whose reply is parsed as a JSON object. Callers chain addPart
 * and addTextFile to queue parts in order. getBody then writes each part between boundary lines,
 * and getBodyContentType announces the same boundary, so the two must stay in step.
 */
package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.Response;

import java.util.ArrayList;

import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONObject;

/**
 * POST only
 */
class MultipartJsonObjectPostRequest extends BaseJsonObjectRequest {
  /**
   * Must match the boundary in getBodyContentType, or the server cannot split the parts.
   */
  private static final String boundary = "------------------------DraleniaAndroidRU";

  MultipartJsonObjectPostRequest(String url,
                                 Response.Listener<JSONObject> listener,
                                 @Nullable Response.ErrorListener errorListener) {
    super(Method.POST, url, null, listener, errorListener);
  }

  /**
   * Parts are written in the order they were added.
   */
  private ArrayList<PartObject> partObjectArrayList = new ArrayList<>();

  @ParametersAreNonnullByDefault
  private class PartObject {
    String name;
    String filename;
    String contentType;
    String content;

    PartObject(String name,
               @Nullable String filename,
               @Nullable String contentType,
               String content) {
      this.name = name;
      this.filename = filename;
      this.contentType = contentType;
      this.content = content;
    }

    PartObject(String name,
               String content) {
      this(name, null, null, content);
    }
  }

  /**
   * Returns this so calls can be chained; the part gets no filename or content type.
   */
  MultipartJsonObjectPostRequest addPart(String name, String content) {
    partObjectArrayList.add(new PartObject(name, content));
    return this;
  }

  /**
   * Adds a part that carries a filename and a content type, so the server sees it as a file
   * upload.
   */
  MultipartJsonObjectPostRequest addTextFile(String name, String filename, String contentType, String content) {
    partObjectArrayList.add(new PartObject(name, filename, contentType, content));
    return this;
  }

  @Override
  public byte[] getBody() {
    // The leading "--" starts the first delimiter; each part then adds the boundary, and its
    // trailing "\r\n--" starts the next one.
    StringBuilder postBody = new StringBuilder()
            .append("--");
    for (PartObject partObject : partObjectArrayList) {
      postBody.append(boundary).append("\r\n");
      ArrayList<String> contentDesc = new ArrayList<>();
      contentDesc.add("Content-Disposition: form-data");
      // An empty name or filename is left out, rather than written as an empty quoted value.
      if (!partObject.name.isEmpty()) {
        contentDesc.add("name=\"" + partObject.name + "\"");
      }
      if (partObject.filename != null && !partObject.filename.isEmpty()) {
        contentDesc.add("filename=\"" + partObject.filename + "\"");
      }
      postBody.append(TextUtils.join("; ", contentDesc)).append("\r\n");
      if (partObject.contentType != null && !partObject.contentType.isEmpty()) {
        postBody.append("Content-Type: ").append(partObject.contentType).append("\r\n");
      }
      // A blank line separates the part headers from its content, as the multipart format
      // requires.
      postBody.append("\r\n");
      if (partObject.content != null) {
        postBody.append(partObject.content);
      }
      postBody.append("\r\n--");
    }
    // Closes the body. With one part named "a" holding "x", the text is "--B", CRLF, the
    // disposition line with name="a", a blank line, "x", CRLF, then "--B--", where B is the
    // boundary. With no parts, only "--B--" is sent.
    postBody.append(boundary).append("--");

    // Encoded with the platform's default charset, because getBytes() is given no charset.
    return postBody.toString().getBytes();
  }

  @Override
  public String getBodyContentType() {
    return "multipart/form-data; boundary=" + boundary;
  }
}
