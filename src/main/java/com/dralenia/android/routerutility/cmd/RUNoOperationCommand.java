/*
 * Sends a GET with option=noop to the router's data CGI and reduces the XML reply to one listener
 * outcome. An unparsable reply gives PARSER_ERROR. A parsed document that holds an error message
 * gives REQUIRE_LOGIN, and a transport failure gives NETWORK_ERROR.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Deprecated
class RUNoOperationCommand extends RUBaseCommand {

    static BaseStringRequest buildRequest(String urlPrefix, OnRequestListener listener) {
        String url = urlPrefix + "/cgi-bin/MANGA/data.cgi?";
        url += "option=noop";

        return new BaseStringRequest(url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Document document;
                    try {
                        document = getDocument(response);
                    } catch (ParserConfigurationException | IOException | SAXException e) {
                        listener.onFailed(ResponseCode.PARSER_ERROR);
                        // Returning here keeps an unparsed reply away from the error-message check
                        // below.
                        return;
                    }

                    String errorMessage = getResponseErrorMessage(document);

                    // Any error message counts as a login problem, and its text is not passed on
                    // to the listener.
                    if (errorMessage != null) {
                        listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                    } else {
                        listener.onSuccess();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onFailed(ResponseCode.NETWORK_ERROR);
                }
            }
        );
    }
}
