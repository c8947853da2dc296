// Stand-in for the app's servers (made-up data, kept in memory), not the real service.
// The bus network read from the data files (lines, stops, itineraries, fares, points of sale,
// notices) and what is computed from it: nearby stops, stop lines, arrivals, fares, walking routes.
package stubserver;

import static stubserver.StubServer.obj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads a made-up bus network from tab-separated files and answers the app's server requests from
 * memory. It returns JSON maps for lines, stops, itineraries, points of sale and notices, XML for
 * arrivals and fares, and a reply shaped like a directions service's for walking routes. load()
 * must run first, and every query method reads the maps and lists it fills. The itinerary is
 * sorted by line, way and order, so way() yields one direction in stop order. Arrival minutes come
 * from a fixed timetable formula, not from tracked buses, and walking routes are straight
 * segments, not street paths.
 */
final class Network {

    record Line(int id, String description, int headway, int offset) { }

    record Stop(int id, String name, String description, double lat, double lng) { }

    /** One stop of a line's itinerary; section is the fare section, never sent to the app. */
    record ItStop(int line, int way, int order, int stop, int section) { }

    record Fare(int sections, String cash, String bono, String student, String pensioner) { }

    record Point(int id, String name, String address, String city, String phone1, double lat, double lng) { }

    record Notice(int id, int type, List<Integer> lines, String title, String subtitle, String description) { }

    static final int MINUTES_PER_STOP = 2;
    static final double WALK_METRES_PER_SECOND = 5000.0 / 3600.0;

    final Map<Integer, Line> lines = new LinkedHashMap<>();
    final Map<Integer, Stop> stops = new LinkedHashMap<>();
    final List<ItStop> itinerary = new ArrayList<>();
    final List<Fare> fares = new ArrayList<>();
    final List<Point> points = new ArrayList<>();
    final Map<Integer, Notice> notices = new LinkedHashMap<>();

    static Network load(Path dir) throws IOException {
        Network n = new Network();
        for (String[] r : rows(dir.resolve("lines.tsv"))) {
            n.lines.put(num(r[0]), new Line(num(r[0]), r[1], num(r[2]), num(r[3])));
        }
        for (String[] r : rows(dir.resolve("stops.tsv"))) {
            n.stops.put(num(r[0]), new Stop(num(r[0]), r[1], r[2], dbl(r[3]), dbl(r[4])));
        }
        for (String[] r : rows(dir.resolve("itineraries.tsv"))) {
            ItStop s = new ItStop(num(r[0]), num(r[1]), num(r[2]), num(r[3]), num(r[4]));
            if (!n.lines.containsKey(s.line()) || !n.stops.containsKey(s.stop())) {
                throw new IOException("itineraries.tsv: unknown line or stop in " + String.join(" ", r));
            }
            n.itinerary.add(s);
        }
        n.itinerary.sort(Comparator.comparingInt(ItStop::line).thenComparingInt(ItStop::way)
                .thenComparingInt(ItStop::order));
        for (String[] r : rows(dir.resolve("fares.tsv"))) {
            n.fares.add(new Fare(num(r[0]), r[1], r[2], r[3], r[4]));
        }
        n.fares.sort(Comparator.comparingInt(Fare::sections));
        for (String[] r : rows(dir.resolve("pointsofsale.tsv"))) {
            n.points.add(new Point(num(r[0]), r[1], r[2], r[3], r[4], dbl(r[5]), dbl(r[6])));
        }
        for (String[] r : rows(dir.resolve("notifications.tsv"))) {
            List<Integer> ids = new ArrayList<>();
            for (String id : r[2].split(",")) {
                if (!id.isBlank()) {
                    ids.add(num(id));
                }
            }
            n.notices.put(num(r[0]), new Notice(num(r[0]), num(r[1]), ids, r[3], r[4], r[5]));
        }
        return n;
    }

    /** Rows of a tab-separated file without its header line and # comments. */
    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (header) {
                header = false;
                continue;
            }
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static double dbl(String s) {
        return Double.parseDouble(s.trim());
    }

    // ---- JSON shapes ----

    /** The app's display code of a line: "0"+id below 100, else the id. */
    static String idText(int id) {
        return id < 100 ? "0" + id : String.valueOf(id);
    }

