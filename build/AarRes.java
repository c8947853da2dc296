/*
 * Drives a resource build in a fixed order: key=value arguments fill the static opt map that every
 * helper reads, AARs are exploded and their jars unpacked, library res folders are rewritten in
 * place, the app res is copied to a work folder, and aapt runs once or twice. When checked-in R
 * files are given, a first aapt run only lists which types and names exist, so that a public.xml
 * pinning every type id and pinned name can be written before the real run. After the real run the
 * generated R files are checked against the checked-in ones, then trimmed per library or moved
 * aside.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin) as a single-file Java program:
 *   java build/AarRes.java key=value ...
 *
 * 1. explodes every AAR listed in mainAars / testAars (files written by dependency:build-classpath)
 *    into target/aar/NAME, and unpacks classes.jar + libs/*.jar into classes / testClasses;
 * 2. makes the library res/ folders digestible for aapt v1 (API 29 framework):
 *    drops -vNN folders with NN > maxApi, turns <id name=x/> into <item type="id" name=x/>,
 *    strips format= from redeclared android: attrs, inlines <macro>s, renames android: attrs
 *    unknown to the framework (e.g. android:lStar -> android_lStar) and drops such XML attributes;
 * 3. copies the app res (res/navigation/X.xml becomes xml/navigation_X.xml plus a
 *    <item type="navigation" name="X">@xml/navigation_X</item> alias, since aapt v1 knows no
 *    navigation folder) and writes values/public.xml + ids.xml from the checked-in R.java files
 *    given in pinnedR, so aapt assigns exactly their ids;
 * 4. runs aapt package, producing the resource apk and the R classes, then deletes the generated
 *    R.java of the packages listed in dropR (their checked-in R is compiled instead).
 */
public class AarRes {
    /**
     * Filled only by main from the arguments; a later argument with the same key replaces an
     * earlier one. Required keys are read through req, optional ones through getOrDefault with
     * their defaults.
     */
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Each argument must contain '=': without one indexOf gives -1 and substring throws. Only
        // the first '=' splits, so a value may itself contain '='.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        Path target = Path.of(req("target"));
        Path aarRoot = target.resolve("aar");
        // Cleared first because unzip only overwrites, so files left by an earlier run under the
        // same AAR name would otherwise survive.
        deleteTree(aarRoot);
        List<Path> mainAars = readList(req("mainAars"));
        List<Path> testAars = readList(opt.getOrDefault("testAars", ""));
        // An AAR on both lists is handled only as a main one, so its classes go to classes and not
        // also to testClasses.
        testAars.removeAll(mainAars);

