/*
 * Forwards this device's logcat output to a remote syslog server over UDP. StartMeReceiver turns a
 * broadcast's address, port and level extras into a start intent, and onCreate prepares a worker
 * thread. onStartCommand validates the extras and starts that worker, which sends each logcat line
 * at or above the chosen severity. mRunFlag, cleared in onDestroy, stops the worker, which then
 * sets mThreadExitFlag.
 */
package com.belvalix.logservice;

import static com.belvalix.logservice.defined.LogDefined.DEFAULT_LISTEN_PORT;
import static com.belvalix.logservice.defined.LogDefined.DEFAULT_LOG_LEVEL;
import static com.belvalix.logservice.defined.LogDefined.LOGLEVEL;
import static com.belvalix.logservice.defined.LogDefined.SERVERIPADDRESS;
import static com.belvalix.logservice.defined.LogDefined.SERVERPORT;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfigIF;

/**
 * Log collection service
 * 
 * Monitor the receipt of broadcast, and then start the service, specified by the fields: target server IP address <p>
 *					destination server port <p> log collection level
 *             Start the log receiving thread: the object: Logcat
 *             Log printing server: for syslog4j
 *             
 *
 */
public class LogService extends Service 
{
	private static final String TAG = "LogServices";
	/**
	 * Polled by the worker's read loop; volatile so that onDestroy's change on the main thread is
	 * seen there.
	 */
	private volatile boolean mRunFlag = false;
	/**
	 * Set by the worker just before it ends; deInit waits on it.
	 */
	private volatile boolean mThreadExitFlag = false;
	private Thread mThread = null;	
	private MyRunnable mRunnable = null;
	private String mServerIPAddress = null;
	private int mServerPort = 0;
	/**
	 * Highest syslog level number still forwarded; a line whose number is larger is dropped.
	 */
	private int mLevel = 0;
	
	/**
	 * Creates the runnable and an unstarted thread only when they are absent, so a repeated call
	 * keeps the existing ones.
	 */
	public int init( )
	{
		if( mRunnable == null )
		{
			mRunnable = new MyRunnable();
		}
		
		if( mThread == null && mRunnable != null )
		{
			mThread = new Thread(mRunnable);
		}
		
		return 0;
	}
	
