/*
 * Offers volume, mute and raw-command controls over one UltraGridController's blocking command
 * channel.
 */
package ellatix.ultragrid;

import ellatix.core.controllers.Controller;
import ellatix.core.controllers.ControllerHandle;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class UltraGridControllerHandle implements ControllerHandle {
	private final UltraGridController controller;
	
	private boolean muted = false;

	UltraGridControllerHandle(UltraGridController controller) {
		this.controller = controller;
	}

	@Override
	public Controller.Status getStatus() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Failures are logged and swallowed, and the interrupt flag is restored when interrupted, so
	 * the volume and mute calls never throw.
	 */
	void sendCommandInternal(String command) {
		try {
			controller.sendCommandBlocking(command);
		} catch (InterruptedException | TimeoutException ex) {
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			Logger.getLogger(UltraGridControllerHandle.class).error("Encountered exception while sending command \"" + command + "\" to UG!", ex);
		}
	}
	
	public void increaseVolume() {
		sendCommandInternal("volume up");
	}
	
	public void decreaseVolume() {
		sendCommandInternal("volume down");
	}
	
	/**
	 * The same "mute" command both mutes and unmutes, so this flag records the state and makes
	 * repeat calls no-ops. It flips before sending, even if the send then fails.
	 */
	public void mute() {
		if (muted) {
			return;
		}
		
		muted = true;
		
		sendCommandInternal("mute");
	}
	
	public void unmute() {
		if (!muted) {
			return;
		}
		
		muted = false;
		
		sendCommandInternal("mute");
	}
	
	/**
	 * Unlike the other commands, this one propagates failures and returns the process's response,
	 * or null when no handler is running.
	 */
	public String sendCommand(String command) throws InterruptedException, TimeoutException {
		return controller.sendCommandBlocking(command);
	}
}
