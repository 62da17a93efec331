package com.brirevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ConfigChainTest {

    private static final String CONFIG = "https://c.test/config.txt";
    private static final String SITE = "https://s.test/home/";
    private static final String RECOVERY = "https://s.test/jkcos.txt";

    /** Answers from a map, and records every read and health probe. */
    private final Map<String, String> bodies = new HashMap<>();
    private final Set<String> healthy = new HashSet<>();
    private final List<String> calls = new ArrayList<>();
    private final ConfigChain.Reader reader = new ConfigChain.Reader() {
        public String read(String url) { calls.add("read " + url); return bodies.get(url); }
        public boolean isSiteHealthy(String siteUrl) { calls.add("probe " + siteUrl); return healthy.contains(siteUrl); }
    };
    private final ConfigChain.Route current = new ConfigChain.Route(CONFIG, SITE);

    @Test
    public void unchangedSiteCostsNoProbe() {
        bodies.put(CONFIG, " " + SITE + "\n");
        assertEquals(SITE, ConfigChain.resolve(current, reader).siteUrl);
        assertEquals(List.of("read " + CONFIG), calls);
    }

    @Test
    public void unhealthyNewSiteIsRefusedAndRecoveredCurrentConfigIsNotReadTwice() {
        bodies.put(CONFIG, "https://new.test/");
        bodies.put(RECOVERY, CONFIG);
        assertSame(current, ConfigChain.resolve(current, reader));
        assertEquals(List.of("read " + CONFIG, "probe https://new.test/", "read " + RECOVERY), calls);
    }

    @Test
    public void allFailingGivesCurrentRouteBack() {
        bodies.put(RECOVERY, "https://c2.test/config.txt");
        bodies.put("https://c2.test/config.txt", "http://plain.test/");
        assertSame(current, ConfigChain.resolve(current, reader));
    }

    @Test
    public void parseHttpsUrlRules() {
        assertEquals("https://a.test/x", ConfigChain.parseHttpsUrl("\uFEFF \thttps://a.test/x \r\n"));
        String base = "https://a.test/";
        String max = base + "x".repeat(2048 - base.length());
        assertEquals(max, ConfigChain.parseHttpsUrl(max));
        assertNull(ConfigChain.parseHttpsUrl(max + "x"));
        assertNull(ConfigChain.parseHttpsUrl("http://a.test/"));
        assertNull(ConfigChain.parseHttpsUrl("https://user@a.test/"));
        assertNull(ConfigChain.parseHttpsUrl("https://a.test/#top"));
    }
}