        List<Path> libs = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = aarRoot.resolve("main").resolve(stripExt(aar));
            unzip(aar, dir);
            // All main AARs unpack into the same classes folder in list order, so a class present
            // in two AARs ends up as the later AAR's copy.
            unpackJars(dir, Path.of(req("classes")));
            // Only main AARs feed resources and R packages; test-only AARs contribute classes
            // alone.
            libs.add(dir);
        }
        for (Path aar : testAars) {
            Path dir = aarRoot.resolve("test").resolve(stripExt(aar));
            unzip(aar, dir);
            unpackJars(dir, Path.of(req("testClasses")));
        }

        Path framework = Path.of(req("framework"));
        // Needs the aapt binary already, since the attr names come from dumping the framework apk.
        Set<String> frameworkAttrs = frameworkAttrs(framework);
        int maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));

        List<Path> libRes = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // A res folder with no regular file anywhere below it is left out, so aapt never gets
            // an empty -S.
            if (Files.isDirectory(res) && hasFiles(res)) libRes.add(res);
            Path rtxt = lib.resolve("R.txt");
            // A library gets its own R package only if its R.txt is non-empty and its manifest
            // names a package; duplicates are listed once, keeping first-seen order for
            // --extra-packages.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }
        Map<String, String> macros = new HashMap<>();
        // Macros of all libraries are gathered before any folder is sanitized, because sanitize
        // deletes the <macro> definitions it would otherwise read; the one shared map also lets a
        // reference in one library expand to a macro from another. A name defined twice keeps the
        // value read last.
        for (Path res : libRes) collectMacros(res, macros);
        for (Path res : libRes) sanitize(res, maxApi, frameworkAttrs, macros);

        // app resources
        Path appResOut = target.resolve("aapt/app-res");
        deleteTree(appResOut);
        Path appRes = Path.of(req("res"));
        // A missing app res folder is allowed; the values folder is created anyway because the pin
        // files are written there.
        if (Files.isDirectory(appRes)) copyAppRes(appRes, appResOut);
        Files.createDirectories(appResOut.resolve("values"));
        List<String> pinnedFiles = list(opt.getOrDefault("pinnedR", ""));
        // An empty pinnedR gives an empty pins map, which skips the pass-1 run below.
        Map<String, Map<String, Integer>> pins = readPins(pinnedFiles);
        // R field names have '_' where style names have '.': give public.xml the real style names
        Map<String, String> styleNames = new HashMap<>();
        // Only the app's own styles are scanned. Example: <style name="Theme.App.Dark"> maps
        // Theme_App_Dark back to Theme.App.Dark; a pinned style with no match keeps its
        // underscores.
        for (Path f : xmlFiles(appResOut)) {
            Matcher sm = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
            while (sm.find()) styleNames.put(sm.group(1).replace('.', '_'), sm.group(1));
        }
        if (pins.containsKey("style")) {
            Map<String, Integer> fixed = new TreeMap<>();
            pins.get("style").forEach((k, v) -> fixed.put(styleNames.getOrDefault(k, k), v));
            pins.put("style", fixed);
        }

        Path gen = Path.of(req("gen"));
        Path apk = Path.of(req("apk"));
        Files.createDirectories(apk.getParent());
        // Shared prefix of both aapt runs: -m makes package folders under -J, and the app res is
        // the first -S, which aapt gives precedence over the library folders added next.
        List<String> base = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", req("manifest"), "-S", appResOut.toString()));
        for (Path r : libRes) { base.add("-S"); base.add(r.toString()); }
        base.addAll(List.of("-I", framework.toString()));

        Map<String, Integer> typeIds = new TreeMap<>();
        // Without pins aapt picks every id itself and no public.xml is written.
        if (!pins.isEmpty()) {
            // pass 1, nothing pinned but the ids: which types and names will the table hold?
            writePublic(pins, Map.of(), appResOut.resolve("values"), false);
            Path pass1 = target.resolve("aapt/pass1");
            deleteTree(pass1);
            Files.createDirectories(pass1);
            List<String> cmd1 = new ArrayList<>(base);
            cmd1.addAll(List.of("-J", pass1.toString()));
            aapt(cmd1, target.resolve("aapt/command-pass1.txt"));
            Path r1;
            // With -m the R.java lands under package folders; the first one found is taken, and
            // orElseThrow stops the build if aapt wrote none.
            try (Stream<Path> st = Files.walk(pass1)) { r1 = st.filter(x -> x.endsWith("R.java")).findFirst().orElseThrow(); }
            Map<String, List<String>> present = readNames(r1);
            // every type gets a fixed type id: aapt v1 insists that type 0x01 is attr or empty, so when the
            // pinned attr ids are 0x7fTT.... (TT > 1) the slots below TT must stay empty
            for (Map.Entry<String, Map<String, Integer>> e : pins.entrySet())
                typeIds.put(e.getKey(), (e.getValue().values().iterator().next() >> 16) & 0xff);
            // The loop above takes each pinned type's byte from its first id, which readPins made
            // equal for all ids of that type; e.g. (0x7f030012 >> 16) & 0xff = 3. An unpinned attr
            // that the resources define is then forced into slot 1.
            int attrSlot = typeIds.getOrDefault("attr", 0);
            if (attrSlot == 0 && present.containsKey("attr")) {
                // Another pinned type already holds 0x01, so attr can't take it and the build
                // stops here.
                if (typeIds.containsValue(1)) throw new IllegalStateException("type id 0x01 is pinned but attr is not");
                typeIds.put("attr", attrSlot = 1);
            }
            Map<String, Integer> extra = new TreeMap<>();
            // Free slots are searched upward from the attr slot (or 1), skipping every taken one.
            // Example: attr pinned at 3 and string at 4: the first unpinned type in name order
            // gets 5, leaving 1 and 2 empty.
            int slot = Math.max(attrSlot, 1);
            for (String type : present.keySet()) {
                if (typeIds.containsKey(type)) {
                    // A type with a slot but no pins can only be the attr just forced to 0x01; it
                    // still needs a public entry to hold that slot.
                    if (!pins.containsKey(type)) extra.put(type, typeIds.get(type));
                    continue;
                }
                while (typeIds.containsValue(slot)) slot++;
                typeIds.put(type, slot);
                extra.put(type, slot);
            }
            Map<String, String> reps = new TreeMap<>();
            // Each unpinned type is fixed by pinning its first pass-1 name to entry 0 of its slot,
            // stored as name=decimal; e.g. slot 5 gives 0x7f000000 | (5 << 16) = 0x7f050000.
            for (Map.Entry<String, Integer> e : extra.entrySet())
                reps.put(e.getKey(), present.get(e.getKey()).get(0) + "=" + (0x7f000000 | (e.getValue() << 16)));
            // only what res/ defines is pinned: an R.java entry with no resource behind it stays unused
            for (Map.Entry<String, Map<String, Integer>> e : pins.entrySet()) {
                // Pinned ids are never dropped: the ids file written alongside declares each of
                // them.
                if (e.getKey().equals("id")) continue;
                List<String> names = present.getOrDefault(e.getKey(), List.of());
                // Style names carry dots again after the mapping above, so they are compared with
                // '.' turned to '_', the way pass 1's R.java spells them.
                e.getValue().keySet().removeIf(n -> !names.contains(n.replace('.', '_')));
                // a pinned type that res/ does not define yet still keeps its slot
                if (e.getValue().isEmpty() && !names.isEmpty())
                    reps.put(e.getKey(), names.get(0) + "=" + (0x7f000000 | (typeIds.get(e.getKey()) << 16)));
            }
            // Second write adds zz_public.xml with the pruned pins plus the slot-fixing entries;
            // its ids file matches the pass-1 one, since ids were not pruned.
            writePublic(pins, reps, appResOut.resolve("values"), true);
        }

        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(base);
        // Joined with ':' into one argument; aapt writes an R.java for each listed package besides
        // the manifest one.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-F", apk.toString(), "-J", gen.toString()));
        // Without an assets option, or when the path isn't a folder, no -A is passed.
        Path assets = Path.of(opt.getOrDefault("assets", "/nonexistent"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        aapt(cmd, target.resolve("aapt/command.txt"));

        // the checked-in R classes must agree with the table aapt wrote, styleables included
        List<String> problems = new ArrayList<>();
        // Must follow the real aapt run, since it reads the R files that run wrote under gen.
        for (String rf : pinnedFiles) verify(Path.of(rf), gen, problems);
        if (!problems.isEmpty()) {
            problems.forEach(x -> System.err.println("[AarRes] " + x));
            throw new IllegalStateException(problems.size() + " checked-in R values differ from the resource table");
        }
        // aapt v1 writes the whole table into every R; cut each library R down to the symbols in its R.txt
        if (!"false".equals(opt.get("trimLibraryR"))) {
            String appPkg = manifestPackage(Path.of(req("manifest")));
            // Every value is taken from the app package's R, so each library R reports the same
            // ids as the app R. The manifest must name a package, or this line fails.
            Map<String, String> full = rValues(Files.readString(gen.resolve(appPkg.replace('.', '/')).resolve("R.java")));
            int missing = 0;
            for (Path lib : libs) {
                Path rtxt = lib.resolve("R.txt");
                String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
                // Skipped: libraries without a usable R.txt or package, the app's own package (its
                // full R stays), and dropR packages, whose R is moved aside below.
                if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || pkg == null || pkg.equals(appPkg)
                        || list(opt.getOrDefault("dropR", "")).contains(pkg)) continue;
                missing += writeTrimmedR(pkg, rtxt, full, gen);
            }
            if (missing > 0) System.out.println("[AarRes] " + missing + " R.txt symbols have no resource (left out)");
        }
        // Each dropR R.java is moved out of gen into target/aapt with a .generated suffix,
        // replacing a copy from an earlier run; a package aapt wrote nothing for is ignored.
        for (String pkg : list(opt.getOrDefault("dropR", ""))) {
            Path r = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            if (Files.exists(r)) {
                Files.move(r, target.resolve("aapt/R-" + pkg + ".java.generated"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("[AarRes] " + mainAars.size() + " AARs (" + testAars.size() + " test-only), "
                + libRes.size() + " res folders, " + packages.size() + " R packages -> " + apk);
    }

    /**
     * Fails with the key's name for any required option absent from the arguments.
     */
    static String req(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
        return v;
    }

    /**
     * Splits on any run of commas, colons or whitespace; e.g. "a.b, c.d:e.f" gives [a.b, c.d,
     * e.f], and an empty string gives an empty list.
     */
    static List<String> list(String s) {
        return Arrays.stream(s.split("[,:\\s]+")).filter(x -> !x.isBlank()).collect(Collectors.toList());
    }

    /**
     * Reads a file of paths joined by the platform path separator; an empty name or a missing file
     * gives an empty list. The list is mutable, which main needs for removeAll.
     */
    static List<Path> readList(String file) throws IOException {
        if (file.isEmpty() || !Files.exists(Path.of(file))) return new ArrayList<>();
        return Arrays.stream(Files.readString(Path.of(file)).trim().split(File.pathSeparator))
                .filter(x -> !x.isBlank()).map(Path::of).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * E.g. "lib.aar" gives "lib"; a name without .aar is kept whole.
     */
    static String stripExt(Path p) {
        String n = p.getFileName().toString();
        return n.endsWith(".aar") ? n.substring(0, n.length() - 4) : n;
    }

    /**
     * Entries are written in stream order; one whose normalized path falls outside dir, such as a
     * name starting with ../, is skipped. Parent folders are created for each file, since an
     * archive need not list directory entries.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackJars(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libsDir = aarDir.resolve("libs");
        if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
            s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                    Path out = classes.resolve(n).normalize();
                    if (!out.startsWith(classes)) continue;
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Regex over the raw text: returns the package attribute of the first <manifest tag, which may
     * span lines; a missing file or no match gives null.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Runs aapt dump resources on the framework apk and keeps the attr names whose spec ids start
     * with 0x0101. Fewer than 1000 names is treated as a failed dump and stops the build.
     */
    static Set<String> frameworkAttrs(Path framework) throws Exception {
        Process p = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", framework.toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x0101\\p{XDigit}{4} android:attr/(\\w+)").matcher(out);
        while (m.find()) attrs.add(m.group(1));
        if (attrs.size() < 1000) throw new IllegalStateException("could not list framework attrs: " + attrs.size());
        return attrs;
    }

    /**
     * Group 1 is the name, group 2 the body, matched lazily across lines so each macro ends at its
     * own </macro>.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    /**
     * Only files whose folder name starts with values are read; each body is stored trimmed.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static String expandMacro(String v, Map<String, String> macros, int depth) {
        if (depth > 20 || !v.startsWith("@macro/")) return v;
        String r = macros.get(v.substring(7));
        return r == null ? v : expandMacro(r, macros, depth + 1);
    }

    /**
     * Sorted, so files are processed in the same order on every run.
     */
    static List<Path> xmlFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)$");
    /**
     * Groups: 1 text before name, 2 the attr name without android:, 3 text after, 4 a '/' when
     * self-closing, kept in the rewrite.
     */
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\b([^>]*?)name=\"android:(\\w+)\"([^>]*?)(/?)>");
    /**
     * Takes the leading whitespace with the attribute, so dropping it leaves no gap.
     */
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");
    static final Pattern MACRO_REF = Pattern.compile("@macro/(\\w+)");

    /**
     * Rewrites one library res folder in place, in an order that matters: folders above maxApi are
     * deleted first so their ids and files are never scanned, then missing ids are declared, then
     * each XML file is rewritten.
     */
    static void sanitize(Path res, int maxApi, Set<String> fwAttrs, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                Matcher m = API_QUALIFIER.matcher(d.getFileName().toString());
                // Example with maxApi 29: values-v31 is deleted, drawable-v21 and values-night
                // stay.
                if (m.find() && Integer.parseInt(m.group(1)) > maxApi) deleteTree(d);
            }
        }
        // aapt v1 resolves @id/x only if x is already known: declare every id a library mentions
        Set<String> ids = new TreeSet<>();
        for (Path f : xmlFiles(res)) {
            // Any quoted @id/x or @+id/x in any file counts, layouts included.
            Matcher m = Pattern.compile("\"@\\+?id/(\\w+)\"").matcher(Files.readString(f));
            while (m.find()) ids.add(m.group(1));
        }
        for (Path f : xmlFiles(res)) {  // ids a values file declares already (e.g. name="x" type="id") stay as they are
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = Pattern.compile("<item\\s+name=\"(\\w+)\"\\s+type=\"id\"").matcher(Files.readString(f));
            while (m.find()) ids.remove(m.group(1));
        }
        // Nothing is written when every mentioned id is already declared.
        if (!ids.isEmpty()) {
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/zz_aapt1_ids.xml"), "<resources>\n" + ids.stream()
                    .map(i -> "  <item type=\"id\" name=\"" + i + "\"/>").collect(Collectors.joining("\n")) + "\n</resources>\n");
        }
        for (Path f : xmlFiles(res)) {
            String src = Files.readString(f);
            String s = src;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are removed here; their values were captured beforehand in the
                // shared map and are inlined at references further down.
                s = MACRO.matcher(s).replaceAll("");
                // aapt2 accepts fractions in <dimen>, aapt v1 only in an <item format="fraction">
                s = s.replaceAll("<dimen\\s+name=\"(\\w+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // Example: <attr name="android:lStar" format="float"/> with lStar unknown becomes
                // <attr name="android_lStar" format="float|...|fraction"/>, other attributes
                // dropped; with a known name only format is removed and the rest kept.
                Matcher m = ANDROID_ATTR_DECL.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String name = m.group(2);
                    String rest = (m.group(1) + " " + m.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "").trim();
                    String repl = fwAttrs.contains(name)
                            ? "<attr " + (rest.isEmpty() ? "" : rest + " ") + "name=\"android:" + name + "\"" + m.group(4) + ">"
                            : "<attr name=\"android_" + name + "\" format=\"float|integer|boolean|string|reference|color|dimension|fraction\"" + m.group(4) + ">";
                    m.appendReplacement(sb, Matcher.quoteReplacement(repl));
                }
                m.appendTail(sb);
                s = sb.toString();
                // style items for unknown framework attrs: <item name="android:foo">
                Matcher it = Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>").matcher(s);
                StringBuilder sb2 = new StringBuilder();
                while (it.find()) it.appendReplacement(sb2, fwAttrs.contains(it.group(1)) ? Matcher.quoteReplacement(it.group()) : "");
                it.appendTail(sb2);
                s = sb2.toString();
            } else {
                // Outside values, every android: XML attribute the framework lacks is dropped from
                // its element, value and all.
                Matcher m = ANDROID_XML_ATTR.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, fwAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                m.appendTail(sb);
                s = sb.toString();
            }
            // Runs on every file after the other rewrites, replacing each @macro/name with its
            // expanded value; an unknown name stays as written.
            if (s.contains("@macro/")) {
                Matcher m = MACRO_REF.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(expandMacro(m.group(), macros, 0)));
                m.appendTail(sb);
                s = sb.toString();
            }
            // Files whose text did not change are not rewritten.
            if (!s.equals(src)) Files.writeString(f, s);
        }
    }

    /**
     * Copies the app res tree file by file, sorted. Example: navigation/main.xml becomes
     * xml/navigation_main.xml plus an alias; navigation-land/main.xml becomes
     * xml-land/navigation_main.xml with no alias, so each name gets at most one alias.
     */
    static void copyAppRes(Path from, Path to) throws IOException {
        List<String> aliases = new ArrayList<>();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                Path rel = from.relativize(f);
                // Files directly in the res root get an empty dir and are copied like any other
                // file.
                String dir = rel.getParent() == null ? "" : rel.getParent().toString();
                if (dir.equals("navigation") || dir.startsWith("navigation-")) {
                    String name = rel.getFileName().toString().replaceFirst("\\.xml$", "");
                    String xmlDir = "xml" + dir.substring("navigation".length());
                    Path out = to.resolve(xmlDir).resolve("navigation_" + name + ".xml");
                    Files.createDirectories(out.getParent());
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                    if (dir.equals("navigation"))
                        aliases.add("  <item type=\"navigation\" name=\"" + name + "\">@xml/navigation_" + name + "</item>");
                } else {
                    Path out = to.resolve(rel);
                    Files.createDirectories(out.getParent());
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (!aliases.isEmpty()) {
            Files.createDirectories(to.resolve("values"));
            Files.writeString(to.resolve("values/zz_navigation_aliases.xml"),
                    "<resources>\n" + String.join("\n", aliases) + "\n</resources>\n");
        }
    }

    static final Pattern R_CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    /**
     * A value is hex with 0x or decimal, the two forms Integer.decode reads later.
     */
    static final Pattern R_FIELD = Pattern.compile("static\\s+final\\s+int\\s+(\\w+)\\s*=\\s*(0x\\p{XDigit}+|\\d+)\\s*;");
    /**
     * The braces of an int[] initializer, with or without new int[], may span lines.
     */
    static final Pattern R_ARRAY = Pattern.compile("static\\s+final\\s+int\\[\\]\\s+(\\w+)\\s*=\\s*(?:new\\s+int\\[\\]\\s*)?\\{([^}]*)\\}", Pattern.DOTALL);

    /**
     * Logs the command line before starting, so the file holds it even when aapt fails. Output and
     * errors are merged and read fully before waitFor; any output containing error: or ERROR fails
     * the run whatever the exit code.
     */
    static void aapt(List<String> cmd, Path log) throws Exception {
        Files.writeString(log, String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0 || out.contains("error:") || out.contains("ERROR")) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }
    }

    /** type -> name -> id of the int fields of the checked-in R files (styleable left out). */
    static Map<String, Map<String, Integer>> readPins(List<String> rFiles) throws IOException {
        // Tracks the current inner class by the last class header seen, so each header and field
        // must sit on its own line. All files share one map: a name seen twice must carry the same
        // id, compared by value after unboxing.
        Map<String, Map<String, Integer>> pins = new TreeMap<>();
        for (String rf : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(Path.of(rf))) {
                Matcher c = R_CLASS.matcher(line);
                if (c.find()) { type = c.group(1); continue; }
                Matcher f = R_FIELD.matcher(line);
                if (type == null || type.equals("styleable") || !f.find()) continue;
                int id = Integer.decode(f.group(2));
                Integer old = pins.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), id);
                if (old != null && old != id) throw new IllegalStateException(type + "/" + f.group(1) + " pinned twice");
            }
        }
        for (Map.Entry<String, Map<String, Integer>> e : pins.entrySet()) {
            // Example: 0x7f030001 and 0x7f040002 under one type give slots {3, 4} and stop the
            // build; main reads one slot per type from the first id.
            Set<Integer> slots = e.getValue().values().stream().map(i -> (i >> 16) & 0xff).collect(Collectors.toSet());
            if (slots.size() != 1) throw new IllegalStateException("type " + e.getKey() + " pinned to several type ids " + slots);
        }
        return pins;
    }

    /** type -> names, in order, of an aapt generated R.java. */
    static Map<String, List<String>> readNames(Path r) throws IOException {
        // Names keep the order aapt wrote them, so main can take the first name of a type to fix
        // its slot.
        Map<String, List<String>> names = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = R_FIELD.matcher(line);
            if (type != null && !type.equals("styleable") && f.find())
                names.computeIfAbsent(type, k -> new ArrayList<>()).add(f.group(1));
        }
        return names;
    }

    /** public.xml (and ids.xml for the id entries) from the pins; reps: type -> "name=id" to fix a type id. */
    static void writePublic(Map<String, Map<String, Integer>> pins, Map<String, String> reps, Path values,
                            boolean withPublic) throws IOException {
        // Ids go into both files: public.xml pins their values, while the ids file declares them
        // so they exist even when no resource defines them.
        StringBuilder pub = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> t : pins.entrySet())
            for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
                // %08x pads the id to eight hex digits, e.g. 2131034112 becomes 0x7f050000.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), e.getKey(), e.getValue()));
                if (t.getKey().equals("id")) ids.append("  <item type=\"id\" name=\"").append(e.getKey()).append("\"/>\n");
            }
        for (Map.Entry<String, String> r : reps.entrySet()) {
            // Each rep holds name=decimal id as main builds it; names contain no '=', so the split
            // gives exactly two parts.
            String[] nv = r.getValue().split("=");
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", r.getKey(), nv[0], Integer.parseInt(nv[1])));
        }
        Path pf = values.resolve("zz_public.xml");
        // With withPublic false any earlier public.xml is removed, so pass 1 assigns ids freely;
        // the ids file is written either way.
        if (withPublic) Files.writeString(pf, pub.append("</resources>\n").toString());
        else Files.deleteIfExists(pf);
        Files.writeString(values.resolve("zz_public_ids.xml"), ids.append("</resources>\n").toString());
    }

    /** Every int and int[] of a checked-in R must equal the generated one of the same package. */
    static void verify(Path checkedIn, Path gen, List<String> problems) throws IOException {
        String src = Files.readString(checkedIn);
        Matcher pk = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(src);
        // A file without a package statement is skipped; a package with no generated R is reported
        // as a problem.
        if (!pk.find()) return;
        Path g = gen.resolve(pk.group(1).replace('.', '/')).resolve("R.java");
        if (!Files.exists(g)) { problems.add("no generated R for " + pk.group(1)); return; }
        Map<String, String> mine = rValues(src), theirs = rValues(Files.readString(g));
        // Only names present in both files are compared, so symbols one side lacks raise nothing.
        // Values are rValues strings, so hex and decimal spellings of one number are equal and
        // arrays match element by element in order.
        for (Map.Entry<String, String> e : mine.entrySet()) {
            String t = theirs.get(e.getKey());
            if (t != null && !e.getValue().equals(t)) problems.add(pk.group(1) + ".R." + e.getKey() + " = " + e.getValue() + " but aapt says " + t);
        }
    }

    static int writeTrimmedR(String pkg, Path rtxt, Map<String, String> full, Path gen) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        int missing = 0;
        // R.txt lines are value type, class, name, value; e.g. "int[] styleable Foo { 0x7f010000
        // }" gives key styleable.Foo[]. Only the first three words are used, since the value comes
        // from the full app R; shorter lines are skipped.
        for (String line : Files.readAllLines(rtxt)) {
            String[] w = line.trim().split("\\s+", 4);
            if (w.length < 3) continue;
            boolean array = w[0].equals("int[]");
            String key = w[1] + "." + w[2] + (array ? "[]" : "");
            String v = full.get(key);
            // A symbol the app R lacks is counted and left out rather than failing the build.
            if (v == null) { missing++; continue; }
            StringBuilder b = classes.computeIfAbsent(w[1], k -> new StringBuilder());
            if (array) b.append("    public static final int[] ").append(w[2]).append(" = { ").append(v).append(" };\n");
            else b.append("    public static final int ").append(w[2]).append(" = ").append(v).append(";\n");
        }
        // Inner classes come out in name order, as classes is a TreeMap; the file replaces the
        // R.java aapt wrote for this package.
        StringBuilder out = new StringBuilder("/* generated by build/AarRes.java from aapt output and R.txt */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet())
            out.append("  public static final class ").append(c.getKey()).append(" {\n  private ").append(c.getKey())
                    .append("() {}\n").append(c.getValue()).append("  }\n");
        Path r = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(r.getParent());
        Files.writeString(r, out.append("}\n").toString());
        return missing;
    }

    /**
     * Turns R source into class.name -> value, arrays keyed class.name[] and numbers normalized to
     * decimal. Groups: 1 class header, 2-3 int field, 4-5 int[] field, so the pattern order must
     * stay in step with the group numbers used below.
     */
    static Map<String, String> rValues(String src) {
        Map<String, String> out = new HashMap<>();
        String type = null;
        // walk class headers, int fields and int[] fields in source order
        Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|" + R_FIELD.pattern() + "|" + R_ARRAY.pattern(), Pattern.DOTALL).matcher(src);
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            // Example: id.foo = 0x7f050000 is stored as "2131034112".
            if (m.group(2) != null) { out.put(type + "." + m.group(2), Integer.toString(Integer.decode(m.group(3)))); continue; }
            // Elements are decoded one by one and joined with bare commas; empty pieces from a
            // trailing comma or an empty array are dropped.
            String vals = Arrays.stream(m.group(5).split(",")).map(String::trim).filter(x -> !x.isEmpty())
                    .map(x -> Integer.toString(Integer.decode(x))).collect(Collectors.joining(","));
            out.put(type + "." + m.group(4) + "[]", vals);
        }
        return out;
    }

    /**
     * Walk lists parents before children; reverse order deletes each file before its folder, so
     * every folder is empty when deleted. A missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
