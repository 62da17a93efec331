/*
 * Decides which config URL and site URL to use. resolve first re-reads the current config URL,
 * then falls back to a config URL fetched from a fixed path on the current site. A site is
 * accepted only if it equals the current one or the Reader reports it healthy. All fetching goes
 * through the Reader, and every fetched value must pass parseHttpsUrl before use.
 */
package com.brirevex.app;

import java.net.URI;
import java.net.URISyntaxException;

final class ConfigChain {

    private static final String RECOVERY_PATH = "/jkcos.txt";

    interface Reader {
        String read(String url);

        boolean isSiteHealthy(String siteUrl);
    }

    static final class Route {
        final String configUrl;
        final String siteUrl;

        Route(String configUrl, String siteUrl) {
            this.configUrl = configUrl;
            this.siteUrl = siteUrl;
        }
    }

    /**
     * Never returns null; if both the current config and the recovered one fail, the unchanged
     * current Route is returned.
     */
    static Route resolve(Route current, Reader reader) {
        String site = verifiedSite(current.configUrl, current.siteUrl, reader);
        if (site != null) {
            return new Route(current.configUrl, site);
        }
        // Fall back to a config URL published on the current site
        String configUrl = parseHttpsUrl(reader.read(sitePath(current.siteUrl, RECOVERY_PATH)));
        // A recovered URL equal to the current config URL was already tried above, so it is
        // skipped rather than read twice.
        if (configUrl != null && !configUrl.equals(current.configUrl)) {
            site = verifiedSite(configUrl, current.siteUrl, reader);
            if (site != null) {
                return new Route(configUrl, site);
            }
        }
        return current;
    }

    private static String verifiedSite(String configUrl, String currentSite, Reader reader) {
        String site = parseHttpsUrl(reader.read(configUrl));
        if (site == null) {
            return null;
        }
        // The current site is accepted without a health probe; only a changed site costs an
        // isSiteHealthy call.
        if (site.equals(currentSite) || reader.isSiteHealthy(site)) {
            return site;
        }
        return null;
    }

    static String sitePath(String base, String path) {
        // Because the path is absolute, it replaces the base's whole path, keeping only its scheme
        // and authority.
        return URI.create(base).resolve(path).toString();
    }

    static String parseHttpsUrl(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.startsWith("\uFEFF")) {
            value = value.substring(1).trim();
        }
        // The limit applies after trimming and BOM removal: a 2048-character value passes, a
        // 2049-character one returns null.
        if (value.length() > 2048) return null;
        try {
            URI u = new URI(value);
            if (!"https".equalsIgnoreCase(u.getScheme())) return null;
            if (u.getHost() == null) return null;
            if (u.getRawUserInfo() != null || u.getRawFragment() != null) return null;
            return u.toASCIIString();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
