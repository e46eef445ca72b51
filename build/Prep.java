// Build step (run by exec-maven-plugin with the build's JDK): unpacks the AndroidX/Material AARs
// that Maven copied, puts their classes on the class path, links all resources with Debian's aapt 1,
// writes the libraries' R classes, BuildConfig, Robolectric's test config, and the stand-ins' TLS
// keystore and hosts file.
// Args: <aar dir> <build dir> <project dir> <debug> <stand-ins' keystore>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]), base = Paths.get(args[2]);
        boolean debug = Boolean.parseBoolean(args[3]);
        Path classes = out.resolve("classes"), libRes = out.resolve("aar-res"), gen = out.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Map<String, String> macros = new HashMap<>();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = libRes.resolve(name);
            String pkg = null;
            deleteTree(res);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path to = res.resolve(n);
                        Files.createDirectories(to.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (p.find()) pkg = p.group(1);
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                resDirs.add(res.resolve("res"));
                packages.add(pkg);
                collectMacros(res.resolve("res"), macros);
            }
        }
        for (Path res : resDirs) rewrite(res, macros);

        Path apk = out.resolve("resources.ap_");
        // aapt 1 knows API 29's attribute values only; Robolectric reads the manifest itself.
        Path manifest = out.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
                .replace(" android:foregroundServiceType=\"systemExempted\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "-M", manifest.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("--auto-add-overlay", "--extra-packages", String.join(":", new LinkedHashSet<>(packages)),
                "-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString(), "--non-constant-id"));
        run(cmd);
        // The committed R.java is the app's own; aapt's copy goes.
        Files.deleteIfExists(gen.resolve("com/drarotec/control/R.java"));
        // The libraries' R classes go straight to the class path (compiled here, not read by kotlinc).
        List<String> rs;
        try (Stream<Path> s = Files.walk(gen)) {
            rs = s.filter(p -> p.endsWith("R.java")).map(Path::toString).collect(Collectors.toList());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "--release", "17", "-d", classes.toString()));
        javac.addAll(rs);
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of library R classes failed");
        for (String r : rs) Files.delete(Paths.get(r));

        Path bc = gen.resolve("com/drarotec/control/BuildConfig.java");
        Files.createDirectories(bc.getParent());
        Files.writeString(bc, "package com.drarotec.control;\n\npublic final class BuildConfig {\n"
                + "    public static final boolean DEBUG = " + debug + ";\n"
                + "    public static final String APPLICATION_ID = \"com.drarotec.control\";\n"
                + "    public static final int VERSION_CODE = " + manifestValue(manifest, "versionCode") + ";\n"
                + "    public static final String VERSION_NAME = \"" + manifestValue(manifest, "versionName") + "\";\n}\n");

        Path cfg = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.drarotec.control\n");

        // SQLCipher's stand-in native library, for the app's System.loadLibrary("sqlcipher").
        Path so = out.resolve("native/libsqlcipher.so");
        Files.createDirectories(so.getParent());
        run(List.of("cc", "-shared", "-fPIC", "-o", so.toString(), base.resolve("stubs/sqlcipher/native/sqlcipher.c").toString()));

        // The stand-ins in stubs/ answer for these names on this machine.
        Files.writeString(out.resolve("hosts"),
                "127.0.0.1 localhost relay.example downloads.example preview.example\n::1 localhost\n");
        Path ks = Paths.get(args[4]);
        if (!Files.exists(ks)) {
            Files.createDirectories(ks.getParent());
            run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "stub",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=relay.example",
                    "-ext", "SAN=dns:relay.example,dns:downloads.example,dns:preview.example"));
        }
    }

    static void unjar(InputStream raw, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(raw)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) continue;
                Path to = dest.resolve(e.getName()).normalize();
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        Pattern p = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmlFiles(res)) {
            Matcher m = p.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** The text rewrites that let aapt 1 (Android 10) read current library resources. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path dir : s.collect(Collectors.toList())) {
                Matcher v = Pattern.compile("-v(\\d+)").matcher(dir.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > 29) deleteTree(dir);
            }
        }
        Set<String> ids = new TreeSet<>();
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmlFiles(res)) {
            String t = Files.readString(f), o = t;
            Matcher m = plusId.matcher(t);
            while (m.find()) ids.add(m.group(1));
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            m = macroRef.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            t = sb.toString();
            m = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(t);
            sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            m.appendTail(sb);
            t = sb.toString();
            t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            t = dedupeStyleables(t);
            if (!t.equals(o)) Files.writeString(f, t);
        }
        if (!ids.isEmpty()) {
            Path f = res.resolve("values/zz_generated_ids.xml");
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.writeString(f, sb.append("</resources>\n").toString());
        }
    }

    static String dedupeStyleables(String t) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(?:[^>]*/>|[^>]*>.*?</attr>)").matcher(m.group());
            StringBuilder inner = new StringBuilder();
            while (a.find()) a.appendReplacement(inner, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(inner);
            m.appendReplacement(sb, Matcher.quoteReplacement(inner.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    /** The manifest's android:versionCode or versionName, as Android's BuildConfig carries them. */
    static String manifestValue(Path manifest, String attr) throws IOException {
        Matcher m = Pattern.compile("android:" + attr + "=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no android:" + attr + " in the manifest");
        return m.group(1);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
