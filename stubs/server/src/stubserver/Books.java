/*
 * Part of the stand-in library server (see LibraryServer): the books of data/books.json and their
 * content folders data/books/<id>/content/. Feed entries, downloads and search text are computed
 * from those files on each request.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request builds a new Books from books.json, and every other method takes one of its maps as
 * the book b. payload reads the first PDF in sorted path order for formats 4 to 6. For other
 * formats it zips every file under content/, with media.json given absolute URLs. It then encrypts
 * the result with the book's key unless the book is unencrypted or its format is 10 or above.
 * feedEntry calls payload only to measure its length, so each /api/publications request builds the
 * payload of every book. search and mediaListed read the files under content/ anew on each call.
 */
final class Books {
    private static final Pattern TOC_HREF = Pattern.compile("<a\\s[^>]*href=\"([^\"]+)\"");
    final Path dir;
    final List<Map<String, Object>> list = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Books(Path data) throws IOException {
        dir = data.resolve("books");
        for (Object o : (List<Object>) Json.parse(Files.readString(data.resolve("books.json")))) {
            list.add((Map<String, Object>) o);
        }
    }

    Map<String, Object> find(String id) {
        for (Map<String, Object> b : list) {
            if (String.valueOf(b.get("id")).equals(id)) return b;
        }
        return null;
    }

    static boolean flag(Map<String, Object> b, String key) {
        return Boolean.TRUE.equals(b.get(key));
    }

    static int format(Map<String, Object> b) {
        return ((Number) b.get("format")).intValue();
    }

    /** Free or public books are open to everyone; paid books are never bought here. */
    static boolean accessAllowed(Map<String, Object> b) {
        return flag(b, "isFree") || flag(b, "isPublic");
    }

    Path content(Map<String, Object> b) {
        return dir.resolve(String.valueOf(b.get("id"))).resolve("content");
    }