	public int deInit( )
	{
		if( mThread != null )
		{
			// Waits for at most five 1 ms sleeps for the worker to report its exit, then drops the
			// references whether or not it has finished.
			for( int i = 0; i < 5; i++ )
			{
				if( mThreadExitFlag )
				{
					break;
				}
				
				try 
				{
					Thread.sleep(1);
				} 
				catch (InterruptedException e) 
				{			
					e.printStackTrace();
				}
			}
			mThread = null;
		}
		
		if( mRunnable != null )
		{
			mRunnable = null;
		}
		
		return 0;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mRunFlag = true;
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Only an existing thread that is not running is configured and started, so start requests
		// that arrive during forwarding leave the current settings unchanged.
		if( mThread != null && !mThread.isAlive() && intent != null )
		{
			mServerIPAddress = intent.getStringExtra(SERVERIPADDRESS);
			
			if( mServerIPAddress == null )
		 	{
		 		Log.e(TAG, "no server IP, just exited");
		 		return START_STICKY;
			}
			else
		 	{
		 		if( isValidIp(mServerIPAddress) == false )
		 		{
		 			Log.e(TAG, "IP address is not valid");
		 			return START_STICKY;
		 		}
		 	}
			
			try 
			{
				// A missing extra falls back to the default as text before parsing, while a
				// non-numeric one throws and aborts the start.
				mServerPort = Integer.parseInt(Objects.toString(intent.getStringExtra(SERVERPORT), "" + DEFAULT_LISTEN_PORT));
		 		mLevel = Integer.parseInt(Objects.toString(intent.getStringExtra(LOGLEVEL), "" + DEFAULT_LOG_LEVEL));
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Catch an exception: " + e);
				return START_STICKY;
			}
			
			if( mServerPort == 0 || 65535 < mServerPort )
			{
				Log.w(TAG, "Invalid port " + mServerPort + "; use default");
				mServerPort = DEFAULT_LISTEN_PORT;
			}
			
			// Syslog levels run from 0 (emergency) to 7 (debug); for example, 9 is replaced by the
			// default 3.
			if( mLevel < SyslogConstants.LEVEL_EMERGENCY || SyslogConstants.LEVEL_DEBUG < mLevel )
			{
				Log.w(TAG, "Invalid level " + mLevel + "; use default");
				mLevel = DEFAULT_LOG_LEVEL;
			}
		 		
			Log.i(TAG, "ipaddr = " + mServerIPAddress + ":" + mServerPort);
			Log.i(TAG, "loglevel = " + mLevel);
			// A Java thread cannot be started twice, so a thread that has ended is replaced by a
			// new one over the same runnable.
			if( mThread.getState() == Thread.State.TERMINATED )
			{
				mThread = new Thread(mRunnable);
			}
			mThread.start();			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**************************************************************************************** 
	Function:
	[EXEC]check the ip validity
	[PARAM]
	 IP: input ip
	[RETURN]
	 true if we succeeded; otherwise false.
	******************************************************************************************/
    public static boolean isValidIp(String IP)
    {
        String regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        boolean flag = false;
        
        if (IP != null && !IP.isEmpty()) 
        {
        	if( IP.matches(regex) )
        	{
        		String [] parts = IP.split("\\.");
 
        		if( (Integer.parseInt(parts[0]) < 255) && (Integer.parseInt(parts[1]) <= 255) &&
 			       (Integer.parseInt(parts[2]) <= 255) && (Integer.parseInt(parts[3]) < 255) )
        		{
        			flag = true;
        		}
        	}
        }
 
        return flag;
    }

    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        mThreadExitFlag = false;
        // Clearing the run flag ends the worker's read loop on its next pass, after which the
        // worker closes the reader and destroys the logcat process.
        mRunFlag = false;
        
        deInit();
    }
    
    @Override
    public void onLowMemory() 
    {
        super.onLowMemory();
        stopSelf();
    }
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	
	/**
	 * called for receiving the broadcast and then starting the new service
	 *
	 */
	public static class StartMeReceiver extends BroadcastReceiver
	{
		 @Override
		 public void onReceive(Context context, Intent datas)
		 {
			 if( datas == null )
			 {
				 Log.e(TAG, "No data, just exited");
				 return;
			 }
			 
			 
			 if( datas.getStringExtra(SERVERIPADDRESS) == null )
			 {
				 Log.e(TAG, "No ip Address, just exited");
				 return;
			 }
			 
			 // Port and level are copied even when they are null; onStartCommand then applies the
			 // defaults.
			 Intent intent = new Intent(context, LogService.class);
			 intent.putExtra(SERVERIPADDRESS, datas.getStringExtra(SERVERIPADDRESS));
			 intent.putExtra(SERVERPORT, datas.getStringExtra(SERVERPORT));
			 intent.putExtra(LOGLEVEL, datas.getStringExtra(LOGLEVEL));
			 
			 context.startService(intent);
		 }
	}


	private class MyRunnable implements Runnable 
	{
		@Override
		public void run() 
		{
			try 
			{
				SyslogIF syslog = Syslog.getInstance("udp");
				
				((AbstractNetSyslogConfigIF) syslog.getConfig()).setCacheHostAddress(false);
				syslog.getConfig().setHost(mServerIPAddress);
				syslog.getConfig().setPort(mServerPort);
				
				startLog( syslog );
			}
			catch(SyslogRuntimeException syse) 
			{
				Log.e(TAG, "exception = " + syse);
			}
		}
		
		public int startLog( SyslogIF syslog )
		{
			String readLine = null;
			BufferedReader reader = null;
			Process process = null;		
			int level = 0;
		
		    try 
		    {
		    	// With the process format, each line starts with its priority letter, which
		    	// logLevel reads.
		    	process = Runtime.getRuntime().exec("logcat -v process");
		    	reader = new BufferedReader(new InputStreamReader(process.getInputStream()));	       
		        while((mRunFlag == true))
		        {
		        	// Checking ready() stops readLine from blocking while logcat is idle, so the
		        	// loop can still see mRunFlag go false; when nothing is ready, it sleeps 1 ms
		        	// instead.
		        	if( reader.ready() == true )
		        	{
			        	readLine = reader.readLine();
			
			        	/**
						 * Priority: Description
							V (Verbose) 7
							D (Debug)	7
							I (Info)	6
							W (Warn)	4
							E (Error)	3
							F (Fatal)	2
							S (Silent)	1
						 */
			        	level = logLevel(readLine);

			        	if( level >= 0 )
			        	{
			        		syslog.log(level, readLine);
			        	}	        	
		        	}
		        	else
		        	{
		        		Thread.sleep(1);
		        	}
		        }
		        reader.close();
		        process.destroy();
		    } catch (Exception e) 
		    {
		        Log.w(TAG, "catch log is faile:" + e);
		        if( process != null )
		        {
		        	process.destroy();
		        }
		    }
		
		    // Reached both after a normal stop and after an exception, so deInit's wait ends in
		    // either case.
		    mThreadExitFlag = true;
		    	
		    return 0;
		}
		
		
		public int logLevel( String readLine )
		{
			int level = SyslogConstants.LEVEL_EMERGENCY;
					
			if( readLine == null )
			{
				return level;
			}
			
			// Any letter outside the table maps to emergency, the most severe level, so such a
			// line always passes the filter below.
			switch(readLine.charAt(0))
			{
				case 'V':
				case 'D':
					level = SyslogConstants.LEVEL_DEBUG;
					break;
		
				case 'I':
					level = SyslogConstants.LEVEL_INFO;
					break;
					
				case 'S':
					level = SyslogConstants.LEVEL_ALERT;
					break;
					
				case 'W':
					level = SyslogConstants.LEVEL_WARN;
					break;
					
				case 'F':
					level = SyslogConstants.LEVEL_CRITICAL;
					break;
					
				case 'E':
					level = SyslogConstants.LEVEL_ERROR;
					break;
					
				default:
					level = SyslogConstants.LEVEL_EMERGENCY;
					break;
			}
			
			// With the default mLevel 3, a W line gets 4 and returns -1, so startLog skips it,
			// while an E line keeps 3 and is sent.
			if( level > mLevel )
			{
				level = -1;
			}
			  
			return level;
		}
	}
	
}
