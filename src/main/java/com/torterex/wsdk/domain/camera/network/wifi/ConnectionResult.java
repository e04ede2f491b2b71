package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

public class ConnectionResult {
	/**
	 * Shared failure instance with status 0 and an empty message. It carries the no-op sender and
	 * updater.
	 */
	public static final ConnectionResult FAILED = new ConnectionResult(false, 0, "");
	/**
	 * The command sender to use to query and send commands to the camera
	 */
	private final ICameraCommandSender commandSender;
	/**
	 * The status updater that monitors the local status of the camera
	 */
	private final IStatusUpdater statusUpdater;
	/**
	 * Whether the connection completed successfully
	 */
	private final boolean success;
	/**
	 * Status code of the connection attempt
	 */
	private final int status;
	/**
	 * Message returned along with failed connection results
	 */
	private final String message;

	/**
	 * A successful connection
	 */
	public ConnectionResult(ICameraCommandSender commandSender, IStatusUpdater statusUpdater) {
		this.commandSender = commandSender;
		this.statusUpdater = statusUpdater;
		// A result built from a sender and updater always has status 2 and an empty message.
		this.success = true;
		this.status = 2;
		this.message = "";
	}

	/**
	 * A failed connection
	 */
	public ConnectionResult(boolean success, int status, String message) {
		// success is taken as given, so a result built here with success true still has only the
		// no-op sender and updater.
		this.success = success;
		this.status = status;
		this.message = message;
		// failed results get a no-op command sender and status updater
		this.commandSender = ICameraCommandSender.NO_OP;
		this.statusUpdater = IStatusUpdater.NONE;
	}
	
	public ICameraCommandSender getCommandSender() {
		return commandSender;
	}

	public IStatusUpdater getStatusUpdater() {
		return statusUpdater;
	}

	public boolean isSuccess() {
		return success;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getMessage() {
		return message;
	}
}
