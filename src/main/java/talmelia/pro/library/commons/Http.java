package talmelia.pro.library.commons;

import app.core.HttpFetcher;

/**
 * Plain GET requests returning the page text; the fetching itself is HttpFetcher's.
 * A failed request answers "exception".
 */
public class Http {

    // Page text with the lines kept apart by "\n".
    public static String fetchText(String url) {
        return HttpFetcher.fetchLines(url);
    }

    public static String fetchPage(String url) {
        return HttpFetcher.fetchLines(url);
    }

    public static String get(String url) {
        return HttpFetcher.fetchLines(url);
    }

    // Page text fetched with the given user agent, each line followed by lineSeparator.
    public static String get(String url, String agent, String lineSeparator) {
        return HttpFetcher.fetchWithAgentAndSeparator(url, agent == null ? "" : agent, lineSeparator);
    }

    public static String fetchWithAgent(String url, String agent, String lineSeparator) {
        return get(url, agent, lineSeparator);
    }

    public static String fetch(String url, String agent, String lineSeparator) {
        return get(url, agent, lineSeparator);
    }
}
