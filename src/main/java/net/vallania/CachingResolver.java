package net.vallania;

import de.measite.minidns.MiniDNSException;
import de.measite.minidns.Question;
import de.measite.minidns.cache.LRUCache;
import de.measite.minidns.iterative.ReliableDNSClient;

import java.io.IOException;
import java.util.Set;

public class CachingResolver extends BaseResolver {

    public static final CachingResolver DEFAULT2 = new CachingResolver();

    private final z4.a_2 cachingResolver;
    private final z4.a_2 iterativeResolver;
    private final z4.a_2 recursiveResolver;

    /**
     * Each call of the supplier returns a new 1024-entry LRU cache, so the three resolvers built
     * below never share entries.
     */
    public CachingResolver() {
        this(
                new de.measite.minidns.cache.a_2() {

                    @Override
                    public de.measite.minidns.a_2 a() {
                        return new LRUCache(1024);
                    }

                });
    }

    private static DnsResult buildResult(Question q, z4.b_2 dr)
            throws MiniDNSException.NullResultException {
        Set validatedAnswers = dr.p();
        return new DnsResult(q, dr, validatedAnswers);
    }

    @Override
    public DnsResult query(Question q) throws IOException {
        // Unlike the base class, the result here is given a validated answer set taken from the
        // resolver's result.
        return buildResult(q, cachingResolver.w(q));
    }

    public CachingResolver(de.measite.minidns.cache.a_2 cache) {
        this(new z4.a_2(cache.a()), cache);
    }

    private CachingResolver(z4.a_2 resolver,
                                 de.measite.minidns.cache.a_2 cache) {
        // The same resolver serves as the base client and as the one query uses.
        super(resolver);
        this.cachingResolver = resolver;
        this.iterativeResolver = new z4.a_2(cache.a());
        this.iterativeResolver.r(
                ReliableDNSClient.Mode.iterativeOnly);
        this.recursiveResolver = new z4.a_2(cache.a());
        this.recursiveResolver.r(
                ReliableDNSClient.Mode.recursiveOnly);
    }


}
