/*
 * Keeps compiled resource ids matching a given R.java by turning R.java into a map from
 * "type/name" to its normalized value and then using that map in one of two ways. In pin mode it
 * walks every resource folder, collecting names from values files, from file names and from
 * "@+id/" uses. It then writes values/public.xml, which pins each collected resource to the id
 * R.java gives it. In check mode it compares every line of aapt's R.txt against the map. Each mode
 * exits with status 1 on the first kind of mismatch it reports.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step that keeps R.java the app's R.
 *   pin R.java RES   writes RES/values/public.xml, which gives every resource written in RES the id
 *                    that R.java has for it; fails on a resource that R.java lacks.
 *   check R.java R.txt  fails when an id aapt assigned differs from R.java.
 */
public class ResourceIds {

	/**
	 * Matches nested class headers such as "public static final class string {"; the outer class R
	 * is skipped at the find below.
	 */
	private static final Pattern R_CLASS = Pattern.compile("class (\\w+) \\{");
	/**
	 * Group 1 marks an int[] field, and group 3 is the value with its braces dropped.
	 */
	private static final Pattern R_FIELD = Pattern.compile("int(\\[\\])? (\\w+) = \\{?([^;}]*)\\}?;");
	/**
	 * Group 1 is the element, group 3 its name, and groups 2 and 4 the attributes around the name.
	 */
	private static final Pattern VALUE = Pattern.compile("<(string|color|dimen|bool|integer|array|string-array|integer-array|plurals|style|attr|drawable|item|declare-styleable)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
	private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");
	private static final Pattern TYPE = Pattern.compile("type=\"(\\w+)\"");

	/**
	 * args[1] is R.java and args[2] the res folder or R.txt; any mode but "pin" runs check.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> r = readR(new File(args[1]));
		if (args[0].equals("pin"))
			pin(r, new File(args[2]));
		else
			check(r, new File(args[2]));
	}

	/** "type/name" to its value as R.java writes it (an id, an index, or an array's ids). */
	static Map<String, String> readR(File f) throws Exception {
		Map<String, String> r = new TreeMap<String, String>();
		String type = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			Matcher c = R_CLASS.matcher(line);
			// Fields seen before the first nested class are ignored, since type is still null.
			if (c.find() && !c.group(1).equals("R")) {
				type = c.group(1);
				continue;
			}
			Matcher m = R_FIELD.matcher(line);
			if (type != null && m.find())
				r.put(type + "/" + m.group(2), normal(m.group(3)));
		}
		return r;
	}

	/**
	 * Makes R.java and R.txt values comparable, e.g. "{ 0x7F010000, 0x7F010001 }" becomes
	 * "0x7f010000 0x7f010001".
	 */
	static String normal(String value) {
		return value.replaceAll("[\\s,{}]+", " ").trim().toLowerCase();
	}

	static void pin(Map<String, String> r, File res) throws Exception {
		// TreeMap keeps keys sorted, so public.xml lists entries by type, then name.
		Map<String, String> defined = new TreeMap<String, String>();
		Map<String, Boolean> declaredIds = new TreeMap<String, Boolean>();
		for (File dir : res.listFiles()) {
			// Qualifiers are dropped, so "drawable-hdpi" counts as "drawable" and "values-v21" as
			// "values".
			String type = dir.getName().replaceAll("-.*", "");
			for (File file : dir.listFiles()) {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				if (type.equals("values")) {
					Matcher m = VALUE.matcher(text);
					while (m.find()) {
						// "string-array" and "integer-array" both map to R's "array" type.
						String t = m.group(1).replaceAll(".*-array", "array");
						Matcher it = TYPE.matcher(m.group(2) + m.group(4));
						// <item type="dimen" name="x"> counts as a dimen, while an item with no
						// type (inside a style, plurals or array) is skipped below.
						if (t.equals("item") && it.find())
							t = it.group(1);
						// Names containing ":" refer to another package's resources, such as
						// "android:textColor".
						if (t.equals("item") || t.equals("declare-styleable") || m.group(3).contains(":"))
							continue;
						// Ids already declared in values must not be declared again at the id item
						// below.
						if (t.equals("id"))
							declaredIds.put(m.group(3), true);
						defined.put(t + "/" + m.group(3), file.getName());
					}
				} else {
					// Everything from the first dot is stripped, so "icon.9.png" becomes
					// "drawable/icon".
					defined.put(type + "/" + file.getName().replaceAll("\\..*", ""), file.getName());
					if (file.getName().endsWith(".xml")) {
						Matcher m = NEW_ID.matcher(text);
						while (m.find())
							defined.put("id/" + m.group(1), file.getName());
					}
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		boolean missing = false;
		for (Map.Entry<String, String> e : defined.entrySet()) {
			String[] tn = e.getKey().split("/");
			// R.java writes a "." in a name as "_", e.g. style "Theme.App" is field Theme_App.
			String id = r.get(tn[0] + "/" + tn[1].replace('.', '_'));
			if (id == null) {
				System.err.println("R.java has no " + e.getKey() + " (written in " + e.getValue() + ")");
				missing = true;
				continue;
			}
			// Ids that exist only through "@+id/" get an item declaration so that the public entry
			// has something to pin.
			if (tn[0].equals("id") && !declaredIds.containsKey(tn[1]))
				xml.append("\t<item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
			xml.append("\t<public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
					.append("\" id=\"").append(id).append("\"/>\n");
		}
		// Exits before writing, so an existing public.xml is left as it was.
		if (missing)
			System.exit(1);
		new File(res, "values").mkdirs();
		Files.write(new File(res, "values/public.xml").toPath(), xml.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void check(Map<String, String> r, File rTxt) throws Exception {
		boolean differs = false;
		for (String line : Files.readAllLines(rTxt.toPath(), StandardCharsets.UTF_8)) {
			// A line such as "int string app_name 0x7f050000" yields key "string/app_name" and
			// value "0x7f050000"; only names in R.txt are checked, so names found only in R.java
			// pass.
			String[] f = line.split(" ", 4);
			String key = f[1] + "/" + f[2];
			String value = normal(f[3]);
			if (!value.equals(r.get(key))) {
				System.err.println(key + " is " + value + " in the compiled resources, " + r.get(key) + " in R.java");
				differs = true;
			}
		}
		if (differs)
			System.exit(1);
	}
}