    Map<String, Object> lineJson(Line l) {
        return obj("iIdLinea", l.id(), "descripcion", l.description());
    }

    Map<String, Object> stopJson(Stop s) {
        return obj("id", s.id(), "name", s.name(), "description", s.description(),
                "lat", s.lat(), "lng", s.lng());
    }

    Map<String, Object> pointJson(Point p) {
        return obj("id", p.id(), "name", p.name(), "address", p.address(), "city", p.city(),
                "phone1", p.phone1(), "lat", p.lat(), "lng", p.lng());
    }

    Map<String, Object> noticeJson(Notice n) {
        List<Object> chips = new ArrayList<>();
        for (int id : n.lines()) {
            chips.add(obj("id", id, "text_id", idText(id)));
        }
        return obj("id", n.id(), "title", n.title(), "subtitle", n.subtitle(),
                "description", n.description(), "type_id", n.type(), "lines", chips);
    }

    List<Object> linesJson() {
        List<Object> out = new ArrayList<>();
        for (Line l : lines.values()) {
            out.add(lineJson(l));
        }
        return out;
    }

    /** The lines whose itinerary passes the stop, each tagged with the stop id. */
    List<Object> stopLinesJson(int stopId) {
        List<Object> out = new ArrayList<>();
        for (Line l : lines.values()) {
            if (itinerary.stream().anyMatch(s -> s.line() == l.id() && s.stop() == stopId)) {
                Map<String, Object> json = lineJson(l);
                json.put("iIdParada", stopId);
                out.add(json);
            }
        }
        return out;
    }

    /** Both directions of a line, ordered by way then order. */
    List<Object> itineraryJson(int lineId) {
        List<Object> out = new ArrayList<>();
        for (ItStop s : itinerary) {
            if (s.line() == lineId) {
                Stop stop = stops.get(s.stop());
                out.add(obj("id", stop.id(), "name", stop.name(), "lat", stop.lat(), "lng", stop.lng(),
                        "wayId", s.way(), "wayOrder", s.order()));
            }
        }
        return out;
    }

