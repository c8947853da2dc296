/*
 * Fetches the fares for a trip between two stops of a line and reports them to a listener.
 * doInBackground sends a GET with the line and stop ids plus an app token. It then walks the XML
 * reply with a pull parser until it meets a <seccion> element, and readFares collects that
 * element's four fare children into a Fares object. Replies with code 400 or above are read as
 * JSON instead. The token is kept in a static field shared by every instance and loaded once from
 * EncryptedSharePreferences; onPostExecute passes the fares or the failed response to the listener
 * set through setListener.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.Fares;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tarea AsyncTask para obtener las tarifas de un trayecto
 * <p>
 * Obtiene las tarifas para obtener el billete en efectivo,
 * con bono, para universitarios y jubilados
 */

public class GetFaresRequestTask extends ApiRequestBaseTask {
    private static final String API_URL = "https://apps.tormemex.com/apps/";
    private static final String ROUTE = "apps_sae_seccion_tarifaria_con_tarifas_v2.asp";
    /**
     * Shared by all instances of this class; once loaded, it is reused without reading preferences
     * again.
     */
    private static String TORMEMEX_WS_TOKEN;
    private final Integer lineId;
    private final Integer originStopId;
    private final Integer destinationStopId;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private Fares fares;

    /**
     * Instancia la tarea asíncrona para obtener las tarifas disponibles
     *
     * @param lineId            Identificador de linea en TORMEMEX
     * @param originStopId      Identificador de parada origen
     * @param destinationStopId Identificador de parada destino
     * @param context           Contexto de la aplicación
     */
    public GetFaresRequestTask(Integer lineId, Integer originStopId, Integer destinationStopId, Context context) {
        this.lineId = lineId;
        this.originStopId = originStopId;
        this.destinationStopId = destinationStopId;

        // Only the first construction that finds the token null reads preferences, and context is
        // used for nothing else.
        if (TORMEMEX_WS_TOKEN == null) {
            TORMEMEX_WS_TOKEN = EncryptedSharePreferences
                    .getInstance(context)
                    .getTormemexWsToken();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Gson gson = new Gson();

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("idLinea", String.valueOf(lineId));
            queryParams.put("paradaOrigen", String.valueOf(originStopId));
            // Keys are sent exactly as written, including the capital P in this one.
            queryParams.put("ParadaDestino", String.valueOf(destinationStopId));
            queryParams.put("idApp", TORMEMEX_WS_TOKEN);

            setApiUrl(API_URL);
            response = getServerResponse("GET", ROUTE, null, queryParams, null);
            try {
                // A 200 body is parsed as XML, while the error branch below parses JSON.
                if (response.getCode() == 200) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, getName returns the tag exactly as written in
                    // the reply.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(response.getBody()));

                    // Recorre el documento buscando el elemento <seccion>
                    int eventType = parser.getEventType();
                    String name = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName is non-null on start and end tags. readFares leaves the parser
                        // on </seccion>, and the next() below moves past it, so each section is
                        // read only once.
                        name = parser.getName();
                        if (name != null && name.equals("seccion")) {
                            // If several <seccion> elements appear, each overwrites fares and the
                            // last one wins; if none appears, fares stays null yet the method
                            // still returns true.
                            fares = readFares(parser);
                        }
                        eventType = parser.next();
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    //Error en las APIs de TORMEMEX
                    try {
                        JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                        ErrorDetails errorDetails = gson.fromJson(responseBody, ErrorDetails.class);
                        response.setErrorDetails(errorDetails);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException e) {
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects the parser on <seccion> and returns with it on the matching end tag. Each read
     * helper leaves the parser on its child's end tag, so the next() in the loop condition moves
     * on to the following sibling, and the loop stops at </seccion>. Unknown children are skipped
     * whole, and a missing fare child leaves its value null.
     */
    private Fares readFares(XmlPullParser parser) throws XmlPullParserException, IOException {
        String cashFare = null;
        String bonoFare = null;
        String jubiladoFare = null;
        String studentFare = null;
        parser.require(XmlPullParser.START_TAG, null, "seccion");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("intTarifaEfectivo")) {
                cashFare = readCashFare(parser);
            } else if (name.equals("intTarifaBonoMonedero")) {
                bonoFare = readBonoFare(parser);
            } else if (name.equals("intTarifaUniversitarios")) {
                studentFare = readStudentFare(parser);
            } else if (name.equals("intTarifaJubilados")) {
                jubiladoFare = readJubiladoFare(parser);
            } else {
                skip(parser);
            }
        }

        // The constructor takes cash, bono, student and jubilado in that order, which differs from
        // the order of the local declarations above.
        return new Fares(cashFare, bonoFare, studentFare, jubiladoFare);
    }

    /**
     * Checks that the parser is on <intTarifaEfectivo>, reads its text, then checks that it ends
     * on the matching end tag; either failed check throws XmlPullParserException.
     */
    private String readCashFare(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "intTarifaEfectivo");
        String fare = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "intTarifaEfectivo");
        return fare;
    }

    /**
     * Same pattern as readCashFare, for <intTarifaBonoMonedero>.
     */
    private String readBonoFare(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "intTarifaBonoMonedero");
        String fare = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "intTarifaBonoMonedero");
        return fare;
    }

    /**
     * Same pattern as readCashFare, for <intTarifaUniversitarios>.
     */
    private String readStudentFare(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "intTarifaUniversitarios");
        String fare = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "intTarifaUniversitarios");
        return fare;
    }

    /**
     * Same pattern as readCashFare, for <intTarifaJubilados>.
     */
    private String readJubiladoFare(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "intTarifaJubilados");
        String fare = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "intTarifaJubilados");
        return fare;
    }

    /**
     * Advances once. For <a>1,20</a> it returns "1,20", and nextTag moves onto </a>. For an empty
     * <a></a>, next() already lands on the end tag, so it returns the empty string without moving
     * further. Either way the caller's END_TAG require passes.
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
     * Skips the current element and all its descendants by counting depth from 1 on the opening
     * tag. For <x><y/></x>, <y> raises depth to 2, </y> lowers it to 1 and </x> to 0, leaving the
     * parser on </x> as readFares expects. Text and other events leave depth unchanged.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The count starts at the opening tag, so the method must be entered on a start tag.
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
        // Success delivers the Fares object from doInBackground; failure delivers the response
        // with any error details or message.
        if (result) {
            listener.onApiRequestTaskSucceed(fares);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    /**
     * Must be set before the task finishes, since onPostExecute calls the listener without a null
     * check.
     */
    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
