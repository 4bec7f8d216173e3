/*
 * Callback a DiscoveryThread drives for one local address. onCancel sends the probe payload, and
 * onItemsLoaded adds parsed items to the results shared by all probes. onComplete counts down the
 * latch that Discoverer waits on.
 */
package app.discovery;

import callback.ListCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class ResponseListener implements ListCallback {
    final Discoverer discoverer;
    final InetAddress address;
    final DatagramSocket socket;
    final byte[] payload;
    final Collection results;
    final CountDownLatch latch;

    ResponseListener(Discoverer discoverer, InetAddress a, DatagramSocket s, byte[] p, Collection r, CountDownLatch l) {
        this.discoverer = discoverer;
        this.address = a;
        this.socket = s;
        this.payload = p;
        this.results = r;
        this.latch = l;
    }

    @Override
    public void onItemsLoaded(List items) {
        this.results.addAll(items);
    }

    @Override
    public void onCancel() {
        try {
            // A configured probe target gets the payload directly. Otherwise an IPv4 address sends
            // to the IPv4 multicast group and any other address to the IPv6 group, both on the
            // mode's port. A failed send is swallowed, and the thread still listens and counts
            // down at the end.
            if (Discoverer.getProbeTarget(discoverer) != null) {
                this.socket.send(new DatagramPacket(this.payload, this.payload.length, Discoverer.getProbeTarget(discoverer)));
            } else if (this.address instanceof Inet4Address) {
                DatagramPacket localDatagramPacket = new DatagramPacket(this.payload, this.payload.length, InetAddress.getByName("239.255.255.250"), Discoverer.getMode(discoverer).port);
                this.socket.send(localDatagramPacket);
            } else {
                DatagramPacket localDatagramPacket = new DatagramPacket(this.payload, this.payload.length, InetAddress.getByName("[FF02::C]"), Discoverer.getMode(discoverer).port);
                this.socket.send(localDatagramPacket);
            }
        } catch (IOException localIOException) {

        }
    }

    @Override
    public void onComplete() {
        // Called once from each started thread's finally block, so each such address counts down
        // exactly once.
        this.latch.countDown();
    }
}
