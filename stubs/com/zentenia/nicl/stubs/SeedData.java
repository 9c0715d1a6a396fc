/*
 * Reads seed.json with Gson, mapping snake_case keys onto the nested record classes, then indexes
 * each list by id into insertion-ordered maps, so a duplicate id keeps the later entry. The
 * class-path resource wins; otherwise the first regular file among the labserver.seed property,
 * stubs/seed.json and seed.json is read, and failure becomes IllegalStateException.
 */
package com.zentenia.nicl.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** The server's state: read from seed.json (snake_case keys), then changed in memory by the endpoints. */
final class SeedData {
    static final class Tech { String id, name; }
    static final class Lab { int id; String name; }
    static final class Reason { int id; String reason; }
    static final class Tube { int id; String name; }
    static final class Message {
        String subject, message;
        Message(String subject, String message) { this.subject = subject; this.message = message; }
    }

    static final class Client {
        String id, techId, name, phone, address, latitude, longitude, status, clientTransfer;
        String elapsedTime = "", requestedDrawTime = "", clientType = "", servicehubName = "", visitClientId = "";
        int statOrder, clientTypeStatus, drawtimepicture, warningstatus, validValue;
        boolean validate;
    }

    static final class Patient {
        String id, clientId, name, dob, status, room = "", urgency = "", orderValidate = "0", gender = "";
        String elapsedTime = "", drawtime = "";
        int orderType = 1, statOrder, drawtimepicture, warningstatus;
    }

    /** Order status: "0" open, "5" collected, "6" delivered, "R" rejected. */
    static final class Order {
        int id;
        String patientId, ordercode, labtestcode, labtestname, primeInsuranceId = "", status = "0";
        List<Message> messages = new ArrayList<>();
        Map<String, String> batchDrop, delivery;
    }

    private static final class Json {
        List<Tech> technicians; List<Lab> laboratories; List<Reason> rejectReasons; List<Tube> tubeTypes;
        List<Client> clients; List<Patient> patients; List<Order> orders;
    }

    final Map<String, Tech> techs = new LinkedHashMap<>();
    final Map<Integer, Lab> labs = new LinkedHashMap<>();
    final Map<Integer, Reason> reasons = new LinkedHashMap<>();
    final Map<Integer, Tube> tubes = new LinkedHashMap<>();
    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, Patient> patients = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();

    /** Loads "/seed.json" from the class path, else the file named by -Dlabserver.seed, stubs/seed.json or seed.json. */
    static SeedData load() {
        try (InputStream in = open(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Json j = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create().fromJson(reader, Json.class);
            SeedData d = new SeedData();
            j.technicians.forEach(t -> d.techs.put(t.id, t));
            j.laboratories.forEach(l -> d.labs.put(l.id, l));
            j.rejectReasons.forEach(r -> d.reasons.put(r.id, r));
            j.tubeTypes.forEach(t -> d.tubes.put(t.id, t));
            j.clients.forEach(c -> d.clients.put(c.id, c));
            j.patients.forEach(p -> d.patients.put(p.id, p));
            j.orders.forEach(o -> d.orders.put(o.id, o));
            return d;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = SeedData.class.getResourceAsStream("/seed.json");
        if (in != null) return in;
        for (String name : new String[] {System.getProperty("labserver.seed", ""), "stubs/seed.json", "seed.json"}) {
            if (!name.isEmpty() && Files.isRegularFile(Path.of(name))) return Files.newInputStream(Path.of(name));
        }
        throw new IOException("seed.json is neither on the class path nor in the working directory");
    }
}
