/*
 * Resolves DNS questions through a minidns client and wraps each reply in a DnsResult.
 * queryByString parses the name, and queryType maps the record class to its type; both then reach
 * query, which subclasses may override. DEFAULT is one shared instance built on ReliableDNSClient.
 */
package net.vallania;

import de.measite.minidns.AbstractDNSClient;
import de.measite.minidns.DNSMessage;
import de.measite.minidns.DNSName;
import de.measite.minidns.Question;
import de.measite.minidns.Record;
import de.measite.minidns.iterative.ReliableDNSClient;

import java.io.IOException;

public class BaseResolver {
    public static final BaseResolver DEFAULT = new BaseResolver(
            new ReliableDNSClient());

    private final AbstractDNSClient client;

    public BaseResolver(AbstractDNSClient client) {
        this.client = client;
    }

    public final DnsResult queryType(DNSName q, Class type) throws IOException {
        Record.TYPE recordType = Record.TYPE.getType(type);
        Question question = new Question(q, recordType);
        return query(question);
    }

    public DnsResult query(Question q) throws IOException {
        DNSMessage message = client.query(q);
        // No validated set is passed, so hasNoResults on this result cannot return true. A null
        // reply makes DnsResult throw NullResultException.
        return new DnsResult(q, message, null);
    }

    public final DnsResult queryByString(String q, Class type) throws IOException {
        DNSName dnsName = DNSName.from(q);
        return queryType(dnsName, type);
    }
}
