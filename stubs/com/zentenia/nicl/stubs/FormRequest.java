package com.zentenia.nicl.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

/** A parsed POST body: the form fields and uploaded files of a url-encoded or multipart/form-data request. */
final class FormRequest {
    record Upload(String field, String fileName, byte[] bytes) {}

    final Map<String, String> fields = new LinkedHashMap<>();
    final List<Upload> files = new ArrayList<>();

    /** The trimmed value of a field, "" when it is missing. */
    String get(String name) {
        String v = fields.get(name);
        return v == null ? "" : v.trim();
    }

    /** Every integer written in the text, e.g. "[12, 15]" or "12,15" give 12 and 15. */
    static List<Integer> ints(String text) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("-?\\d+").matcher(text);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    static FormRequest parse(String contentType, byte[] body) {
        FormRequest r = new FormRequest();
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/form-data")) {
            r.parseMultipart(headerParam(ct, "boundary"), body);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                r.fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    /** Splits the body on "--boundary"; ISO-8859-1 maps bytes to chars one to one, so file bytes survive. */
    private void parseMultipart(String boundary, byte[] body) {
        if (boundary == null) return;
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos + delim.length());
            int end = start < 0 ? -1 : s.indexOf("\r\n" + delim, start);
            if (end < 0) return;
            String part = s.substring(start + 2, end);
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? part : part.substring(0, split);
            byte[] content = (split < 0 ? "" : part.substring(split + 4)).getBytes(StandardCharsets.ISO_8859_1);
            String disposition = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line;
            }
            String name = headerParam(disposition, "name"), fileName = headerParam(disposition, "filename");
            if (name != null) {
                if (fileName != null) files.add(new Upload(name, fileName, content));
                else fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    /** The value of key=value or key="value" in a header such as Content-Type or Content-Disposition. */
    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)[;:\\s]" + Pattern.quote(key) + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }
}
