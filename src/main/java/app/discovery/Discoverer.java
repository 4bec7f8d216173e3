/*
 * Sends a UDP discovery probe from each local network address, or from the one configured probe
 * target, and gathers the parsed replies into one list for the listener. start2 stores the mode
 * and listener; sendProbes builds one task per address and hands them to awaitProbes on a
 * background thread. Each task binds a socket on a random high port and starts a DiscoveryThread.
 * That thread's ResponseListener sends the probe, adds parsed items to a shared concurrent set and
 * counts down a shared latch when its loop ends. awaitProbes waits on that latch, bounded by the
 * timeout, then delivers a copy of the set.
 */
package app.discovery;

import callback.ListReceiver;

import com.ixvatro.onvif.onvifcamera.DiscoveryMode;

import onvif.model.DiscoveryProbe;
import onvif.model.ProbeRequest;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Discoverer
{
  /**
   * Picks each probe socket's local port.
   */
  private static final Random RANDOM = new SecureRandom();
  private DiscoveryMode mode;
  private ListReceiver listener;
  /**
   * Milliseconds used for each socket's receive timeout, the latch wait and the executor
   * termination wait alike.
   */
  private static int DEFAULT_TIMEOUT = 10000;
  private int timeoutMillis = DEFAULT_TIMEOUT;
  /**
   * Where the probe goes instead of the mode's multicast group, sent from that same local address;
   * null (the default) probes the network.
   */
  private InetSocketAddress probeTarget;
  
  /**
   * start2 replaces this ONVIF mode with the mode it is given.
   */
  Discoverer()
  {
      this(DiscoveryMode.ONVIF);
  }
  
  public Discoverer(DiscoveryMode mode)
  {
      this.mode = mode;
  }
  
  /**
   * These static accessors let ResponseListener read the mode's port and the probe target when it
   * sends.
   */
  static DiscoveryMode getMode(Discoverer discoverer)
  {
      return discoverer.mode;
  }
  
  static InetSocketAddress getProbeTarget(Discoverer discoverer)
  {
      return discoverer.probeTarget;
  }
  
  private void sendProbes(List addresses)
  {
      
      // A ConcurrentSkipListSet lets many threads add at once. As a sorted set it orders items
      // naturally and keeps one of any that compare equal, so parsed items need a natural
      // ordering.
      Collection localCollection = new ConcurrentSkipListSet();
      ExecutorService localExecutorService = Executors.newCachedThreadPool();
      ExecutorService awaitProbes = Executors.newSingleThreadExecutor();
      // One count per address. With no addresses the latch starts at zero, the wait returns at
      // once and the listener gets an empty list.
      CountDownLatch localCountDownLatch = new CountDownLatch(addresses.size());
      List listARs = new ArrayList();
      
      for (Iterator iterator = addresses.iterator(); iterator.hasNext(); ) {
        
          final InetAddress address = (InetAddress)iterator.next();
              // Each task captures the same set and latch, so every probe reports into one result.
              listARs.add((Runnable) ()->{
                  probeAddress(address, localCollection, localCountDownLatch);
              });
      }
      
      // The listener hears onCancel before any probe task is submitted.
      notifyStarted();
          // awaitProbes can block for up to two timeouts, so it runs on its own executor and
          // start2 returns without waiting.
          awaitProbes.submit(()->{
              awaitProbes(listARs, localExecutorService, localCountDownLatch, localCollection);
          });
      
      // shutdown lets the wait already submitted finish and then lets that thread end.
      awaitProbes.shutdown();
  }
  
  private ProbeRequest newProbeMessage()
  {
  	String str = UUID.randomUUID().toString();
  	return new DiscoveryProbe(str, mode);
  }
  
  private void probeAddress(InetAddress address, Collection results, CountDownLatch countDownLatch)
  {
      try
      {
          ProbeRequest request = newProbeMessage();
          byte[] payload = request.buildPayload();
          // nextInt(20000) yields 0 to 19999, so the port lies between 40000 and 59999. If the
          // bind fails, the catch below is reached and no thread starts, so that address never
          // counts down and the latch wait lasts the full timeout.
          int port = RANDOM.nextInt(20000) + 40000;
          DatagramSocket socket = new DatagramSocket(port, address);
          socket.setBroadcast(true);
          // The thread now owns the socket and closes it when its loop ends; the probe itself is
          // sent from inside the thread through the listener's onCancel.
          DiscoveryThread localDiscoveryThread = new DiscoveryThread(socket, timeoutMillis, mode, new ResponseListener(this, address, socket, payload, results, countDownLatch));
          localDiscoveryThread.start();
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
  }
  
  /**
   * Submits every task, stops accepting more, then waits in two bounded steps: first for each
   * DiscoveryThread to count down, then for the tasks, which end once their threads are started.
   */
  private void awaitProbes(List rs, ExecutorService executorService, CountDownLatch latch, Collection results)
  {
      for (Iterator localIterator = rs.iterator(); localIterator.hasNext();)
      {
          Runnable runnable = (Runnable)localIterator.next();
          executorService.submit(runnable);
      }
      try
      {
          executorService.shutdown();
          // The boolean result is ignored, so after a timeout the items gathered so far are still
          // delivered.
          latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
          boolean terminated = executorService.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
          if (!terminated) {
              // shutdownNow interrupts tasks still running; DiscoveryThreads are separate threads
              // and keep listening.
              executorService.shutdownNow();
          }
          // A copy is delivered, so later additions from threads still listening do not change it;
          // an interrupt skips delivery.
          notifyResults(new ArrayList(results));
      }
      catch (InterruptedException e)
      {
          e.printStackTrace();
      }
  }
  private void notifyResults(List items)
  {
      if (listener != null)
          listener.onItemsLoaded(items);
  }
  
  private void notifyStarted()
  {
      if (listener != null) {
          // Signals the start through onCancel; nothing is sent here.
          listener.onCancel();
      }
  }
    
  /**
   * Collects every address, IPv4 and IPv6 alike, of each interface that is up and not loopback; a
   * SocketException returns what was gathered so far, possibly nothing.
   */
  List localAddresses()
  {
      List localAddresses = new ArrayList();
      
      try
      {
          NetworkInterface localNetworkInterface;
          for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
          {
              localNetworkInterface = (NetworkInterface)e.nextElement();
              if ((!localNetworkInterface.isLoopback()) && (localNetworkInterface.isUp())) {
                  Iterator i = localNetworkInterface.getInterfaceAddresses().iterator();
                  
                  while (i.hasNext())
                  {
                      InterfaceAddress interfaceaddress = (InterfaceAddress)i.next(); 
                      localAddresses.add(interfaceaddress.getAddress());
                  }
              }
          }

      }
      catch (SocketException e)
      {
          e.printStackTrace();
      }
      return localAddresses;
  }
  
  void start2(DiscoveryMode type, ListReceiver receiver)
  {
      this.mode = type;
      this.listener = receiver;
      
      // A set probe target replaces the interface scan with that single address.
      List localAddresses = probeTarget != null ? Collections.singletonList(probeTarget.getAddress()) : localAddresses();
      sendProbes(localAddresses);
  }
  
  void setTimeout(int timeoutMillis)
  {
      this.timeoutMillis = timeoutMillis;
  }
  
  void setProbeTarget(InetSocketAddress probeTarget)
  {
      this.probeTarget = probeTarget;
  }
}
