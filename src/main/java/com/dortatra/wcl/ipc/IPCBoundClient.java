/*
 * Binds to an IPCBoundService in another package and talks to it through two Messengers. Requests
 * go out through a Messenger that wraps the service's binder. Replies arrive on a dedicated
 * HandlerThread through m_messengerIn, which is attached as replyTo on every outgoing message.
 * Decoded acknowledgements and video notifications are passed to the SignalingService singleton
 * first and then to subscribed listeners. The ServiceConnection callbacks track connection state
 * and start or stop a keep-alive timer. Callers bind, wait for the connected state, then register
 * or start the exchange; unbindService also stops the reply thread that the constructor started.
 */
package com.dortatra.wcl.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.ipc.IMessage.MessageType;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class IPCBoundClient
{
	private static final String TAG = "COMLib.IPC.Signaling";
	
	/**
	 * The period is in seconds; Timer takes milliseconds, so both the first delay and the repeat
	 * interval come to 10 × 1000 = 10000 ms.
	 */
	private static final long KeepAliveIntervalS = 10;
	
	private Context m_ctx;
	/**
	 * Only the ServiceConnection callbacks change this flag; sendMessage refuses to send while it
	 * is false.
	 */
	private boolean m_connected = false;
	/**
	 * True only after bindService succeeded, so unbindService calls the platform unbind only for a
	 * live binding.
	 */
	private boolean m_binded = false;
	/**
	 * Set on connect and cleared on disconnect; readers copy it to a local before the null check
	 * because the timer thread reads it too.
	 */
	private Messenger m_messengerOut = null;
	/**
	 * Attached as replyTo so the service's answers are handled on the reply thread; unbindService
	 * sets it to null.
	 */
	private Messenger m_messengerIn = null;
	
	/**
	 * Started in the constructor and quit in unbindService; its Looper runs handleMessage away
	 * from the caller's thread.
	 */
	private final HandlerThread m_incomingHandlerThread;
	private final IncomingHandler m_incomingHandler;
	
	/**
	 * Each set is locked on itself. Adding a callback twice keeps only one entry, and callbacks
	 * run while the lock is held.
	 */
	private HashSet<IMessageReceived>      m_subscriptionsMessageReceived = new HashSet<IMessageReceived>();
	private HashSet<IConnectionStateChanged> m_subscriptionsStateChanged   = new HashSet<IConnectionStateChanged>();
	
	/**
	 * For acknowledgement and video messages, informs SignalingService before notifying listeners,
	 * so listeners see each message after its side effect has run.
	 */
	class IncomingHandler extends Handler
	{
		public IncomingHandler(final HandlerThread thr)
		{
			super(thr.getLooper());
		}
		
		@Override
		public void handleMessage(final Message msg)
		{
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "receiving message - what=" + msg.what);
			
			final MessageType msgType = MessageType.fromInt(msg.what);
			// Unknown message codes are handled like unhandled types
			if (msgType == null)
			{
				super.handleMessage(msg);
				return;
			}
			
			switch (msgType)
			{
				case REGISTER_ACK:
					final MessageRegisterAck msgRegisterAck = MessageRegisterAck.deserialize(msg); 
					// The shared memory ids are passed on only after a successful registration,
					// but listeners still receive a failed ack.
					if (msgRegisterAck.isRegisterSuccessful())
						SignalingService.instance().onInitiateRedirectAPIToIPC(msgRegisterAck.getReadSharedMemId(), msgRegisterAck.getWriteSharedMemId());
					
					invokeMessageReceived(msgType, msgRegisterAck);
					
					break;
					
				case START_EXCHANGE_ACK:
					final MessageStartExchangeAck msgStartExchangeAck = MessageStartExchangeAck.deserialize(msg); 
					// Redirection begins only when the service reports that the exchange started;
					// a refused ack is still forwarded to listeners.
					if (msgStartExchangeAck.isExchangeStarted())
						SignalingService.instance().onBeginRedirectAPIToIPC();
					
					invokeMessageReceived(msgType, msgStartExchangeAck);
					
					break;

				case VIDEO_REDIRECT_STARTED:
					final MessageVideoRedirectStarted msgVideoRedirectStarted = MessageVideoRedirectStarted.deserialize(msg); 
					SignalingService.instance().onVideoRedirectStarted(msgVideoRedirectStarted.getSharedMemId());
					
					invokeMessageReceived(msgType, msgVideoRedirectStarted);
					
					break;

				case VIDEO_REDIRECT_FINISHED:
					final MessageVideoRedirectFinished msgVideoRedirectFinished = MessageVideoRedirectFinished.deserialize(msg); 
					SignalingService.instance().onVideoRedirectFinished();
					
					invokeMessageReceived(msgType, msgVideoRedirectFinished);
					
					break;

				case VIDEO_CAPTURE_STARTED:
					final MessageVideoCaptureStarted msgVideoCaptureRedirectStarted = MessageVideoCaptureStarted.deserialize(msg); 
					SignalingService.instance().onVideoCaptureRedirectStarted(msgVideoCaptureRedirectStarted.getSharedMemId());
					
					invokeMessageReceived(msgType, msgVideoCaptureRedirectStarted);
					
					break;

				case VIDEO_CAPTURE_FINISHED:
					final MessageVideoCaptureFinished msgVideoCaptureRedirectFinished = MessageVideoCaptureFinished.deserialize(msg); 
					SignalingService.instance().onVideoCaptureRedirectFinished();
					
					invokeMessageReceived(msgType, msgVideoCaptureRedirectFinished);

					break;

				// Keep-alive acks are only logged and never reach message listeners.
				case KEEP_ALIVE_ACK:
					final MessageKeepAliveAck msgKeepAliveAck = MessageKeepAliveAck.deserialize(msg);
					ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "receiving keep alive ack - timestamp=" + msgKeepAliveAck.getTimestamp());
					
					break;

				// Codes that decode but are not replies meant for this client, such as REGISTER or
				// KEEP_ALIVE, go to the base Handler, which ignores them.
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
	
	private ServiceConnection m_connection = new ServiceConnection()
	{
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
        	ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Client connected");
        	
            m_messengerOut = new Messenger(service);
            
            m_connected = true;
            
            // The null check keeps a second connect from starting a second timer;
            // onServiceDisconnected cancels the timer and clears it.
            if (m_timer == null)
            {
            	// When client is connected to server. Create a repeating task to send keep alive.
            	m_timer = new Timer();
            	
            	m_timer.schedule(new TimerTask()
    			{
					@Override
					public void run()
					{
						// Runs on the Timer's own thread and skips sendMessage and its m_connected
						// check, relying only on the local null check of m_messengerOut.
						final MessageKeepAlive msgKeepAlive = new MessageKeepAlive(m_ctx.getPackageName());
						final Message msg = msgKeepAlive.serialize();
						
						try
						{
							msg.replyTo = m_messengerIn;
							final Messenger out = m_messengerOut;
							if (out != null)
								out.send(msg);
						} 
						catch (final RemoteException e)
						{
							ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "remote exception", e);
						}
					}
    			}, 
    			KeepAliveIntervalS * 1000, 
    			KeepAliveIntervalS * 1000);
            }
            
            // Listeners are told only after m_messengerOut and m_connected are set, so a listener
            // can call register immediately.
            invokeStateChanged(m_connected);
        }
        
        // Called when the connection with the service disconnects unexpectedly, or from unbindService
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
        	ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Client disconnected");
        	
            // Cleared first so that sendMessage and the keep-alive task stop sending.
            m_messengerOut = null;
            m_connected = false;
            
            if ( m_timer != null )
            {
                m_timer.cancel();
                m_timer = null;
            }
            
            // Listeners first get false, then SignalingService tears down redirection, and only
            // then do listeners get onIPCConnectionTerminated.
            invokeStateChanged(m_connected);
            
            SignalingService.instance().onTerminateRedirectAPIToIPC();
            
            invokeIPCConnectionTerminated();
        }
        
        // Keep-alive timer owned by this connection object; it is non-null from a connect until
        // the next disconnect.
        Timer m_timer;
    };
	
	/**
	 * The thread is started before the handler is built, because getLooper returns null for a
	 * thread that has not started.
	 */
	public IPCBoundClient(final Context ctx)
	{
		m_ctx = ctx;
		m_incomingHandlerThread = new HandlerThread("IPCBoundClientThread");
		m_incomingHandlerThread.start();
		m_incomingHandler = new IncomingHandler(m_incomingHandlerThread);
		m_messengerIn = new Messenger(m_incomingHandler);
	}
	
	/**
	 * Runs on the reply thread; a subscribe or unsubscribe call from another thread waits until
	 * this loop finishes.
	 */
	private void invokeMessageReceived(final MessageType msgType, final IMessage msg)
	{
		synchronized (m_subscriptionsMessageReceived)
		{
			for (final IMessageReceived s : m_subscriptionsMessageReceived)
				s.onMessageReceived(msgType, msg);
		}
	}
	
	private void invokeStateChanged(final boolean isConnected)
	{
		synchronized (m_subscriptionsStateChanged)
		{
			for (final IConnectionStateChanged s : m_subscriptionsStateChanged)
				s.onStateChanged(isConnected);
		}
	}
	
	private void invokeIPCConnectionTerminated()
	{
		synchronized (m_subscriptionsStateChanged)
		{
			for (final IConnectionStateChanged s : m_subscriptionsStateChanged)
				s.onIPCConnectionTerminated();
		}
	}
	
	/**
	 * Returns true only when the client is connected, the outgoing Messenger is still set and send
	 * did not throw; a RemoteException, such as a dead service process, is logged and reported as
	 * false.
	 */
	private boolean sendMessage(final Message msg)
	{
		boolean success = false;
		
		if (!m_connected)
		{
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "client not connected");
		}
		else
		{
			try
			{
				// Lets the service answer this client through the reply thread.
				msg.replyTo = m_messengerIn;
				final Messenger out = m_messengerOut;
				if (out != null)
				{
					out.send(msg);
					success = true;
				}
			} 
			catch (final RemoteException e)
			{
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "remote exception", e);
			}
		}
		
		return success;
	}
	
	/////////////////////////////////////////////////////////////////
	// Public methods
	/////////////////////////////////////////////////////////////////
	
	public boolean bindService(final String packageName)
	{
		final Intent intent = new Intent();
		// Names the service explicitly, so packageName must contain a service with the same fully
		// qualified class name as IPCBoundService here.
		intent.setComponent(new ComponentName(packageName, IPCBoundService.class.getName()));
		// BIND_ABOVE_CLIENT exists from API 14, so older devices bind with auto-create only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			m_binded = m_ctx.getApplicationContext().bindService(intent, m_connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		else
			m_binded =  m_ctx.getApplicationContext().bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
        
		// True means only that binding has started; the connection is reported later through
		// onServiceConnected.
		return m_binded;
	}
	
	public void unbindService()
	{
		// Unbind from the service
        if (m_binded)
        {
            m_ctx.getApplicationContext().unbindService(m_connection);
            m_binded = false;
        }
        
        // Runs the disconnect path directly so that the timer stops and listeners hear of the
        // disconnect when the binding is dropped.
        if (m_connected)
            m_connection.onServiceDisconnected(null);
        
        m_messengerIn = null;
        // Stops the reply Looper; replies still queued are dropped and no new ones are handled.
        m_incomingHandlerThread.quit();
	}
	
	public boolean register()
	{
		// Identifies the client by its own package name; the answer arrives as REGISTER_ACK on the
		// reply thread.
		final MessageRegister msg = new MessageRegister(m_ctx.getPackageName(), "");
		return sendMessage(msg.serialize());
	}
	
	public boolean unregister()
	{
		final MessageUnregister msg = new MessageUnregister(m_ctx.getPackageName());
		return sendMessage(msg.serialize());
	}
	
	public boolean sendStartExchange()
	{
		// Uses this app's package name as the client id; the overload below lets a caller pass a
		// different id.
		final MessageStartExchange msg = new MessageStartExchange(m_ctx.getPackageName());
		return sendMessage(msg.serialize());
	}
	
	public boolean sendStartExchange(final String clientId)
	{
		final MessageStartExchange msg = new MessageStartExchange(clientId);
		return sendMessage(msg.serialize());
	}
	
	/**
	 * Subscribe to changes in ipc playload messages.
	 */
	public void subscribeMessageReceived(final IMessageReceived cb)
	{
		// Adding the same callback twice has no effect because the set holds it only once.
		synchronized (m_subscriptionsMessageReceived)
		{
			m_subscriptionsMessageReceived.add(cb);
		}
	}
	
	/**
	 * Unsubscribe to changes in ipc playload messages.
	 */
	public void unsubscribeMessageReceived(final IMessageReceived cb)
	{
		synchronized (m_subscriptionsMessageReceived)
		{
			m_subscriptionsMessageReceived.remove(cb);
		}
	}
	
	/**
	 * Subscribe to changes in ipc's state.
	 */
	public void subscribeStateChanged(final IConnectionStateChanged cb)
	{
		synchronized (m_subscriptionsStateChanged)
		{
			m_subscriptionsStateChanged.add(cb);
		}
	}
	
	/**
	 * Unsubscribe to changes in ipc's state.
	 */
	public void unsubscribeStateChanged(final IConnectionStateChanged cb)
	{
		synchronized (m_subscriptionsStateChanged)
		{
			m_subscriptionsStateChanged.remove(cb);
		}
	}
	
	/////////////////////////////////////////////////////////////////
	// Helper interfaces
	/////////////////////////////////////////////////////////////////
	
	/**
	 * ipc message callback.
	 */
	public interface IMessageReceived
	{
		/**
		 * Called on the reply thread after SignalingService has been informed, for every decoded
		 * reply except keep-alive acks.
		 */
		public void onMessageReceived(final MessageType msgType, final IMessage msg);
	}
	
	/**
	 * ipc IConnectionStateChanged callback.
	 */
	public interface IConnectionStateChanged
	{
		/**
		 * Receives true after onServiceConnected and false after a disconnect, including the one
		 * unbindService triggers while connected.
		 */
		public void onStateChanged(final boolean isConnected);
		/**
		 * Called only on disconnection, after onStateChanged(false) and the SignalingService
		 * teardown.
		 */
		public void onIPCConnectionTerminated();
	}
}
