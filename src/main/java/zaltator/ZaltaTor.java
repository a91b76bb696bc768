package zaltator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZaltaTor {
    /**
     * Iterate through the strings in args matching the patterns in patterns, and return a map
     * from patterns to their corresponding matches in options (which is a modified sublist of args).
     * Can be used, for e.g., to deal with options that
     * begin with - in the arguments to main:
     * 
     * if (ZaltaTor.options(args, "opt1", "opt2").keySet().contains("opt1")) {
     *   // -opt1 or --opt1 appeared in the args
     * } else {
     *   ...
     * }
     * 
     * (The patterns default to being case-insensitive.  In case an uppercase option is needed,
     * the parameters can be of the form ((?-i)A) rather than just A).
     * args will be modified, with any options that were found being deleted from it.
     */
    public static Map<String, Matcher> options(List<String> args, String... patterns) {
        Map<String, Matcher> options = new HashMap<>();
        int first = 0;
        // Advance only when nothing matched, because removing the matched arg shifts the next one
        // into position first.
        while (args.size() > first) {
            boolean match = false;
            for (String pattern : patterns) {
                String arg = args.get(first);
                // Only args that start with "-" are tested. At most two dashes are stripped, so
                // "---x" is tested as "-x".
                if (arg.startsWith("-")) {
                    // Strip off initial -'s
                    arg = arg.substring(1);
                    if (arg.startsWith("-")) {
                        arg = arg.substring(1);
                    }
                    // Every pattern is case-insensitive unless it turns that off itself, e.g.
                    // "(?-i)A".
                    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(arg);
                    // matches() needs the whole stripped arg to match, so "-opt1x" does not match
                    // "opt1".
                    if (m.matches()) {
                        // If a pattern matches twice, the later Matcher replaces the earlier one,
                        // and both args are removed.
                        options.put(pattern, m);
                        args.remove(first);
                        match = true;
                        break; // out of inner for
                    }
                }
            }
            if (!match)
                first++;
        }
        return options;
    }
    
    /**
     * Strip the pathname extension of pathString, and return the result.
     */
    public static String basePath(String pathString) {
        Path path = Paths.get(pathString);
        String f = path.getFileName().toString();
        // Everything from the first dot on is dropped: "dir/a.b.ir" gives "dir/a", and ".ir" gives
        // "".
        f = f.split("\\.")[0];
        Path parent = path.getParent();
        // A name with no directory part gives the stripped name alone.
        if (parent != null) {
            return Paths.get(parent.toString(), f).toString();
        } else {
            return f;
        }
    }
    
    /**
     * While false, every debugPrint and debugPrintln call prints nothing.
     */
    public static boolean debug = false;
    
    /**
     * Prints msg on standard error with a prefix indicating the context.
     */
    public static void debugPrint(Object o, String context, String msg) {
        if (!debug) {
            return;
        }
        String className = o.getClass().getName();
        if (context == null) {
            context = className;
        } else {
            context = className + "." + context;
        }
        System.err.print("DEBUG(" + context + ")" + ": " + msg);
        System.err.flush();
    }
    
    public static void debugPrintln(Object o, String context, String msg) {
        debugPrint(o, context, msg + "\n");
    }
    
    public static void debugPrint(String msg) {
        if (!debug) {
            return;
        }
        System.err.print(msg);
        System.err.flush();
    }
    
    public static void debugPrintln(String msg) {
        debugPrint(msg + "\n");
    }
}