    private List<Path> files(Path root) throws IOException {
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** The bytes the app downloads: the PDF for types 4-6, else a zip of content/, AES/ECB zero-padded when encrypted. */
    byte[] payload(Map<String, Object> b, String base) throws Exception {
        int format = format(b);
        Path content = content(b);
        byte[] plain;
        if (format >= 4 && format <= 6) {
            plain = Files.readAllBytes(files(content).stream().filter(p -> p.toString().endsWith(".pdf")).findFirst().get());
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                for (Path p : files(content)) {
                    String name = content.relativize(p).toString().replace('\\', '/');
                    ZipEntry e = new ZipEntry(name);
                    e.setTime(Files.getLastModifiedTime(p).toMillis());
                    zip.putNextEntry(e);
                    zip.write(name.equals("media.json") ? absoluteMediaUrls(p, base) : Files.readAllBytes(p));
                    zip.closeEntry();
                }
            }
            plain = bos.toByteArray();
        }
        if (!flag(b, "encrypted") || format >= 10) return plain;
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((String) b.get("key")).getBytes(StandardCharsets.UTF_8), "AES"));
        return c.doFinal(padded);
    }

    /** media.json names its files by server path; the copy sent to the app gets absolute URLs. */
    @SuppressWarnings("unchecked")
    private static byte[] absoluteMediaUrls(Path mediaJson, String base) throws IOException {
        List<Object> items = (List<Object>) Json.parse(Files.readString(mediaJson));
        for (Object o : items) {
            Map<String, Object> m = (Map<String, Object>) o;
            String url = String.valueOf(m.get("url"));
            if (url.startsWith("/")) m.put("url", base + url);
        }
        return Json.write(items).getBytes(StandardCharsets.UTF_8);
    }

    /** Whether /media/<id>/<name> is listed in the book's media.json. */
    @SuppressWarnings("unchecked")
    boolean mediaListed(Map<String, Object> b, String path) throws IOException {
        Path mediaJson = content(b).resolve("media.json");
        if (!Files.exists(mediaJson)) return false;
        for (Object o : (List<Object>) Json.parse(Files.readString(mediaJson))) {
            if (path.equals(((Map<String, Object>) o).get("url"))) return true;
        }
        return false;
    }

    /** {"<toc href>": "<plain text of the chapter>"} for chapter books; empty for the others. */
    Map<String, Object> search(Map<String, Object> b) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        Path inc = content(b).resolve("inc");
        Path toc = Files.exists(inc.resolve("toc.html")) ? inc.resolve("toc.html") : inc.resolve("toc.js");
        if (!Files.exists(toc)) return out;
        Matcher m = TOC_HREF.matcher(Files.readString(toc));
        while (m.find()) {
            Path chapter = content(b).resolve(m.group(1)).normalize();
            if (chapter.startsWith(content(b)) && Files.isRegularFile(chapter)) {
                out.put(m.group(1), plainText(Files.readString(chapter)));
            }
        }
        return out;
    }

    static String plainText(String html) {
        String t = html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return t.replaceAll("\\s+", " ").trim();
    }

    /** One entry of /api/publications; sizes and dates come from the files. */
    @SuppressWarnings("unchecked")
    Map<String, Object> feedEntry(Map<String, Object> b, String base) throws Exception {
        Object id = b.get("id");
        String cover = base + "/cover/" + id + ".png";
        long size = payload(b, base).length;
        long modified = 0;
        for (Path p : files(dir.resolve(String.valueOf(id)))) {
            modified = Math.max(modified, Files.getLastModifiedTime(p).toMillis());
        }
        Map<String, Object> translations = new LinkedHashMap<>();
        translations.put("en", translation("en", cover, b));
        Map<String, Object> more = (Map<String, Object>) b.getOrDefault("translations", Map.of());
        for (Map.Entry<String, Object> t : more.entrySet()) {
            translations.put(t.getKey(), translation(t.getKey(), cover, (Map<String, Object>) t.getValue()));
        }
        List<Object> categories = (List<Object>) b.getOrDefault("showInCategories", List.of());
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id);
        e.put("name", b.get("name"));
        e.put("translations", translations);
        e.put("version", b.getOrDefault("version", 1L));
        e.put("format", format(b));
        e.put("cover", cover);
        e.put("link", base + "/content/" + id);
        e.put("lastupdate", modified / 1000);
        e.put("approved", b.getOrDefault("approved", true));
        e.put("encrypted", flag(b, "encrypted"));
        e.put("key", b.getOrDefault("key", ""));
        e.put("isFree", flag(b, "isFree"));
        e.put("price", b.getOrDefault("price", 0L));
        e.put("isPublic", flag(b, "isPublic"));
        e.put("accessAllowedOnDevice", accessAllowed(b));
        e.put("accessAllowed", accessAllowed(b));
        e.put("categoryId", categories.isEmpty() ? 0L : categories.get(0));
        for (String k : new String[] {"author", "publisher", "year", "isbnIos", "isbnAndroid", "isbnWeb", "isbnWindows"}) {
            e.put(k, b.getOrDefault(k, ""));
        }
        e.put("isDemo", flag(b, "isDemo"));
        e.put("demoPublicationId", b.getOrDefault("demoPublicationId", 0L));
        e.put("annotation", b.getOrDefault("annotation", ""));
        e.put("fileSize", size);
        e.put("fileSizeHumanReadable", size < 1024 ? size + " B"
                : size < 1 << 20 ? String.format("%.1f KB", size / 1024.0) : String.format("%.1f MB", size / 1048576.0));
        e.put("showInCategories", categories);
        e.put("tags", b.getOrDefault("tags", List.of()));
        return e;
    }

    private static Map<String, Object> translation(String lang, String cover, Map<String, Object> t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("language", lang.toUpperCase());
        m.put("cover", cover);
        m.put("name", t.get("name"));
        m.put("annotation", t.getOrDefault("annotation", ""));
        return m;
    }
}
