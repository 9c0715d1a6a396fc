/*
 * LabServer: a stand-in for the company's backend, used by the tests and by the start command.
 * It answers the app's POST endpoints at http://127.0.0.1:PORT/api/NAME, serving on 127.0.0.1 only.
 * It starts from seed.json and keeps every change in memory for its own lifetime; every answer is
 * computed from that state and the request.
 */
package com.zentenia.nicl.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentenia.nicl.stubs.SeedData.*;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.stream.*;

/**
 * Serves each request in the synchronized handle method. It maps the path after /api/ to a
 * function registered in the constructor, parses the body into a FormRequest, records its fields
 * and file summaries for lastForm and lastFiles, and writes the function's map back as JSON. An
 * endpoint rejects input by throwing Fail, which still answers with code 200 and a FAILED body,
 * while any other RuntimeException answers with code 500. Endpoints read and change the in-memory
 * SeedData objects, whose statuses are the strings "0" to "6" plus "R" for a rejected order;
 * settle moves a patient to Collected or Delivered, and its client to Collected, once none of
 * their orders is open. The two label endpoints keep their ZPL text in memory and link to it at
 * /api/zpl/NAME, the only path answered to GET. start must run before baseUrl, and before any
 * endpoint that saves files or builds a link, because it creates both the server and the upload
 * directory.
 */
