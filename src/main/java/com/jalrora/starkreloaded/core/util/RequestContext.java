/*
 * Parses a raw HTTP request header block into its request-line parts, a header map, and a target
 * host and port. create runs the full request parse, while tryParseResponse fills only the header
 * map and leaves the request-line fields, host and port at their empty defaults. All state is set
 * once at construction and is then only read through the accessors.
 */
package com.jalrora.starkreloaded.core.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestContext {

	private String _fullHeaders = "";
	private String _headerString = "";
	private String _requestLine = "";
	private String _targetHost = "";
	private int    _targetPort = 0;
	private String _method = "";
	private String _url = "";
	private String _version = "";
	
	/**
	 * Header names are stored exactly as sent, so lookups are case-sensitive, and a repeated name
	 * keeps its last value.
	 */
	HashMap<String, String> _headers = new HashMap<String, String>();
	
	private RequestContext(String headers){
		_fullHeaders = headers;
	}
	public static RequestContext create(String headers){
		
		RequestContext ctx = new RequestContext(headers);
		ctx.parseHeaders();
		
		return ctx;
	}
	
	private void parseHeaders() {
		// Any failure, such as a request line with fewer than three tokens or a header line
		// without ": ", stops parsing at that point and leaves the later fields at their initial
		// values.
		try {
			
			String    lines[]   = null;
			String[]  keyValues = null;
			_headerString = _fullHeaders;
			
			lines        = _fullHeaders.split("\r\n", 2);
			keyValues    = lines[0].split(" "); 
			_requestLine = lines[0];
			_method 	 = keyValues[0];
			_url 		 = keyValues[1];
			_version 	 = keyValues[2]; 
			
			// Strips the terminating blank line, then splits each line on ": ", so "X: a: b"
			// stores only "a" for X.
			lines = lines[1].replace("\r\n\r\n", "").split("\r\n");
			for(int ix = 0; ix < lines.length; ix++){
				keyValues = lines[ix].split(": ");
				_headers.put(keyValues[0], keyValues[1]);
			}
			// A CONNECT request without a Host header takes its host from the authority in the
			// URL, so "example.org:8443" gives "example.org".
			if( !_headers.containsKey("Host") && _method.equals("CONNECT")){
					
				if(_url.contains(":"))
					_targetHost  = _url.substring(0, _url.indexOf(":"));
				else
					_targetHost  = _url;
			}else
				_targetHost  = _headers.get("Host").replaceAll(":([\\d]+)", "");
			
			Pattern p = Pattern.compile(":([\\d]+)");
			Matcher m = p.matcher(_method.equals("CONNECT")? _url : _headerString);
			
			if (m.find()) 
				_targetPort = Integer.parseInt(m.group(1));
			else if(_method.equals("CONNECT"))
				_targetPort = 443;
			else 
				_targetPort = 80;
						
		} catch(Exception ex) {
		}
	}
	
	private void parseKeyValues() {
		try {
			
			String    lines[]   = null;
			String[]  keyValues = null;
			
			lines = _fullHeaders.split("\r\n", 2);
			
			// A block with no line break has no header lines, so the map stays empty.
			if(lines.length > 1){
				lines = lines[1].replace("\r\n\r\n", "").split("\r\n");
				for(int ix = 0; ix < lines.length; ix++){
					keyValues = lines[ix].split(": ");
					_headers.put(keyValues[0], keyValues[1]);
				}
			}
						
		} catch(Exception ex) {
		}
	}
	
	public static RequestContext tryParseResponse(String headers){
		
		RequestContext ctx = new RequestContext(headers);
		ctx.parseKeyValues();
		
		return ctx;
	}	
	
	public int contentLength(){
		
		if (hasBody())
		  return Integer.parseInt(headers("Content-Length"));
		else
		  return 0;
	}
	
	/**
	 * A missing or non-numeric Content-Length becomes 0 here, so only a positive length counts as
	 * a body.
	 */
	public boolean hasBody(){
		
		boolean b = false;
		int contentLength = 0;
		
		try{
			contentLength = Integer.parseInt(headers("Content-Length"));
		}catch (NumberFormatException ex){		
		}
		
		if (contentLength > 0)
		  b = true;
		
		return b;
	}
    
	public String headerString() {
		return _headerString;
	}
	
	/**
	 * Returns "" rather than null when the header is absent, which lets callers parse or compare
	 * without a null check.
	 */
	public String headers(String key){
	  
		String r = _headers.get(key);
		if(r != null)
		  return r;
		else
		  return "";
	}
	
	public String method() {
		return _method;
	}
	
	public String requestLine() {
		return _requestLine;
	}
	
	public String targetHost() {
		return _targetHost;
	}
	
	public int targetPort() {
		return _targetPort;
	}
	
	public String toString(){
		return _fullHeaders;
	}
	
	public String url() {
		return _url;
	}
	
	public String version() {
		return _version;
	}
	
}
