/*
 * Fetches the upcoming arrivals at one stop from a separate XML service and passes either the list
 * or the failed response to a listener. The constructor loads an app token from
 * EncryptedSharePreferences into a static field. doInBackground points the base task at API_URL,
 * sends the stop id and that token as query parameters, and walks the XML with a pull parser. Each
 * <llegada> element is read by readStopArrival, which hands its known children to small readers
 * that share readText and passes any other child to skip. onPostExecute then gives the listener
 * the list or the RequestResponse.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.StopArrival;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetStopArrivalsRequestTask extends ApiRequestBaseTask  {

    private static final String API_URL = "https://apps.transit.example/apps/";
    private static final String ROUTE = "/apps_sae_llegadas_parada.asp";

    /**
     * Static, so its value is shared by every instance of this class; it is loaded from
     * preferences only while it is still null.
     */
    private static String TORMEMEX_WS_TOKEN;

    private RequestResponse response;
    /**
     * Must be set through setListener before onPostExecute runs, which calls it without a null
     * check.
     */
    private OnApiRequestTaskCompleted listener;

    private final Integer stopId;

    // set returned data
    private ArrayList<StopArrival> stopArrivals;

    public GetStopArrivalsRequestTask(final Integer stopId, Context context) {
        this.stopId = stopId;

        // If the stored token comes back null, the next construction tries again; once it is
        // non-null it is never reloaded.
        if (TORMEMEX_WS_TOKEN == null) {
            EncryptedSharePreferences prefs = EncryptedSharePreferences.getInstance(context);
            TORMEMEX_WS_TOKEN = prefs.getTormemexWsToken();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            HashMap<String, String> queryParams = new HashMap<>();

            queryParams.put("idParada", String.valueOf(stopId));
            queryParams.put("idApp", GetStopArrivalsRequestTask.TORMEMEX_WS_TOKEN);

            // Must run before getServerResponse, which receives only ROUTE. This task sets no
            // access token.
            setApiUrl(API_URL);

            response = getServerResponse("GET", ROUTE, null, queryParams, null);

            try {
                if (response.getCode() == 200) {
                    stopArrivals = new ArrayList<>();

                    XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, getName returns the raw tag names compared
                    // below, such as "llegada".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(response.getBody()));

                    int eventType = parser.getEventType();
                    // Each pass handles one event. readStopArrival consumes a whole <llegada>
                    // element and leaves the parser on its end tag, so the next() below moves past
                    // it. A document with no <llegada> gives an empty list and success.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        // getName is also non-null on end tags, but a closing </llegada> never
                        // reaches this check because readStopArrival has already stopped on it.
                        if (name != null && name.equals("llegada")) {
                            StopArrival stopArrival = readStopArrival(parser);
                            stopArrivals.add(stopArrival);
                        }
                        eventType = parser.next();
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    try {
                        JsonObject errorDetails = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(errorDetails, ErrorDetails.class));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonSyntaxException e){
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            } catch (XmlPullParserException | IOException | NumberFormatException e) {
                // XML read errors and a numeric field that is not a number return false. Arrivals
                // collected before the error are not delivered.
                e.printStackTrace();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private StopArrival readStopArrival(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a <llegada> start tag, which the
        // caller ensures.
        parser.require(XmlPullParser.START_TAG, null, "llegada");


        // Any field missing from the element stays null in the StopArrival built below. If a field
        // repeats, its last value wins.
        Integer stopId = null;
        String stopName = null;
        Integer lineId = null;
        String lineDestination = null;
        Integer lineWayId = null;
        Integer minutesLeft = null;

        while (true) {
            int eventType = parser.next();

            // Every child is consumed through its own end tag, either by a reader or by skip, so
            // the first END_TAG reached here is </llegada>.
            if (eventType == XmlPullParser.END_TAG) {
                break;
            } else if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "codigoParada":
                    stopId = readStopId(parser);
                    break;
                case "denominacion":
                    stopName = readStopName(parser);
                    break;
                case "linea":
                    lineId = readLineId(parser);
                    break;
                case "destinoLinea":
                    lineDestination = readLineDestination(parser);
                    break;
                case "idTrayecto":
                    lineWayId = readLineWayId(parser);
                    break;
                case "minutosParaLlegar":
                    minutesLeft = readMinutesLeft(parser);
                    break;
                default:
                    // An unknown child is skipped whole, together with anything nested in it.
                    skip(parser);
            }
        }
        return new StopArrival(stopId, stopName, lineId, lineDestination, lineWayId, minutesLeft);
    }

    private Integer readStopId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "codigoParada");
        // parseInt throws NumberFormatException on empty or non-numeric text, e.g. an empty
        // <codigoParada/> gives "", and the task then fails.
        Integer stopId = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, null, "codigoParada");
        return stopId;
    }

    private String readStopName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "denominacion");
        String stopName = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "denominacion");
        return stopName;
    }


    private Integer readLineId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "linea");
        // Follows the same rule as readStopId: <linea>5</linea> gives 5, while empty or padded
        // text such as " 5" throws NumberFormatException.
        Integer lineId = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, null, "linea");
        return lineId;
    }

    private String readLineDestination(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "destinoLinea");
        String lineDestination = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "destinoLinea");
        return lineDestination;
    }

    private Integer readLineWayId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "idTrayecto");
        Integer lineWayId = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, null, "idTrayecto");
        return lineWayId;
    }

    private Integer readMinutesLeft(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "minutosParaLlegar");
        // For example, <minutosParaLlegar>7</minutosParaLlegar> gives 7.
        Integer minutesLeft = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, null, "minutosParaLlegar");
        return minutesLeft;
    }

    /**
     * Returns an element's text and leaves the parser on its end tag, where the caller's require
     * expects it. For <a>x</a>, next() reaches TEXT "x" and nextTag() moves to </a>. For an empty
     * <a></a>, next() is already on the END_TAG, so "" is returned and the parser stays there.
     * Mixed content, such as text followed by a child element, leaves nextTag on a START_TAG, and
     * the caller's require then throws.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    /**
     * Consumes the current element and everything inside it by counting depth, and leaves the
     * parser on the matching end tag. For <x><y/></x>, depth is 1 at <x>, 2 at <y>, 1 at </y> and
     * 0 at </x>, where it stops. readStopArrival calls it only on a START_TAG, so the guard always
     * passes there.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // On success the list may be empty.
            listener.onApiRequestTaskSucceed(stopArrivals);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
