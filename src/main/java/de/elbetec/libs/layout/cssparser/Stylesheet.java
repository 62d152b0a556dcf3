package de.elbetec.libs.layout.cssparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules of a CSS text. A style name is an element followed by classes, e.g.
 * "button.green_label.hover"; a space separates like a dot ("dotbar dot"), and a name starting with
 * a dot has no element (".alert").
 */
public class Stylesheet {

    /**
     * One rule: the text before a brace is the selectors, the text up to the next } is the
     * declarations.
     */
    private static final Pattern RULE = Pattern.compile("([^{}]*)\\{([^}]*)\\}");
    private final List<Selector> selectors = new ArrayList<>();
    private final List<Map<String, String>> properties = new ArrayList<>();

    public Stylesheet(String css) {
        // Comments are removed first, so braces inside them cannot split rules; (?s) lets a
        // comment span lines.
        Matcher rule = RULE.matcher(css.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (rule.find()) {
            Map<String, String> declarations = new LinkedHashMap<>();
            for (String declaration : rule.group(2).split(";")) {
                int colon = declaration.indexOf(':');
                // colon > 0 skips empty declarations and ones without a name. The value keeps any
                // later colons, e.g. "url(a:b)".
                if (colon > 0) {
                    declarations.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
            for (String selector : rule.group(1).split(",")) {
                if (selector.trim().isEmpty()) continue;
                selectors.add(new Selector(selector));
                // All selectors of one rule share the same declarations map.
                properties.add(declarations);
            }
        }
    }

    /**
     * Merges the properties of every rule whose selector names only the element and classes of the
     * style. Rules naming more of them win over rules naming fewer, later rules over earlier ones.
     * Never null; an unknown or empty name gives an empty map.
     */
    public Map<String, String> getProperties(String style) {
        Selector wanted = new Selector(style);
        List<Integer> matching = new ArrayList<>();
        for (int i = 0; i < selectors.size(); i++) {
            if (selectors.get(i).matches(wanted)) matching.add(i);
        }
        // List.sort is stable, so among rules of equal specificity the earlier one is merged first
        // and the later one wins.
        matching.sort((a, b) -> selectors.get(a).specificity() - selectors.get(b).specificity());
        Map<String, String> result = new LinkedHashMap<>();
        for (int i : matching) result.putAll(properties.get(i));
        return result;
    }

    private static class Selector {
        final String element;
        final Set<String> classes;

        Selector(String name) {
            // E.g. "button.green_label.hover" gives element "button" and classes green_label and
            // hover. ".alert" gives element "" and class alert.
            String[] tokens = name.trim().split("[.\\s]+");
            element = tokens[0];
            classes = new HashSet<>(Arrays.asList(tokens).subList(1, tokens.length));
        }

        boolean matches(Selector style) {
            // A selector with neither element nor class never matches. One with no element matches
            // any element.
            return specificity() > 0 && (element.isEmpty() || element.equals(style.element)) && style.classes.containsAll(classes);
        }

        int specificity() {
            // E.g. "button.hover" scores 2 and ".alert" scores 1.
            return (element.isEmpty() ? 0 : 1) + classes.size();
        }
    }
}