public class LabServer {
    private static final Map<String, String> STATUS_NAMES = Map.of("0", "Assigned", "1", "Accepted", "2", "Accepted",
            "3", "En Route", "4", "Arrived", "5", "Collected", "6", "Delivered");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An answer {"status":"FAILED","message":...}, thrown from inside an endpoint. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message, null, false, false); }
    }

    private final SeedData data = SeedData.load();
    private final Map<String, Function<FormRequest, Map<String, Object>>> endpoints = new HashMap<>();
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();
    private final Map<String, List<String>> lastFiles = new HashMap<>();
    private final Map<String, String> zplFiles = new HashMap<>();
    private final List<Map<String, Object>> newPatientCollections = new ArrayList<>();
    private HttpServer server;
    private Path uploadDir;

    public LabServer() {
        endpoints.put("getclients", this::getClients);
        endpoints.put("acceptclient", this::acceptClient);
        endpoints.put("technicianlist", this::technicianList);
        endpoints.put("transferclients", this::transferClients);
        endpoints.put("getlaboratorieslist", this::laboratoriesList);
        endpoints.put("delivertolab", this::deliverToLab);
        endpoints.put("getrejectreasons", this::rejectReasons);
        endpoints.put("getpatients", this::getPatients);
        endpoints.put("collectpatientorders", this::collectPatientOrders);
        endpoints.put("rejectpatientorders", this::rejectPatientOrders);
        endpoints.put("batchdropcollection", this::batchDropCollection);
        endpoints.put("getpatientzplfile", this::patientZpl);
        endpoints.put("getsinglelabzplfile", this::orderZpl);
        endpoints.put("getpatientsdata", this::patientsData);
        endpoints.put("addpatientdata", this::addPatientData);
        endpoints.put("collectnewpatientsdata", this::collectNewPatientsData);
        endpoints.put("getpatientorders", this::patientOrders);
        endpoints.put("getordersubjects", this::orderSubjects);
        endpoints.put("misseddraw", this::missedDraw);
    }

    // ---- lifecycle and test support -------------------------------------------------------------

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public synchronized void start(int port) throws IOException {
        uploadDir = Files.createTempDirectory("labserver-uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Stops serving and removes the uploaded files. Not under the lock that a request in flight waits for. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running == null) return;
        running.stop(0);
        try (var files = Files.list(uploadDir)) {
            for (Path f : files.toList()) Files.deleteIfExists(f);
            Files.deleteIfExists(uploadDir);
        } catch (IOException ignored) { /* the temp dir is left behind */ }
    }

    /** The form fields of the last request to that endpoint (e.g. "acceptclient"), or null. */
    public synchronized Map<String, String> lastForm(String endpoint) {
        Map<String, String> form = lastForms.get(endpoint);
        return form == null ? null : new LinkedHashMap<>(form);
    }

    /** The file parts of the last request to that endpoint, as "field=fileName:byteCount", or null. */
    public synchronized List<String> lastFiles(String endpoint) {
        List<String> files = lastFiles.get(endpoint);
        return files == null ? null : new ArrayList<>(files);
    }

    public static void main(String[] args) throws Exception {
        LabServer s = new LabServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LabServer serving at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/api/") ? path.substring("/api/".length()) : "";
            if (name.startsWith("zpl/") && zplFiles.containsKey(name.substring(4)) && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/plain; charset=utf-8", zplFiles.get(name.substring(4)));
                return;
            }
            Function<FormRequest, Map<String, Object>> endpoint = endpoints.get(name);
            if (endpoint == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json", GSON.toJson(failed("Unknown endpoint")));
                return;
            }
            FormRequest req = FormRequest.parse(ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody().readAllBytes());
            lastForms.put(name, req.fields);
            lastFiles.put(name, req.files.stream().map(u -> u.field() + "=" + u.fileName() + ":" + u.bytes().length).toList());
            Map<String, Object> answer;
            int code = 200;
            try {
                answer = endpoint.apply(req);
            } catch (Fail f) {
                answer = failed(f.getMessage());
            } catch (RuntimeException e) {
                code = 500;
                answer = failed("Server error: " + e);
            }
            send(ex, code, "application/json", GSON.toJson(answer));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(String message) {
        return obj("status", "OK", "message", message);
    }

    private static Map<String, Object> failed(String message) {
        return obj("status", "FAILED", "message", message);
    }

    // ---- lookups and state rules -----------------------------------------------------------------

    private Tech tech(String id) {
        if (id.isEmpty()) throw new Fail("tech_id is missing");
        Tech t = data.techs.get(id);
        if (t == null) throw new Fail("Unknown technician " + id);
        return t;
    }

    private Client client(String id) {
        if (id.isEmpty()) throw new Fail("client_id is missing");
        Client c = data.clients.get(id);
        if (c == null) throw new Fail("Unknown client " + id);
        return c;
    }

    /** The patient; when clientId is given the patient must be of that client. */
    private Patient patient(String id, String clientId) {
        if (id.isEmpty()) throw new Fail("patient_id is missing");
        Patient p = data.patients.get(id);
        if (p == null) throw new Fail("Unknown patient " + id);
        if (!clientId.isEmpty() && !clientId.equals(p.clientId)) throw new Fail("Patient " + id + " is not of client " + clientId);
        return p;
    }

    private Order order(String id) {
        List<Integer> ids = FormRequest.ints(id);
        if (ids.size() != 1) throw new Fail("order_id is missing or not a number: '" + id + "'");
        Order o = data.orders.get(ids.get(0));
        if (o == null) throw new Fail("Unknown order " + id);
        return o;
    }

    /** The patient's orders with the given ids; fails on none or on an id that is not of the patient. */
    private List<Order> ordersOfPatient(Patient p, List<Integer> ids) {
        if (ids.isEmpty()) throw new Fail("No order ids given");
        List<Order> out = new ArrayList<>();
        for (int id : ids) {
            Order o = data.orders.get(id);
            if (o == null || !o.patientId.equals(p.id)) throw new Fail("Order " + id + " is not an order of patient " + p.id);
            out.add(o);
        }
        return out;
    }

    private List<Order> ordersOf(Patient p) {
        return data.orders.values().stream().filter(o -> o.patientId.equals(p.id)).toList();
    }

    private List<Patient> patientsOf(Client c) {
        return data.patients.values().stream().filter(p -> p.clientId.equals(c.id)).toList();
    }

    private List<Order> ordersOf(Client c) {
        return patientsOf(c).stream().flatMap(p -> ordersOf(p).stream()).toList();
    }

    private static boolean open(Order o) {
        return !Set.of("5", "6", "R").contains(o.status);
    }

    /** Moves a patient with no open order to Collected (or Delivered), and its client to Collected when all are done. */
    private void settle(Patient p) {
        List<Order> orders = ordersOf(p);
        if (orders.stream().noneMatch(LabServer::open)) {
            if (orders.stream().anyMatch(o -> o.status.equals("5"))) p.status = "5";
            else if (orders.stream().anyMatch(o -> o.status.equals("6"))) p.status = "6";
        }
        Client c = data.clients.get(p.clientId);
        if (c.status.compareTo("5") < 0 && ordersOf(c).stream().noneMatch(LabServer::open)) c.status = "5";
    }

    private List<String> saveFiles(FormRequest req) {
        List<String> saved = new ArrayList<>();
        for (FormRequest.Upload u : req.files) {
            try {
                String safe = u.fileName().replaceAll("[^A-Za-z0-9._-]", "_");
                Path f = uploadDir.resolve(System.nanoTime() + "_" + safe);
                Files.write(f, u.bytes());
                saved.add(f.toString());
            } catch (IOException e) {
                throw new Fail("Cannot store file " + u.fileName() + ": " + e.getMessage());
            }
        }
        return saved;
    }

    private static Double number(String s) {
        return s.matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(s) : null;
    }

    /** Haversine distance from the request's position to the client's, "" when either is unknown. */
    private static String distance(Double lat, Double lon, Client c) {
        Double clat = number(c.latitude), clon = number(c.longitude);
        if (lat == null || lon == null || clat == null || clon == null) return "";
        double dLat = Math.toRadians(clat - lat), dLon = Math.toRadians(clon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(clat)) * Math.pow(Math.sin(dLon / 2), 2);
        return String.format(Locale.US, "%.1f km", 2 * 6371.0 * Math.asin(Math.sqrt(a)));
    }

    // ---- clients and technicians -----------------------------------------------------------------

    private Map<String, Object> getClients(FormRequest r) {
        Tech t = tech(r.get("tech_id"));
        Double lat = number(r.get("latitude")), lon = number(r.get("longitude"));
        List<Object> list = new ArrayList<>();
        for (Client c : data.clients.values()) {
            if (!c.techId.equals(t.id) || !c.status.matches("[0-5]")) continue;
            List<Order> orders = ordersOf(c);
            list.add(obj("client_id", c.id, "client_name", c.name, "client_phone", c.phone, "address", c.address,
                    "latitude", c.latitude, "longitude", c.longitude, "distance", distance(lat, lon, c),
                    "status", c.status, "status_name", STATUS_NAMES.get(c.status),
                    "total_orders", String.valueOf(orders.size()),
                    "total_collected", (int) orders.stream().filter(o -> Set.of("5", "6").contains(o.status)).count(),
                    "client_transfer", c.clientTransfer, "drawtimepicture", c.drawtimepicture,
                    "warningstatus", c.warningstatus, "client_type_status", c.clientTypeStatus,
                    "client_type", c.clientType, "servicehub_name", c.servicehubName, "stat_order", c.statOrder,
                    "elapsed_time", c.elapsedTime, "requested_draw_time", c.requestedDrawTime,
                    "visit_client_id", c.visitClientId,
                    "orderids", orders.stream().map(o -> String.valueOf(o.id)).collect(Collectors.joining(",")),
                    "validate", c.validate, "valid_value", c.validValue));
        }
        return obj("status", "OK", "clients", list);
    }

    private Map<String, Object> acceptClient(FormRequest r) {
        Tech t = tech(r.get("tech_id"));
        Client c = client(r.get("client_id"));
        if (!c.techId.equals(t.id)) throw new Fail("Client " + c.id + " is not assigned to technician " + t.id);
        String status = r.get("status");
        if (!status.equals("3") && !status.equals("4")) throw new Fail("Status must be 3 (en route) or 4 (arrived), not '" + status + "'");
        c.status = status;
        return ok("Status updated");
    }

    private Map<String, Object> technicianList(FormRequest r) {
        Tech me = tech(r.get("tech_id"));
        List<Object> list = data.techs.values().stream().filter(t -> t != me)
                .map(t -> (Object) obj("tech_id", t.id, "tech_name", t.name)).toList();
        return obj("status", "OK", "technicianlist", list);
    }

    private Map<String, Object> transferClients(FormRequest r) {
        Tech from = tech(r.get("tech_id"));
        Client c = client(r.get("client_id"));
        if (!c.techId.equals(from.id)) throw new Fail("Client " + c.id + " is not assigned to technician " + from.id);
        Tech to = data.techs.get(r.get("newtechnicianid"));
        if (to == null) throw new Fail("Unknown new technician '" + r.get("newtechnicianid") + "'");
        if (to == from) throw new Fail("The client is already assigned to " + to.name);
        c.techId = to.id;
        return ok("Client " + c.name + " transferred to " + to.name);
    }

    // ---- laboratories and delivery ---------------------------------------------------------------

    private Map<String, Object> laboratoriesList(FormRequest r) {
        tech(r.get("tech_id"));
        List<Object> list = data.labs.values().stream()
                .map(l -> (Object) obj("laboratory_id", l.id, "laboratory_name", l.name)).toList();
        return obj("status", "OK", "laboratories", list);
    }

    private Map<String, Object> deliverToLab(FormRequest r) {
        List<Integer> labId = FormRequest.ints(r.get("laboratory_id"));
        Lab lab = labId.size() == 1 ? data.labs.get(labId.get(0)) : null;
        if (lab == null) throw new Fail("Unknown laboratory '" + r.get("laboratory_id") + "'");
        List<Order> orders;
        Client wholeClient = null;
        if (!r.get("patient_id").isEmpty()) {
            orders = ordersOfPatient(patient(r.get("patient_id"), r.get("client_id")), FormRequest.ints(r.get("orderids")));
        } else if (!r.get("client_id").isEmpty()) {
            wholeClient = client(r.get("client_id"));
            orders = ordersOf(wholeClient);
        } else {
            throw new Fail("Neither patient_id nor client_id given");
        }
        List<Order> collected = orders.stream().filter(o -> o.status.equals("5")).toList();
        if (collected.isEmpty()) throw new Fail("Nothing to deliver: no collected orders");
        for (Order o : collected) {
            o.status = "6";
            o.delivery = Map.of("laboratory_id", String.valueOf(lab.id), "drop_date", r.get("drop_date"),
                    "signin_no", r.get("signin_no"), "notes", r.get("notes"));
        }
        collected.stream().map(o -> data.patients.get(o.patientId)).distinct().forEach(this::settle);
        if (wholeClient != null) wholeClient.status = "6";
        return ok(collected.size() + " orders delivered to " + lab.name);
    }

    // ---- patients and orders ---------------------------------------------------------------------

    private Map<String, Object> rejectReasons(FormRequest r) {
        List<Object> list = data.reasons.values().stream().map(x -> (Object) obj("id", x.id, "reason", x.reason)).toList();
        return obj("status", "OK", "reasonlist", list);
    }

    private Map<String, Object> getPatients(FormRequest r) {
        Client c = client(r.get("client_id"));
        List<Patient> patients = patientsOf(c);
        List<Object> details = new ArrayList<>();
        for (Patient p : patients) {
            List<Order> kept = ordersOf(p).stream().filter(o -> !o.status.equals("R")).toList();
            List<Order> listed = kept.stream().filter(o -> !o.status.equals("6")).toList();
            if (listed.isEmpty()) continue; // nothing left to draw or deliver: the app lists no such patient
            details.add(obj(
                    "orderlist", listed.stream().map(o -> obj("ordercode", o.ordercode, "labtestcode", o.labtestcode, "orderid", o.id)).toList(),
                    "labtest", listed.stream().map(o -> obj("labtestname", o.labtestname)).toList(),
                    "order_type", p.orderType, "order_validate", p.orderValidate, "order_id", kept.get(0).id,
                    "client_id", c.id, "patient_id", p.id, "patient_name", p.name, "Stat_order", p.statOrder,
                    "elapsed_time", p.elapsedTime, "patient_dob", p.dob, "total_orders", String.valueOf(kept.size()),
                    "room", p.room, "drawtimepicture", p.drawtimepicture, "drawtime", p.drawtime,
                    "warningstatus", p.warningstatus, "Urgency", p.urgency, "status", p.status,
                    "status_name", STATUS_NAMES.getOrDefault(p.status, "")));
        }
        return obj("status", "OK", "client_name", c.name, "total_patients", patients.size(),
                "total_collectedpatient", (int) patients.stream().filter(p -> Set.of("5", "6").contains(p.status)).count(),
                "Order_Details", details);
    }

    private Map<String, Object> collectPatientOrders(FormRequest r) {
        Patient p = patient(r.get("patient_id"), r.get("client_id"));
        List<Order> orders = ordersOfPatient(p, FormRequest.ints(r.get("orderids")));
        for (Order o : orders) {
            if (Set.of("6", "R").contains(o.status)) throw new Fail("Order " + o.id + " is already " + (o.status.equals("R") ? "rejected" : "delivered"));
        }
        orders.forEach(o -> o.status = "5");
        int saved = saveFiles(r).size();
        settle(p);
        return ok("Orders collected: " + orders.size() + " orders, " + saved + " files saved");
    }

    private Map<String, Object> rejectPatientOrders(FormRequest r) {
        List<Integer> reasonId = FormRequest.ints(r.get("reason"));
        Reason reason = reasonId.size() == 1 ? data.reasons.get(reasonId.get(0)) : null;
        if (reason == null) throw new Fail("Unknown reject reason '" + r.get("reason") + "'");
        Patient p = patient(r.get("patient_id"), r.get("client_id"));
        List<Integer> ids = FormRequest.ints(r.get("orderids"));
        List<Order> orders = ids.isEmpty() ? ordersOf(p).stream().filter(LabServer::open).toList() : ordersOfPatient(p, ids);
        if (orders.isEmpty()) throw new Fail("Patient " + p.id + " has no open orders to reject");
        orders.forEach(o -> o.status = "R");
        settle(p);
        return ok(orders.size() + " orders rejected: " + reason.reason);
    }

    private Map<String, Object> batchDropCollection(FormRequest r) {
        Order o = order(r.get("order_id"));
        List<Integer> total = FormRequest.ints(r.get("totalpatients"));
        if (total.size() != 1 || total.get(0) < 0 || total.get(0) > 100) throw new Fail("totalpatients must be a number from 0 to 100");
        o.batchDrop = Map.of("tech_id", r.get("tech_id"), "client_id", r.get("client_id"),
                "totalpatients", String.valueOf(total.get(0)), "drawdate", r.get("drawdate"), "notes", r.get("notes"));
        return ok("Batch drop of " + total.get(0) + " patients recorded on order " + o.id);
    }

    private Map<String, Object> patientOrders(FormRequest r) {
        Patient p = patient(r.get("patient_id"), r.get("client_id"));
        String clientName = data.clients.get(p.clientId).name;
        List<Object> list = ordersOf(p).stream().filter(o -> !o.status.equals("R"))
                .map(o -> (Object) obj("order_id", String.valueOf(o.id), "client_name", clientName, "prime_insurance_id", o.primeInsuranceId)).toList();
        return obj("status", "OK", "orders", list);
    }

    private Map<String, Object> orderSubjects(FormRequest r) {
        Order o = order(r.get("order_id"));
        List<Object> list = o.messages.stream().map(m -> (Object) obj("subject", m.subject, "message", m.message)).toList();
        return obj("status", "OK", "order_code", o.ordercode, "subjects", list);
    }

    private Map<String, Object> missedDraw(FormRequest r) {
        Order o = order(r.get("order_id"));
        if (r.get("notes").isEmpty()) throw new Fail("Notes are required for a missed draw");
        o.messages.add(new Message("Missed draw", r.get("notes")));
        return ok("Missed draw recorded on order " + o.ordercode);
    }

    // ---- labels ----------------------------------------------------------------------------------

    private Map<String, Object> patientZpl(FormRequest r) {
        Patient p = patient(r.get("patient_id"), r.get("client_id"));
        StringBuilder zpl = new StringBuilder("^XA\n^FO50,50^A0N,40,40^FD" + p.name + "^FS\n^FO50,100^BCN,80,Y,N,N^FD" + p.id + "^FS\n");
        int y = 220;
        for (Order o : ordersOf(p)) {
            if (!Set.of("6", "R").contains(o.status)) {
                zpl.append("^FO50,").append(y).append("^A0N,30,30^FD").append(o.ordercode).append(" ").append(o.labtestcode).append("^FS\n");
                y += 40;
            }
        }
        return zplLink("patient_" + p.id + ".zpl", zpl.append("^XZ\n").toString());
    }

    private Map<String, Object> orderZpl(FormRequest r) {
        Order o = order(r.get("order_id"));
        Patient p = data.patients.get(o.patientId);
        String zpl = "^XA\n^FO50,50^A0N,40,40^FD" + p.name + "^FS\n^FO50,100^BCN,80,Y,N,N^FD" + o.id + "^FS\n"
                + "^FO50,220^A0N,30,30^FD" + o.ordercode + " " + o.labtestcode + " lab " + r.get("labid") + "^FS\n^XZ\n";
        return zplLink("order_" + o.id + ".zpl", zpl);
    }

    private Map<String, Object> zplLink(String fileName, String zpl) {
        zplFiles.put(fileName, zpl);
        return obj("status", "OK", "link", baseUrl() + "zpl/" + fileName);
    }

    // ---- patients added on site ------------------------------------------------------------------

    private Map<String, Object> patientsData(FormRequest r) {
        Client c = client(r.get("client_id"));
        List<Object> tubes = data.tubes.values().stream().map(t -> (Object) obj("tube_name", t.name, "testtube_id", t.id)).toList();
        List<Object> patients = patientsOf(c).stream()
                .map(p -> (Object) obj("patient_id", p.id, "patient_name", p.name, "patient_dob", p.dob)).toList();
        return obj("status", "OK", "patientdatadetails", obj("testtubedata", tubes, "patientdata", patients));
    }

    private Map<String, Object> addPatientData(FormRequest r) {
        Client c = client(r.get("client_id"));
        if (r.get("patient_first_name").isEmpty()) throw new Fail("First name is required");
        if (r.get("patient_dob").isEmpty()) throw new Fail("Date of birth is required");
        Patient p = new Patient();
        p.id = String.valueOf(data.patients.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        p.clientId = c.id;
        p.name = Stream.of(r.get("patient_first_name"), r.get("patient_middle_name"), r.get("patient_last_name"))
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
        p.dob = r.get("patient_dob");
        p.gender = r.get("patient_gender");
        p.status = "4";
        p.orderType = 2;
        data.patients.put(p.id, p);
        return obj("status", "OK", "patientdatadetails", List.of(obj("patient_id", p.id, "patient_name", p.name, "patient_dob", p.dob)));
    }

    private Map<String, Object> collectNewPatientsData(FormRequest r) {
        Client c = client(r.get("client_id"));
        List<String> pids = Arrays.stream(r.get("patient_ids").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        if (pids.isEmpty()) throw new Fail("No patient_ids given");
        pids.forEach(id -> patient(id, c.id));
        Order order = order(r.get("orderids"));
        if (!data.patients.get(order.patientId).clientId.equals(c.id)) throw new Fail("Order " + order.id + " is not of client " + c.id);
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (String pid : pids) {
            rows.put(pid, obj("patient_id", pid, "order_id", order.id, "draw_date", r.get("draw_date"),
                    "locality", "", "tubes", new ArrayList<String>(), "attachment", ""));
        }
        for (String item : r.get("draw_locality").split(",")) {
            if (item.isBlank()) continue;
            String[] parts = item.trim().split("_", 2);
            if (parts.length != 2 || !rows.containsKey(parts[0])) throw new Fail("Bad draw_locality entry '" + item + "'");
            rows.get(parts[0]).put("locality", parts[1]);
        }
        for (String item : r.get("tube_drawn").split("[,@]")) {
            if (item.isBlank()) continue;
            String[] parts = item.trim().split("_");
            if (parts.length != 3 || !rows.containsKey(parts[0])) throw new Fail("Bad tube_drawn entry '" + item + "'");
            List<Integer> tube = FormRequest.ints(parts[1]), qty = FormRequest.ints(parts[2]);
            if (tube.size() != 1 || !data.tubes.containsKey(tube.get(0))) throw new Fail("Unknown tube id '" + parts[1] + "'");
            if (qty.size() != 1) throw new Fail("Bad tube quantity '" + parts[2] + "'");
            @SuppressWarnings("unchecked") List<String> tubes = (List<String>) rows.get(parts[0]).get("tubes");
            tubes.add(data.tubes.get(tube.get(0)).name + " x" + qty.get(0));
        }
        List<String> saved = saveFiles(r);
        for (int i = 0; i < r.files.size(); i++) {
            String pid = r.files.get(i).fileName().split("_", 2)[0];
            if (rows.containsKey(pid)) rows.get(pid).put("attachment", saved.get(i));
        }
        newPatientCollections.addAll(rows.values());
        order.status = "5";
        settle(data.patients.get(order.patientId));
        return ok("Collection saved for " + rows.size() + " patients");
    }
}
