/*
 * Unchecked exception for a lost IPC connection; neither constructor adds anything to
 * RuntimeException.
 */
package com.dortatra.wcl.ipc;

public class IPCConnectionLostException extends RuntimeException {

	public IPCConnectionLostException(){
		super();
	}

	public IPCConnectionLostException(String detailMessage){
		super(detailMessage);
	}
}
