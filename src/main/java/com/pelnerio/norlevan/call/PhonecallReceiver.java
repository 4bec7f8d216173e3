/*
 * Turns telephony broadcasts into call started, ended and missed events, and reports each one to
 * CallObservable as an active or inactive phone call. onReceive maps the EXTRA_STATE string to a
 * TelephonyManager state, or, for a new outgoing call, only stores the dialled number.
 * onCallStateChanged then compares the new state with the last one seen to decide which event
 * happened. All of this is kept in static fields, so it carries over between broadcasts whichever
 * receiver instance handles them.
 */
package com.pelnerio.norlevan.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.conference.CallObservable;

import java.util.Date;

import org.norlevan.ngn.utils.AppLog;

/**@ingroup Broadcast
 * Handle telephone incomming and outgoing call
 *
 */
public class PhonecallReceiver 
	extends BroadcastReceiver
{
	/**
	 * Starts at IDLE, so an IDLE broadcast arriving first is ignored.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String phoneNumber;

	private void setCallActive(boolean active)
	{
		CallObservable.getInstance().notifyPhoneCallStateChanged(active);
	}

	public void onCallStateChanged(
			Context context,
			int state,
			String number)
	{
		AppLog.info("onCallStateChanged > state= " + state + ", number="+ number + ", last state = " + lastState);
		

		// Repeated broadcasts with the same state produce no event.
		if(lastState == state){
			//No change, debounce extras
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// For ringing, offhook, then idle, this marks the call incoming, offhook does nothing,
			// and idle reports an incoming call ended.
			isIncoming = true;
			callStartTime = new Date();
			phoneNumber = number;
			onIncomingCallStarted(context, number, callStartTime);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			//Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
			if(lastState != TelephonyManager.CALL_STATE_RINGING){
				isIncoming = false;
				callStartTime = new Date();
				// Uses the number stored from the outgoing-call broadcast, because this state
				// broadcast does not carry the dialled number. For idle, offhook, then idle, this
				// reports an outgoing start and then an outgoing end.
				onOutgoingCallStarted(context, phoneNumber, callStartTime);
			}

			break;
		case TelephonyManager.CALL_STATE_IDLE:
			//Went to idle-  this is the end of a call.  What type depends on previous state(s)
			if(lastState == TelephonyManager.CALL_STATE_RINGING){
				//Ring but no pickup-  a miss
				onMissedCall(context, phoneNumber, callStartTime);
			}
			else if(isIncoming){
				onIncomingCallEnded(context, phoneNumber, callStartTime, new Date());
			}
			else{
				onOutgoingCallEnded(context, phoneNumber, callStartTime, new Date());
			}
			break;
		}
		// Updated only after the switch, so the cases above still see the previous state.
		lastState = state;
	}

	/**
	 * End and missed callbacks report the call inactive; the start callbacks report it active.
	 */
	protected void onIncomingCallEnded(
			Context ctx,
			String number,
			Date start, 
			Date end)
	{
		AppLog.info("onIncomingCallEnded > " + number + " at " +  start.toString() + " and " + end.toString());
		setCallActive(false);
	}

	protected void onIncomingCallStarted(
			Context ctx,
			String number,
			Date start)
	{
		AppLog.info("onIncomingCallStarted > " + number + " at " +  start.toString());
		setCallActive(true);
	}

	protected void onMissedCall(
			Context ctx,
			String number,
			Date start)
	{
		AppLog.info("onMissedCall > " + number + " at " +  start.toString());
		setCallActive(false);
	}

	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
		AppLog.info("onOutgoingCallEnded > " + number + " at " +  start.toString() + " and " + end.toString());
		setCallActive(false);
	}

	protected void onOutgoingCallStarted(
			Context ctx, 
			String number, 
			Date start)
	{
		AppLog.info("onOutgoingCallStarted > " + number + " at " +  start.toString());
		setCallActive(true);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{	
		Bundle extras = intent.getExtras();
		AppLog.info("PhonecallReceiver @onReceive action = " + intent.getAction() +", Extra ok ? " + (extras != null));
		if (intent.getExtras() == null) 
		{
			return;
		}

		//We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) 
		{
			// Only stored here; the outgoing start is reported when the following OFFHOOK
			// broadcast arrives.
			phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
		} 
		else 
		{
			String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// 0 equals CALL_STATE_IDLE, so a state string that matches none of the three is
			// treated as idle.
			int state = 0;
			if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				state = TelephonyManager.CALL_STATE_IDLE;
			}
			else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				state = TelephonyManager.CALL_STATE_OFFHOOK;
			}
			else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				state = TelephonyManager.CALL_STATE_RINGING;
			}

			onCallStateChanged(context, state, number);
		}
	}
}
