/*
 * Answers queries through a DNSSEC-capable client with its own cache, and passes the DNSSEC
 * unverified reasons to DnsResult as its validated set. The factory builds a separate cache for
 * each of three clients. The main client is also given to the base class and is the one query
 * uses. The other two are fixed to iterative-only and recursive-only mode.
 */
package net.vallania;

import de.measite.minidns.DNSCache;
import de.measite.minidns.MiniDNSException;
import de.measite.minidns.Question;
import de.measite.minidns.cache.LRUCache;
import de.measite.minidns.cache.MiniDnsCacheFactory;
import de.measite.minidns.dnssec.DNSSECClient;
import de.measite.minidns.dnssec.DNSSECMessage;
import de.measite.minidns.iterative.ReliableDNSClient;

import java.io.IOException;
import java.util.Set;

public class CachingResolver extends BaseResolver {

    public static final CachingResolver DEFAULT2 = new CachingResolver();

    private final DNSSECClient cachingResolver;
    private final DNSSECClient iterativeResolver;
    private final DNSSECClient recursiveResolver;

    public CachingResolver() {
        this(
                new MiniDnsCacheFactory() {

                    @Override
                    public DNSCache newCache() {
                        // Each call returns a new LRU cache of capacity 1024, so clients built
                        // from this factory share no entries.
                        return new LRUCache(1024);
                    }

                });
    }

    private static DnsResult buildResult(Question q, DNSSECMessage dr)
            throws MiniDNSException.NullResultException {
        // For a successful reply with an empty reasons set, the result's hasNoResults returns
        // true.
        Set validatedAnswers = dr.getUnverifiedReasons();
        return new DnsResult(q, dr, validatedAnswers);
    }

    @Override
    public DnsResult query(Question q) throws IOException {
        return buildResult(q, cachingResolver.queryDnssec(q));
    }

    public CachingResolver(MiniDnsCacheFactory cache) {
        this(new DNSSECClient(cache.newCache()), cache);
    }

    private CachingResolver(DNSSECClient resolver,
                                 MiniDnsCacheFactory cache) {
        super(resolver);
        this.cachingResolver = resolver;
        this.iterativeResolver = new DNSSECClient(cache.newCache());
        this.iterativeResolver.setMode(
                ReliableDNSClient.Mode.iterativeOnly);
        this.recursiveResolver = new DNSSECClient(cache.newCache());
        this.recursiveResolver.setMode(
                ReliableDNSClient.Mode.recursiveOnly);
    }


}
