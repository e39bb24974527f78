/*
 * Performs one HTTP request, optionally streaming the request body from a file and saving the
 * response body to a file, and reports progress through native_callback, whose nonzero return
 * stops the transfer early. The response code is fetched on a worker thread while the calling
 * thread polls every 300 ms, so the callback can also cancel a stalled wait. All outcomes are
 * folded into a DraretraHTTPResponse as a status code, an optional error code from a header and
 * exception trace text.
 */
package com.draretra.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DraretraUtils {
	/**
	 * Prints the trace into an in-memory buffer; closing the PrintStream flushes it before the
	 * bytes are turned into a String in the platform charset.
	 */
	public static String exceptionStacktraceToString(Exception e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    PrintStream ps = new PrintStream(baos);
	    e.printStackTrace(ps);
	    ps.close();
	    return baos.toString();
	}
	
	/**
	 * Null password or session leaves out that header, a null file name skips that body, and a
	 * callback of 0 turns off all progress reports and abort checks.
	 */
	public static DraretraHTTPResponse DoNetworkCall(String myurl, String requestMethod, String password, String session,  String fileNameToSendFromForRequestPayload, String fileNameToWriteForResponsePayload, long callback)
	{
		DraretraHTTPResponse retVal = new DraretraHTTPResponse();
		retVal.setJavaExceptionString(null);
		URL url;
		HttpURLConnection conn = null;
		
		try 
		{
			final ExecutorService exec = Executors.newSingleThreadExecutor();
			
			// disable http keep-alive
			System.setProperty("http.keepAlive", "false");
			
			try 
			{
				url = new URL(myurl);
			} 
			catch (MalformedURLException e1) 
			{
				e1.printStackTrace();
				retVal.setJavaExceptionString(DraretraUtils.exceptionStacktraceToString(e1));
				// 256 is outside the HTTP status range, which keeps a bad URL apart from any
				// server reply.
				retVal.setStatusCode(256);
				return retVal;
			}
			try {
				
				// One 3000-byte buffer is reused for both the upload and the download loops.
				byte[] bytes = new byte[3000];
				
				conn = (HttpURLConnection) url.openConnection();
				if (password != null)
					conn.addRequestProperty("X-Draretra-Password", password);
				if (session != null)
					conn.addRequestProperty("X-Draretra-Filter-Base", session);
	        
	        	conn.setRequestProperty("Connection", "close"); 
	        	// Asking for identity encoding keeps the server from compressing, so
	        	// getContentLength matches the bytes read later.
	        	conn.setRequestProperty("Accept-Encoding", "identity");
	        
	        	conn.setRequestMethod(requestMethod);
		        
		        if (fileNameToWriteForResponsePayload != null)
		        {
		        	conn.setDoInput(true);
		        }
		        
		        if (fileNameToSendFromForRequestPayload != null)
		        {
		        	File fileToSend = new File(fileNameToSendFromForRequestPayload);
		        	// createNewFile makes an absent file as an empty one, so it is sent as a
		        	// zero-length body instead of failing to open.
		        	fileToSend.createNewFile(); //make sure it's there
		        	conn.setDoOutput(true);
		        	long numBytes = fileToSend.length();
		        	// Fixed-length mode sends the file size as Content-Length and streams the body
		        	// instead of buffering it all in memory.
		        	conn.setFixedLengthStreamingMode((int) numBytes); 
		        	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToSend));
		        	BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
		        
		        	int bytesRead;   
		        	long nextCallback = 0;
		        	long totalBytesTransferred = 0;
		   
		        	if (callback != 0)
		        		if (DraretraUtils.native_callback(callback, 2, 0, numBytes) != 0)
		        		{
		        			bis.close();
		        			return retVal;
		        		}
		        	while((bytesRead=bis.read(bytes)) >= 0) 
		        	{  
		        		bos.write(bytes, 0, bytesRead);
		        		totalBytesTransferred += bytesRead;
		        		// Progress calls are throttled to about every 8000 bytes, capped at the
		        		// total: with 20000 bytes read 3000 at a time, calls fire at 3000, 9000,
		        		// 18000 and 20000.
		        		if (totalBytesTransferred < nextCallback) continue;
		        		else
		        		{
		        			if (callback != 0)
		        				if (DraretraUtils.native_callback(callback, 2, totalBytesTransferred, numBytes) != 0)
		        				{
		        					bis.close();
		        					return retVal;
		        				}
		        			nextCallback += 8000;
		        			if (nextCallback > numBytes)
		        				nextCallback = numBytes;
		        		}
		        	}   
		        	bos.flush();
		        	bos.close();
		        	bis.close();
		        }
		        
		        if (callback != 0)
					if (DraretraUtils.native_callback(callback, 3, 0, 0) != 0)
				{
					return retVal;
				}
		        
		        // The anonymous Callable can only capture a final variable, hence this copy of
		        // conn.
		        final HttpURLConnection connectionActivator = conn;
		        
		        Future<Integer> result = exec.submit(new Callable<Integer>() {
		        	public Integer call() throws IOException {
		        		// call connection to activate.
		        		return connectionActivator.getResponseCode();
		        	}
		        });
		      
		        // getResponseCode blocks until the server answers, so it runs on the worker while
		        // this loop lets the callback cancel it; cancel(true) interrupts the worker.
		        while(true) {
		        	  if (result.isDone()) {
		        		  // An IOException thrown in the worker arrives wrapped in
		        		  // ExecutionException; it is unwrapped so that it reaches the
		        		  // ConnectException and IOException handlers below.
		        		  int rc;
		        		  try
		        		  {
		        		  	rc = result.get();
		        		  }
		        		  catch (ExecutionException e)
		        		  {
		        		  	if (e.getCause() instanceof IOException)
		        		  		throw (IOException) e.getCause();
		        		  	throw e;
		        		  }
		        		  retVal.setStatusCode(rc);
		        		  
		        		  //check to see if there's a draretra error code in the header. 
		        		  Map<String, List<String>> headerFields = conn.getHeaderFields();
		        		  if (headerFields.containsKey("X-Draretra-Error-Code"))
		        			  	retVal.setErrorCode(conn.getHeaderFieldInt("X-Draretra-Error-Code", 0));
		        		  
			        	  if (fileNameToWriteForResponsePayload != null)
			        	  {
			        		File fileToWrite = new File(fileNameToWriteForResponsePayload);
					        fileToWrite.createNewFile();
					        long numBytes = conn.getContentLength();
					        // getContentLength returns -1 when the length is unknown; then no body
					        // is copied and the file is only created, an existing one being kept.
					        if (numBytes > 0)
					        {
					        	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileToWrite));
					        	BufferedInputStream bis = null;
					        	// Codes 200 through 300 inclusive read the normal body; any other
					        	// code reads the error body.
					        	if (rc >= HttpURLConnection.HTTP_OK && rc <= HttpURLConnection.HTTP_MULT_CHOICE)
					        		bis = new BufferedInputStream(conn.getInputStream());
					        	else //error payload.
					        		bis = new BufferedInputStream(conn.getErrorStream());
					        	int bytesRead;
					        	
					        	long totalBytesTransferred = 0;
					        	long nextCallback = 0;	
					        	
					        	if (callback != 0)
					        		if (DraretraUtils.native_callback(callback, 4, 0, numBytes) != 0)
					        		{
					        			bos.close();
					        			return retVal;
					        		}
					        	
					        	// read until < 0
					        	while((bytesRead=bis.read(bytes))>=0) 
					        	{  
					        		bos.write(bytes, 0, bytesRead);
					        		totalBytesTransferred += bytesRead;
					        		if (totalBytesTransferred < nextCallback) continue;
					        		else
					        		{
					        			if (callback != 0)
					        				if (DraretraUtils.native_callback(callback, 4, totalBytesTransferred, numBytes) != 0)
					        				{
					        					bos.close();
					        					return retVal;
					        				}
					        			nextCallback += 8000;
					        			if (nextCallback > numBytes)
					        				nextCallback = numBytes;
					        		}
					        	}
					        	bos.flush();
					        	bos.close();
					        	bis.close();
					        }
			        	 }
		        	   // Leaves the polling loop once the finished response has been handled.
		        	   break;
		        }
		        else if (callback != 0) {
		        	  if (DraretraUtils.native_callback(callback, 3, 0, 0) != 0) {
		        		  result.cancel(true);
				          return retVal;
		        	  }
		         }
		        
				 	  Thread.sleep(300);
				}	  

			}
			catch (ConnectException e)
			{
				retVal.setStatusCode(456/*ConnectFailure*/);
				e.printStackTrace();
				retVal.setJavaExceptionString(DraretraUtils.exceptionStacktraceToString(e));
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				// A message containing "authentication challenge" is mapped to 401 with no trace;
				// any other IOException is recorded and rethrown to the outer handler.
				if (ex.getMessage() != null && ex.getMessage().contains("authentication challenge"))
					retVal.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED /*401*/);
				else
				{
					retVal.setJavaExceptionString(DraretraUtils.exceptionStacktraceToString(ex));
					throw ex;
				}
			}
			finally
			{
				// Runs on every early return above too, so the connection is closed and the worker
				// thread is released.
				if (conn != null)
					conn.disconnect();
				exec.shutdown();
			}
		}
		catch (Exception e)
		{
			// Catches everything not handled inside, including the rethrown IOException and
			// failures while polling, and records them as status 1.
			retVal.setStatusCode(1);
			e.printStackTrace();
			retVal.setJavaExceptionString(DraretraUtils.exceptionStacktraceToString(e));
		}
		
		return retVal;
	}
    
     /**
      * Implemented in native code; the long is passed back unchanged, and a nonzero result means
      * stop.
      */
     static native int native_callback(long callback,int callbackType, long sent,long total);
     
     /**
      * Once the wrapped stream returns -1, or a null array is passed, done latches and every later
      * read returns -1 without touching the wrapped stream.
      */
     final static class DoneHandlerInputStream extends FilterInputStream {
    	    private boolean done = false;
    	    public DoneHandlerInputStream(InputStream in) {
    	        super(in);
    	    }
    	    @Override
    	    public int read(byte[] bytes, int off, int len) throws IOException {
    	        if(!done && bytes != null) {
    	            int ret = super.read(bytes, off, len);
    	            if(ret != -1) { return ret; }
    	        }
    	        done = true;
    	        return -1;
    	    }  
    }
}
