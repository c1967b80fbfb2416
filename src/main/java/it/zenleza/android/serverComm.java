/*
 * Sends JSON commands to one server URL by HTTP POST and hands each parsed reply to a callback.
 * SendCommand wraps the call in a ServerCommand and starts an AsyncServerCommand, whose background
 * thread runs _SendCommand. _SendCommand repeats InnerSendCommand after a session expiry or when
 * OnError asks, and onPostExecute then passes the filled commands to processFinish. Cookies live
 * in a per-instance CookieManager that is created on first use and dropped on session expiry.
 * Client-side failures are stored as negative codes built from comm_errors, while the server's
 * returnCode is stored as it comes, 0 meaning success.
 */
package it.zenleza.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class serverComm {
	/**
	 * getErrorType classes codes at or above this value as user errors, and codes from 0 up to it
	 * as base errors, except ERROR_UNEXPECTED_ERROR.
	 */
	public static final int  USER_EXCEPTION_BASE = 10000;
	public static final int  ERROR_UNEXPECTED_ERROR = 9999;
	
	/**
	 * Receives the command's response, which is null when sending threw an exception.
	 */
	public interface ServerComplete {
        void processFinish(ServerResponse response);
    }
	
	public enum command_complete_status
    {
    	response_ok, response_erorr, session_expired
    }
	
	/**
	 * Holds one request and its outcome: handler, command and args form the posted JSON, and
	 * response is filled in during sending and read back by processFinish.
	 */
	public static class ServerCommand
	{
		public ServerCommand() {			
		}
		
		public ServerCommand(String _handler, String _command, JsonObject _args, ServerComplete _onComplete)
		{
			handler = _handler;
			command = _command;
			args = _args;
			onComplete = _onComplete;
			response = null;
		}
	    
	    public String handler;
	    public String command;
	    public JsonObject args;
	    public ServerComplete onComplete;
	    public ServerResponse response;
	}		
	
	
	final static String COOKIES_HEADER = "Set-Cookie";

	private String mServerURL;
    
	private CookieManager sessionHandler;
	
	/**
	 * When true, a session-expired reply triggers a resend with a fresh cookie manager, repeated
	 * as long as the server keeps answering that way.
	 */
	public boolean retry_on_session_expired;

    public serverComm(String serviceUrl) {
        this.mServerURL = serviceUrl;
        this.sessionHandler = null;
        retry_on_session_expired = true;
    }
    
    /**
     * Dropping the manager makes getCookieManager build an empty one, so a retry goes out without
     * the expired session's cookies.
     */
    protected void OnSessionExpired()
    {
    	sessionHandler = null;
    }
    
    /**
     * Decides whether _SendCommand resends after an error reply. The default never does; an
     * override returning true resends until it returns false or a reply succeeds.
     */
    protected Boolean OnError(ServerCommand command)
    {
    	return false;
    }
    
    public void SendCommand(String handler, String Command, JsonObject args, ServerComplete onComplete)
    {    	
    	ServerCommand newCommand = new ServerCommand();
    	newCommand.onComplete = onComplete;
    	newCommand.handler = handler;
    	newCommand.command = Command;
    	newCommand.args = args;
    	AsyncServerCommand sv = new AsyncServerCommand(this);
    	sv.execute(newCommand);    
    }
    
    /**
     * Runs from onPostExecute; each callback gets its command's response, which may be null.
     */
    public void processFinish(ServerCommand[] query) {
    	for(int i = 0;i < query.length; i++)
    	{
    		if(query[i].onComplete != null)
    			query[i].onComplete.processFinish(query[i].response);
    	}
    }

    
    /**
     * Runs the sends off the main thread. An exception from one send sets that command's response
     * to null instead of stopping the rest.
     */
    private static class AsyncServerCommand  extends AsyncTask<ServerCommand, Void, ServerCommand[]> {
    	private serverComm m_server;
    	
    	public AsyncServerCommand(serverComm _parentComm)
    	{
    		m_server = _parentComm;
    	}
        @Override
        protected ServerCommand[] doInBackground(ServerCommand... requests) {                        
            
            for(int i = 0;i< requests.length; i++)
				try {
					m_server._SendCommand(requests[i]);
				} catch (Exception e) {
					requests[i].response = null;
				}
            
            return requests;
        }

        @Override
        protected void onPostExecute(ServerCommand[] result) {
        	m_server.processFinish(result);
        }
    }
        
    
    
    /**
     * Returns the status of the last attempt; only a session expiry or an error reply can lead to
     * another attempt, each through its hook.
     */
    protected command_complete_status _SendCommand(ServerCommand command)
    {
    	command_complete_status res = null;
        Boolean bRetry = true;
        do
        {        	
            res = InnerSendCommand(command);
            bRetry = false;
            switch (res)
            {
                case session_expired:
                    OnSessionExpired();
                    bRetry = retry_on_session_expired;
                    break;
                case response_erorr:
                    bRetry = OnError(command);
                    break;
                default:
                    break;
            }
            if (!bRetry) break;
        } while (true);

        return res;
    }

    /**
     * Makes one round trip and replaces command.response first, so a retry never keeps an older
     * reply. Each failure stores a negative code and the exception's message and returns
     * response_erorr.
     */
    private command_complete_status InnerSendCommand(ServerCommand command)
    {
    	command_complete_status res = command_complete_status.response_ok;
			URL myUrl;
			command.response = new ServerResponse();
			try {
				myUrl = new URL(mServerURL);
			} catch (Exception ex) {
				command.response.status.code = getErrorCode(comm_errors.invalid_server_url);
				command.response.status.message = ex.getMessage();
				return command_complete_status.response_erorr;
			}
			HttpURLConnection conn;
			try {
				conn = (HttpURLConnection) myUrl.openConnection();
			}
			catch(Exception ex)
			{
				command.response.status.code = getErrorCode(comm_errors.cannot_create_connection);
				command.response.status.message = ex.getMessage();
				return command_complete_status.response_erorr;
			}
			
			// The posted body wraps the call as one object with handler, command and args members.
			JsonObject fullCommand = new JsonObject();	    		
    		fullCommand.addProperty("handler", command.handler);
    		fullCommand.addProperty("command", command.command);
    		fullCommand.add("args", command.args);
    		String urlParameters = fullCommand.toString();
			
			String responseString;
			try
			{
				byte[] buffer = new byte[1024];
				
				// A connect or read taking over 8 seconds throws, which ends in the
				// communication_error branch.
				conn.setReadTimeout(8000);
				conn.setConnectTimeout(8000);
				conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
								        
		        //Send only the stored cookies matching the server domain, protocol and path
		        if (!(getCookieManager().getCookieStore().getCookies().size() <=0))
                {
		        	
		        	// A copy: the store's own list can't be changed. Iterates backwards because
		        	// non-matching cookies are removed from the copy during the loop.
		        	List<HttpCookie> testCookies = new ArrayList<HttpCookie>(getCookieManager().getCookieStore().getCookies());
		        	for(int i = testCookies.size() - 1;i >= 0 ; i--)
		        	{
		        		HttpCookie cookie = testCookies.get(i);
		        		Boolean isCookieOk = true;
		        		
		        		String cookieDomain = cookie.getDomain();
		        		String urlDomain = myUrl.getHost();
		        		// The host must end with the cookie domain, and a bare domain gets a
		        		// leading dot first so only whole labels match. Cookie "host.org" against
		        		// host "api.host.org" becomes ".host.org" and matches the last 9
		        		// characters. Host "xhost.org" ends in "xhost.org" and is rejected.
		        		if(urlDomain.length() < cookieDomain.length())
		        			isCookieOk = false;
		        		else
		        		{
		        			if(urlDomain.length() > cookieDomain.length() && !cookieDomain.startsWith(".")) 
			        			cookieDomain = "." + cookieDomain;
		        			
		        			urlDomain = urlDomain.substring(urlDomain.length() - cookieDomain.length());
		        			
		        			isCookieOk &= (urlDomain.equalsIgnoreCase(cookieDomain));
		        			
		        		}
		        		
		        		// A secure cookie is only sent over https.
		        		if(cookie.getSecure())
		        			isCookieOk &= (myUrl.getProtocol().equalsIgnoreCase("https"));
		        		
		        		String cookiePath = cookie.getPath();
		        		String urlPath = myUrl.getPath();
		        		// A cookie set without a Path attribute holds for every path of its server.
		        		if(cookiePath == null) cookiePath = "/";

		        		// With a trailing slash the prefix test matches whole segments: cookie
		        		// path "/api" becomes "/api/", so "/api/cmd" passes while the shorter
		        		// "/api" and "/apix" fail.
		        		if(!cookiePath.endsWith("/")) cookiePath += "/";
		        		
		        		if(urlPath.length() < cookiePath.length())
		        			isCookieOk = false;
		        		else
		        		{
		        			urlPath = urlPath.substring(0, cookiePath.length());
		        			isCookieOk &= urlPath.equalsIgnoreCase(cookiePath);		        			
		        		}
		        		
		        		if(!isCookieOk) testCookies.remove(i);
		        	}
		        	
		        	// Kept cookies are joined with "; " through their toString. If none are left,
		        	// no Cookie header is set.
		        	String cookieStr = TextUtils.join("; ", testCookies);
		        	if(!cookieStr.equals(""))
		        		conn.setRequestProperty("Cookie", cookieStr);
                }
		        
		        conn.setRequestProperty( "Content-Type", "application/json"); 
		        conn.setRequestProperty("charset", "utf-8");
		        
				// Content-Length is the byte count of the encoded body, not the character count of
				// the string.
				byte[] toPost = utilities.encodeUTF8(urlParameters);
				
		        conn.setRequestProperty( "Content-Length", "" + Integer.toString(toPost.length));
		        conn.setUseCaches( false );
		        conn.connect();
               
               //Send request
                    
               DataOutputStream wr = new DataOutputStream (conn.getOutputStream());                             
               wr.write (toPost, 0, toPost.length);
               wr.flush ();
               wr.close ();             
		
               //Read the Response Back from the response
               ByteArrayOutputStream bo = new ByteArrayOutputStream();
               
                while(true){
                	// Reads 1024-byte chunks until read returns -1. An HTTP error status makes
                	// getInputStream throw, which is reported as communication_error.
                	int dLen = conn.getInputStream().read(buffer);
                	if(dLen < 0) break;
                	if(dLen != 0)
                		bo.write(buffer, 0, dLen);
                }

                responseString = utilities.decodeUTF8(bo.toByteArray());
                bo.close();
	
                //Load cookies
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                // Header names are matched ignoring case, as HTTP wants: servers may spell them otherwise.
                List<String> cookiesHeader = null;
                // getHeaderFields can hold a null key for the status line, and
                // equalsIgnoreCase(null) is false, so that entry is skipped. If several keys
                // match, the last one wins.
                for (Map.Entry<String, List<String>> header : headerFields.entrySet())
                    if (COOKIES_HEADER.equalsIgnoreCase(header.getKey())) cookiesHeader = header.getValue();

                if(cookiesHeader != null)
                {
                    for (String cookie : cookiesHeader)
                    {
                        // Only the first cookie parsed from each header value is stored. A missing
                        // domain is set to the request host so the domain test above can accept
                        // the cookie later.
                        HttpCookie myCookie = HttpCookie.parse(cookie).get(0);
                        if(myCookie.getDomain() == null)
                        {
                        	myCookie.setDomain(myUrl.getHost());
                        }
                        getCookieManager().getCookieStore().add(null, myCookie);
                    }
                }
			}
			catch(Exception ex)
			{
				conn.disconnect();
				command.response.status.code = getErrorCode(comm_errors.communication_error);
				command.response.status.message = ex.getMessage();
				return command_complete_status.response_erorr;
			}
			
			String contentType = conn.getContentType();
			conn.disconnect();
			// Session expiry arrives as XML, not JSON, so it is checked before JSON parsing; a
			// reply without a content type is not one.
			if(contentType != null && contentType.contains("text/xml") && responseString.contains("<Error>Session expired</Error>"))
			{	               
				return command_complete_status.session_expired;
	        }
			
			try
			{			
				// The reply must be an object with returnCode and returnMessage, and returnValue
				// is optional. A reply of another shape gets unexpected_server_response, while
				// unparsable text or a member of the wrong type throws and gets
				// cannot_parse_server_response.
				JsonElement jResponse = new JsonParser().parse(responseString);
				if(jResponse instanceof JsonObject == false)
				{
					command.response.status.code = getErrorCode(comm_errors.unexpected_server_response);
					command.response.status.message = "Unexpected server response";
					return command_complete_status.response_erorr;
				}
				JsonObject jObjResponse = (JsonObject)jResponse; 
				
				if(jObjResponse.has("returnCode") == false || jObjResponse.has("returnMessage") == false)
				{
					command.response.status.code = getErrorCode(comm_errors.unexpected_server_response);
					command.response.status.message = "Unexpected server response";
					return command_complete_status.response_erorr;
				}
				
				// A JSON null message leaves status.message null.
				if(!(jObjResponse.get("returnMessage") instanceof JsonNull))
					command.response.status.message = jObjResponse.get("returnMessage").getAsString(); 
				command.response.status.code = jObjResponse.get("returnCode").getAsInt();				
				if(jObjResponse.has("returnValue"))					
					command.response.result = jObjResponse.get("returnValue");
			}
			catch(Exception ex)
			{
				command.response.status.code = getErrorCode(comm_errors.cannot_parse_server_response);
				command.response.status.message = ex.getMessage();
				return command_complete_status.response_erorr;
			}
		
		// Only returnCode 0 counts as success. Any other server code, user errors included, is
		// reported as response_erorr and goes through OnError.
		res = (command.response.status.code == 0)? command_complete_status.response_ok: command_complete_status.response_erorr;
		return res;
    }
    
    public enum error_type
    {
    	comm_error, base_error, user_error, unexpected_error
    }
    
    public enum comm_errors
    {
    	invalid_server_url, cannot_create_connection, communication_error, cannot_parse_server_response, unexpected_server_response
    }
    
    /**
     * A negative code is comm_error, exactly ERROR_UNEXPECTED_ERROR is unexpected_error, a code
     * below USER_EXCEPTION_BASE is base_error, and anything else is user_error. So 0 is base_error
     * and 10000 is user_error.
     */
    public static error_type getErrorType(serverStatus err)
    {
    	return (err.code < 0)? error_type.comm_error:
    		(err.code == ERROR_UNEXPECTED_ERROR)? error_type.unexpected_error :
    			(err.code < USER_EXCEPTION_BASE)? error_type.base_error : error_type.user_error;    	
    }
    
    /**
     * Reverses getErrorCode, so -3 becomes index 2, communication_error. A code past the enum,
     * such as -6, raises an index error that is caught and gives null, as does any code of 0 or
     * above.
     */
    public static comm_errors getCommError(serverStatus err)
    {
    	if(err.code < 0)
    	{
    		int errNumber = err.code * -1;
    		errNumber--;  
    		try
    		{
    			return comm_errors.values()[errNumber];    		
    		}
    		catch(Exception tex) {}
    	}    		
    	return null;
    }  
    
    /**
     * Maps each comm_errors value to its own negative code, -1 for the first and -5 for the last,
     * so client-side failures sit below 0.
     */
    private static int getErrorCode(comm_errors com_error)
    {
    	return (com_error.ordinal() + 1) * -1;
    }
    
    public enum base_server_errors 	
    {
    	success
    }
    
    /**
     * Looks up a code of 0 or more in base_server_errors. Only 0 (success) exists, so every other
     * code, negative ones included, gives null.
     */
    public static base_server_errors getBaseError(serverStatus err)
    {
    	if(err.code >= 0)
    	{
    		try
    		{
	    		return base_server_errors.values()[err.code];
    		}
    		catch(Exception tex) {}
    	}   		
    	return null;
    }    
    
	public String getBaseServerURL() {
		String s = null;
        try 
        {
			URL myUrl = new URL(mServerURL);
			String fullURL = myUrl.getAuthority() + myUrl.getPath();
			int iPos = fullURL.lastIndexOf('/');
			if(iPos > 0)
				fullURL = fullURL.substring(0, iPos + 1);
			else
				fullURL += "/";
			s = myUrl.getProtocol() + "://" + fullURL;
			
		} catch (Exception e) { }

		return s;
	}
	
	public String getServerURL() {
		return this.mServerURL;
	}
	
	/**
	 * Created lazily so that OnSessionExpired can discard it and the next request starts with an
	 * empty store.
	 */
	public CookieManager getCookieManager()
    {
    	if(sessionHandler == null)
    	{
    		sessionHandler = new CookieManager();    		
    	}
    	   	
    	return sessionHandler;
    }
	
	/**
	 * status is created along with the response; result stays null unless the reply had
	 * returnValue.
	 */
	public static class ServerResponse
	{
		public serverStatus status;
	    public JsonElement result;
	    
	    public ServerResponse()
	    {
	    	status = new serverStatus();
	    }
	}	


	/**
	 * code is negative for client-side failures (see getErrorCode), 0 for success, or otherwise
	 * the server's returnCode.
	 */
	public static class serverStatus
	{
		public int code;
		public String message;
	}    
}
