/*
 * Holds push-to-talk conference state: its id, number, active and locked flags, host, a command
 * queue and a participant set. The constructor fills in the flags and host first and then calls
 * initialize. initialize stores the id and builds a ChatSession for the push account, an ArrayList
 * queue and a TreeSet of participants. PTTCommand lists command kinds, and no code in this class
 * reads them.
 */
package com.pelnerio.norlevan.mcu;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.PushConstants;
import org.norlevan.ngn.utils.NgnStringUtils;

public class PTTConference extends Observable
{
    private String conferenceId;
    private String pttNumber;
    private List   commandQueue;
    private Set    participants;
    private ChatSession imClient;

    private boolean   isPttActive;
    private boolean   isPttLocked;

    private String pttHost;
    
    public PTTConference(String conferenceId)
    {
        this.pttNumber     = "";
        this.isPttActive   = false;
        this.isPttLocked   = false;
        if (!NgnStringUtils.isEmpty(""))
        {
            this.pttHost = "";
        }
        else
        {
            this.pttHost = "ptt.server.example";
        }
        
        initialize(conferenceId);
    }

    public static final String getDelimiter()
    {
        return "-";
    }

    private void initialize(String conferenceId)
    {
        this.conferenceId   = conferenceId;
        this.imClient       = new ChatSession(PushConstants.getPushAccount());
        this.commandQueue   = new ArrayList();
        this.participants   = new TreeSet();
    }
                    
    public enum PTTCommand 
    {
        CHAIRMAN,
        PUSH,
        PUSHCHAIRMAN,
        RELEASE,
        JOIN,
        LEAVE,
        PARTICIPANTS,
        INVITE,
        DISCARD        
    }
}
