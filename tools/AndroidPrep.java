// Build helper run by the pom: unpacks the AAR dependencies (jetifying the old ones), runs Debian's aapt over the
// app's and the libraries' resources, writes one R class per library package and Robolectric's test config.
// Usage: java -cp <jetifier classpath> tools/AndroidPrep.java key=value...
//   aars, jetify, classes, work, framework, manifest, assets, gen, res (app res dirs, overlay first, comma-separated),
//   variants (name:overlay-res-dir entries, comma-separated: each gets its own resource apk and test config)

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidPrep {
	/**
	 * Only the first package="..." found in a library's manifest is used.
	 */
	static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
	static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>");

	/**
	 * Holds the key=value settings; a later duplicate key replaces an earlier one.
	 */
	static Map<String, String> args = new HashMap<>();

	public static void main(String[] argv) throws Exception {
		for (String a : argv) {
			// Splits at the first '=' only, so values may contain '='; an argument with no '='
			// makes substring throw.
			int eq = a.indexOf('=');
			args.put(a.substring(0, eq), a.substring(eq + 1));
		}
		Path work = Paths.get(args.get("work"));
		Path libs = work.resolve("libs");
		unpack(Paths.get(args.get("aars")), libs, Paths.get(args.get("classes")));
		// Test AARs unpack into test-libs, which is never passed to aapt, so only their classes
		// are used.
		unpack(Paths.get(args.get("testAars")), work.resolve("test-libs"), Paths.get(args.get("testClasses")));

		List<Path> libDirs;
		try (Stream<Path> s = Files.list(libs)) {
			// Only directories are taken, which skips the -jetified.aar files written beside them;
			// sorting keeps the -S order and R generation stable.
			libDirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
		List<String> appRes = new ArrayList<>(Arrays.asList(args.get("res").split(",")));
		Path rTxt = aapt(work.resolve("main"), appRes, libDirs, Paths.get(args.get("gen")));
		writeLibraryRs(rTxt, libDirs, work.resolve("lib-r"), Paths.get(args.get("classes")));
		writeTestConfig(work.resolve("main"));

		String variants = args.getOrDefault("variants", "");
		// An empty variants value splits to a single blank entry, which the check below skips.
		for (String v : variants.split(",")) {
			if (v.isBlank())
				continue;
			// Limit 2 keeps any ':' inside the path, so "dark:src/dark/res" gives name dark and
			// overlay src/dark/res; an entry without ':' makes nv[1] throw.
			String[] nv = v.split(":", 2);
			List<String> res = new ArrayList<>();
			res.add(nv[1]);
			res.addAll(appRes);
			Path out = work.resolve(nv[0]);
			// A null gen writes only the apk and R.txt under work/<name>, not another R.java.
			aapt(out, res, libDirs, null);
			writeTestConfig(out);
		}
	}

	/** Unpacks each AAR's classes and libs into the classes folder and its res, R.txt and package into libs/<name>. */
	@SuppressWarnings("deprecation")
	static void unpack(Path aars, Path libs, Path classes) throws Exception {
		// The stamp is written only after every AAR is processed, so a failed run redoes all of
		// them.
		Path stamp = libs.resolve(".stamp");
		List<Path> files;
		try (Stream<Path> s = Files.list(aars)) {
			files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
		}
		// The skip also needs classes/androidx, so a wiped classes folder forces unpacking even if
		// the stamp is newer than every AAR.
		if (Files.exists(stamp) && Files.exists(classes.resolve("androidx"))) {
			long t = Files.getLastModifiedTime(stamp).toMillis();
			boolean fresh = true;
			for (Path f : files)
				fresh &= Files.getLastModifiedTime(f).toMillis() <= t;
			if (fresh)
				return;
		}
		Set<String> jetify = new HashSet<>(Arrays.asList(args.getOrDefault("jetify", "").split(",")));
		Files.createDirectories(libs);
		for (Path aar : files) {
			String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
			// Strips the version, e.g. "core-1.0.0-rc01" becomes "core" and "appcompat-1.2.0"
			// becomes "appcompat".
			String artifact = name.replaceAll("-[0-9][^-]*(-[a-z0-9]+)?$", "");
			// Blank entries from an empty jetify setting are ignored; a match is a suffix of the
			// artifact name.
			if (jetify.stream().anyMatch(j -> !j.isEmpty() && artifact.endsWith(j))) {
				Path out = libs.resolve(name + "-jetified.aar");
				Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
						false, false, true, false, false, null);
				p.transform2(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true, false);
				aar = out;
			}
			Path dir = libs.resolve(name);
			// Clearing the folder drops resources left by an older version of the same AAR.
			deleteTree(dir);
			Files.createDirectories(dir);
			try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
				for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
					String n = e.getName();
					if (e.isDirectory())
						continue;
					// The inner stream reads the nested jar's bytes from the current entry, and
					// the outer loop then continues with the next entry.
					if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
						unzipClasses(new ZipInputStream(new NonClosing(zin)), classes);
					else if (n.equals("R.txt"))
						Files.copy(zin, dir.resolve("R.txt"));
					else if (n.equals("AndroidManifest.xml")) {
						Matcher m = PACKAGE.matcher(new String(zin.readAllBytes(), StandardCharsets.UTF_8));
						if (m.find())
							Files.writeString(dir.resolve("package"), m.group(1));
					}
					else if (n.startsWith("res/")) {
						Path target = dir.resolve(n);
						Files.createDirectories(target.getParent());
						byte[] data = zin.readAllBytes();
						// Only XML is rewritten; images and other binary resources are copied byte
						// for byte.
						if (n.endsWith(".xml"))
							data = rewriteForAapt1(n, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
						Files.write(target, data);
					}
				}
			}
		}
		Files.writeString(stamp, "");
	}

	/** The three mechanical rewrites that let aapt 1 read newer library resources with unchanged meaning. */
	static String rewriteForAapt1(String name, String xml) {
		// For example, <id name="x"/> and <id name="x"></id> both become <item type="id"
		// name="x"/>, and <attr name="android:textColor" format="color"/> loses its format
		// attribute.
		if (name.startsWith("res/values")) {
			xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
			xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
			// quoteReplacement stops any '$' or '\' in the matched tag from being read as a group
			// reference.
			return ANDROID_ATTR.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
		}
		// For other XML, such as layouts, a double-quoted "@id/foo" becomes "@+id/foo", so aapt
		// defines the id if no values file does.
		return xml.replace("\"@id/", "\"@+id/");
	}

	static void unzipClasses(ZipInputStream jar, Path classes) throws IOException {
		for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
			String n = e.getName();
			// Because && binds tighter than ||, META-INF entries are skipped except services files
			// and any .kotlin_module.
			if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module"))
				continue;
			Path target = classes.resolve(e.getName());
			Files.createDirectories(target.getParent());
			// Same-named classes from later jars overwrite earlier ones, so with the sorted AARs
			// the alphabetically later library wins.
			Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Runs aapt; returns the R.txt it wrote. gen, when given, receives the app's R.java. */
	static Path aapt(Path out, List<String> appRes, List<Path> libDirs, Path gen) throws Exception {
		Files.createDirectories(out);
		List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
				"--no-version-vectors", "--min-sdk-version", "21", "--target-sdk-version", "29",
				"-M", args.get("manifest"), "-I", args.get("framework")));
		// Resource folders that do not exist are silently left out.
		for (String r : appRes)
			if (Files.isDirectory(Paths.get(r)))
				cmd.addAll(Arrays.asList("-S", r));
		for (Path lib : libDirs)
			if (Files.isDirectory(lib.resolve("res")))
				cmd.addAll(Arrays.asList("-S", lib.resolve("res").toString()));
		if (Files.isDirectory(Paths.get(args.get("assets"))))
			cmd.addAll(Arrays.asList("-A", args.get("assets")));
		if (gen != null) {
			Files.createDirectories(gen);
			cmd.addAll(Arrays.asList("-m", "-J", gen.toString()));
		}
		// --output-text-symbols takes a folder, and aapt names the file R.txt there, which the
		// return value relies on.
		cmd.addAll(Arrays.asList("--output-text-symbols", out.toString(), "-F", out.resolve("resources.ap_").toString()));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("aapt failed");
		return out.resolve("R.txt");
	}

	/** One R class per library package, holding the symbols of its R.txt with the ids the app's R.txt gives them. */
	static void writeLibraryRs(Path appRTxt, List<Path> libDirs, Path src, Path classes) throws Exception {
		Map<String, String> app = new HashMap<>();
		// Keys are "type name", e.g. "int string app_name 0x7f0b0001" becomes "string app_name";
		// the split limit of 4 keeps a styleable's "{ ... }" value whole.
		for (String line : Files.readAllLines(appRTxt)) {
			String[] f = line.split(" ", 4);
			if (f.length == 4)
				app.put(f[1] + " " + f[2], line);
		}
		Map<String, Map<String, TreeSet<String>>> packages = new TreeMap<>();
		for (Path lib : libDirs) {
			Path pkg = lib.resolve("package"), rTxt = lib.resolve("R.txt");
			if (!Files.exists(pkg) || !Files.exists(rTxt))
				continue;
			// Libraries sharing a package merge into one R class, and the TreeSet drops duplicate
			// lines.
			Map<String, TreeSet<String>> types = packages.computeIfAbsent(Files.readString(pkg).trim(), k -> new TreeMap<>());
			for (String line : Files.readAllLines(rTxt)) {
				String[] f = line.split(" ", 4);
				// Symbols absent from the app's R.txt are dropped, and the app's ids are used so
				// library code matches the built apk.
				if (f.length == 4 && app.containsKey(f[1] + " " + f[2]))
					types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(app.get(f[1] + " " + f[2]));
			}
		}
		deleteTree(src);
		List<File> files = new ArrayList<>();
		for (Map.Entry<String, Map<String, TreeSet<String>>> p : packages.entrySet()) {
			// The app's own package is skipped because aapt already wrote its R.java into gen.
			if (p.getKey().equals("com.quavazo.mynews360"))
				continue;
			StringBuilder sb = new StringBuilder("package " + p.getKey() + ";\npublic final class R {\n");
			for (Map.Entry<String, TreeSet<String>> t : p.getValue().entrySet()) {
				sb.append("public static final class ").append(t.getKey()).append(" {\n");
				for (String line : t.getValue()) {
					String[] f = line.split(" ", 4);
					// For example, "int attr colorPrimary 0x7f040001" becomes "public static final
					// int colorPrimary = 0x7f040001;".
					sb.append("public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
							.append(f[3].replace("{ }", "{}")).append(";\n");
				}
				sb.append("}\n");
			}
			sb.append("}\n");
			Path file = src.resolve(p.getKey().replace('.', '/')).resolve("R.java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, sb);
			files.add(file.toFile());
		}
		// Requires a JDK; on a runtime without a compiler this returns null.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		List<String> opts = new ArrayList<>(Arrays.asList("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"));
		if (javac.getTask(null, null, null, opts, null,
				javac.getStandardFileManager(null, null, null).getJavaFileObjectsFromFiles(files)).call() != Boolean.TRUE)
			throw new IllegalStateException("library R classes failed to compile");
	}

	/** Robolectric's com/android/tools/test_config.properties for one resource apk, in <out>/config. */
	static void writeTestConfig(Path out) throws IOException {
		Path file = out.resolve("config/com/android/tools/test_config.properties");
		Files.createDirectories(file.getParent());
		Properties p = new Properties();
		// Absolute paths let tests resolve these files from any working directory; variants share
		// the manifest and assets and differ only in the apk.
		p.setProperty("android_merged_manifest", Paths.get(args.get("manifest")).toAbsolutePath().toString());
		p.setProperty("android_merged_assets", Paths.get(args.get("assets")).toAbsolutePath().toString());
		p.setProperty("android_resource_apk", out.resolve("resources.ap_").toAbsolutePath().toString());
		p.setProperty("android_custom_package", "com.quavazo.mynews360");
		try (Writer w = Files.newBufferedWriter(file)) {
			p.store(w, null);
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> s = Files.walk(dir)) {
			// In reverse order, children sort after their parents and so are deleted first,
			// leaving each directory empty by the time it is deleted.
			for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(p);
		}
	}

	/** Lets a nested ZipInputStream read one entry without closing the outer stream. */
	static class NonClosing extends FilterInputStream {
		NonClosing(InputStream in) {
			super(in);
		}

		/**
		 * Does nothing, so closing the nested stream would leave the outer zin open.
		 */
		@Override
		public void close() {
		}
	}
}