    List<Object> stopsNear(double lat, double lng, double radius) {
        List<Stop> near = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (distance(lat, lng, s.lat(), s.lng()) <= radius) {
                near.add(s);
            }
        }
        near.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.lat(), s.lng())));
        List<Object> out = new ArrayList<>();
        near.forEach(s -> out.add(stopJson(s)));
        return out;
    }

    List<Object> pointsNear(double lat, double lng, double radius) {
        List<Point> near = new ArrayList<>();
        for (Point p : points) {
            if (distance(lat, lng, p.lat(), p.lng()) <= radius) {
                near.add(p);
            }
        }
        near.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat(), p.lng())));
        List<Object> out = new ArrayList<>();
        near.forEach(p -> out.add(pointJson(p)));
        return out;
    }

    /** The stops of one direction of a line, in order. */
    List<ItStop> way(int lineId, int wayId) {
        List<ItStop> out = new ArrayList<>();
        for (ItStop s : itinerary) {
            if (s.line() == lineId && s.way() == wayId) {
                out.add(s);
            }
        }
        return out;
    }

    // ---- arrivals XML ----

    /**
     * Next buses at a stop: for each line and direction passing it, a bus leaves the first stop
     * every headway minutes from the line's offset and takes MINUTES_PER_STOP per stop; the return
     * direction runs half a headway later. Minutes count from the request time; the next bus and,
     * when within 30 minutes, the one after are listed. A direction's last stop gets no arrivals
     * (the bus ends there), except on a circular line.
     */
    String arrivalsXml(int stopId, long nowMillis) {
        long nowMinutes = nowMillis / 60000L;
        Stop stop = stops.get(stopId);
        List<int[]> rows = new ArrayList<>(); // line, way, minutes
        List<String> destinations = new ArrayList<>();
        if (stop != null) {
            for (Line l : lines.values()) {
                for (int wayId : new int[] {11, 12}) {
                    List<ItStop> way = way(l.id(), wayId);
                    int index = -1;
                    for (int i = 0; i < way.size() && index < 0; i++) {
                        if (way.get(i).stop() == stopId) {
                            index = i;
                        }
                    }
                    if (index < 0 || index == way.size() - 1) {
                        continue;
                    }
                    // The arrival minutes are computed from the schedule rather than read from any
                    // live source. Example: headway 12, offset 3, return way 12 and stop index 4
                    // give pass = 3 + 6 + 8 = 17. At request minute 100, floorMod(17 - 100, 12) =
                    // 1, so the next bus is in 1 minute. Because 1 + 12 = 13 is within 30, a
                    // second bus at 13 minutes is listed too.
                    long pass = l.offset() + (wayId == 12 ? l.headway() / 2 : 0) + (long) index * MINUTES_PER_STOP;
                    int minutes = (int) Math.floorMod(pass - nowMinutes, (long) l.headway());
                    String destination = stops.get(way.get(way.size() - 1).stop()).name();
                    rows.add(new int[] {l.id(), wayId, minutes});
                    destinations.add(destination);
                    if (minutes + l.headway() <= 30) {
                        rows.add(new int[] {l.id(), wayId, minutes + l.headway()});
                        destinations.add(destination);
                    }
                }
            }
        }
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingInt((Integer i) -> rows.get(i)[2])
                .thenComparingInt(i -> rows.get(i)[0]));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<llegadas>");
        for (int i : order) {
            int[] r = rows.get(i);
            xml.append("<llegada>")
                    .append(tag("codigoParada", String.valueOf(stopId)))
                    .append(tag("denominacion", stop.name()))
                    .append(tag("linea", String.valueOf(r[0])))
                    .append(tag("destinoLinea", destinations.get(i)))
                    .append(tag("idTrayecto", String.valueOf(r[1])))
                    .append(tag("minutosParaLlegar", String.valueOf(r[2])))
                    .append("</llegada>");
        }
        return xml.append("</llegadas>\n").toString();
    }

    // ---- fares XML ----

    /**
     * The fare between two stops of a line: the number of fare sections crossed between them (in
     * the first direction holding both) picks the row of the fare table (the last row covers more).
     * Unknown line or stops give an empty reply.
     */
    String faresXml(Integer lineId, Integer origin, Integer destination) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        Integer crossed = null;
        if (lineId != null && origin != null && destination != null && !fares.isEmpty()) {
            for (int wayId : new int[] {11, 12}) {
                ItStop a = null;
                ItStop b = null;
                for (ItStop s : way(lineId, wayId)) {
                    if (a == null && s.stop() == origin) {
                        a = s;
                    }
                    if (b == null && s.stop() == destination) {
                        b = s;
                    }
                }
                if (a != null && b != null) {
                    crossed = Math.abs(a.section() - b.section());
                    break;
                }
            }
        }
        if (crossed == null) {
            return head + "<tarifas/>\n";
        }
        Fare fare = fares.get(0);
        for (Fare f : fares) {
            if (f.sections() <= crossed) {
                fare = f;
            }
        }
        return head + "<tarifas><seccion>"
                + tag("numSecciones", String.valueOf(crossed))
                + tag("intTarifaEfectivo", fare.cash())
                + tag("intTarifaBonoMonedero", fare.bono())
                + tag("intTarifaUniversitarios", fare.student())
                + tag("intTarifaJubilados", fare.pensioner())
                + "</seccion></tarifas>\n";
    }

    private static String tag(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    // ---- walking directions ----

    /**
     * A walking route in the shape of the directions service's reply: origin, half the latitude
     * change, the whole longitude change, then the rest of the latitude change (a staircase of up
     * to three straight segments, one step each), at 5 km/h.
     */
    Map<String, Object> directions(double[] from, double[] to) {
        // The path takes no account of streets: it is the staircase described above. Any corner
        // less than 1 m from the previous point is dropped, so points closer than 1 m still get a
        // single step, which is added at 914.
        double midLat = (from[0] + to[0]) / 2;
        List<double[]> pts = new ArrayList<>();
        pts.add(from);
        for (double[] p : new double[][] {{midLat, from[1]}, {midLat, to[1]}, to}) {
            double[] last = pts.get(pts.size() - 1);
            if (distance(last[0], last[1], p[0], p[1]) >= 1.0) {
                pts.add(p);
            }
        }
        if (pts.size() == 1) {
            pts.add(to);
        }
        String endName = addressNear(to);
        List<Object> steps = new ArrayList<>();
        long totalMetres = 0;
        long totalSeconds = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i);
            double[] b = pts.get(i + 1);
            long metres = Math.round(distance(a[0], a[1], b[0], b[1]));
            long seconds = Math.round(metres / WALK_METRES_PER_SECOND);
            totalMetres += metres;
            totalSeconds += seconds;
            double heading = bearing(a, b);
            String instruction;
            String maneuver = null;
            if (i == 0) {
                instruction = "Dirígete hacia el <b>" + compass(heading) + "</b>";
            } else {
                double turn = heading - bearing(pts.get(i - 1), a);
                turn = ((turn % 360) + 540) % 360 - 180; // -180..180, positive = clockwise
                double size = Math.abs(turn);
                String side = turn > 0 ? "right" : "left";
                String lado = turn > 0 ? "derecha" : "izquierda";
                if (size < 20) {
                    maneuver = "straight";
                    instruction = "Continúa recto hacia el <b>" + compass(heading) + "</b>";
                } else if (size < 60) {
                    maneuver = "turn-slight-" + side;
                    instruction = "Gira ligeramente a la <b>" + lado + "</b>";
                } else if (size < 135) {
                    maneuver = "turn-" + side;
                    instruction = "Gira a la <b>" + lado + "</b> hacia el <b>" + compass(heading) + "</b>";
                } else {
                    maneuver = "turn-sharp-" + side;
                    instruction = "Gira bruscamente a la <b>" + lado + "</b>";
                }
            }
            if (i + 2 == pts.size()) {
                instruction += "<div style=\"font-size:0.9em\">Llegada a " + endName + "</div>";
            }
            Map<String, Object> step = obj(
                    "distance", obj("text", metresText(metres), "value", metres),
                    "duration", obj("text", secondsText(seconds), "value", seconds),
                    "end_location", latLng(b),
                    "html_instructions", instruction);
            if (maneuver != null) {
                step.put("maneuver", maneuver);
            }
            step.put("polyline", obj("points", encodePolyline(List.of(a, b))));
            step.put("start_location", latLng(a));
            step.put("travel_mode", "WALKING");
            steps.add(step);
        }
        Map<String, Object> leg = obj(
                "distance", obj("text", metresText(totalMetres), "value", totalMetres),
                "duration", obj("text", secondsText(totalSeconds), "value", totalSeconds),
                "end_address", endName,
                "end_location", latLng(to),
                "start_address", addressNear(from),
                "start_location", latLng(from),
                "steps", steps,
                "traffic_speed_entry", List.of(),
                "via_waypoint", List.of());
        Map<String, Object> bounds = obj(
                "northeast", latLng(new double[] {Math.max(from[0], to[0]), Math.max(from[1], to[1])}),
                "southwest", latLng(new double[] {Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        Map<String, Object> route = obj(
                "bounds", bounds,
                "copyrights", "Datos de mapa de ejemplo",
                "legs", List.of(leg),
                "overview_polyline", obj("points", encodePolyline(pts)),
                "summary", "",
                "warnings", List.of(),
                "waypoint_order", List.of());
        return obj("geocoded_waypoints", List.of(), "routes", List.of(route), "status", "OK");
    }

    /** The name of a stop within 30 m of the point, else the coordinates as text. */
    private String addressNear(double[] p) {
        Stop best = null;
        double bestDistance = 30.0;
        for (Stop s : stops.values()) {
            double d = distance(p[0], p[1], s.lat(), s.lng());
            if (d <= bestDistance) {
                best = s;
                bestDistance = d;
            }
        }
        if (best != null) {
            return best.name() + " (parada " + best.id() + ")";
        }
        return String.format(Locale.ROOT, "%.6f, %.6f", p[0], p[1]);
    }

    private static Map<String, Object> latLng(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    private static String metresText(long metres) {
        if (metres < 1000) {
            return metres + " m";
        }
        return String.format(Locale.ROOT, "%.1f km", metres / 1000.0).replace('.', ',');
    }

    private static String secondsText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + " min";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    /** Heading from a to b in degrees clockwise from north (flat approximation, fine for walks). */
    private static double bearing(double[] a, double[] b) {
        double dx = (b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double dy = b[0] - a[0];
        return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
    }

    private static String compass(double heading) {
        String[] names = {"norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste"};
        return names[(int) Math.round(heading / 45.0) % 8];
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Google's encoded polyline format: 1e5-scaled deltas, zig-zag sign, 5-bit chunks + 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long delta, StringBuilder out) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
